// Stand-in for the host platform's form control: a keyed element of a form with its lock setting.
package kd.bos.form.control;

public class Control {

    private String key;
    private String lock;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Comma-separated statuses in which the control is locked, e.g. "new,edit". */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
