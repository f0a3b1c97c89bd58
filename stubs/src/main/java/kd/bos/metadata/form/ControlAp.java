// Stand-in for the host platform's control layout metadata: id, key, caption and alignment of a control on a form.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private String id;
    private String key;
    private LocaleString name;
    private String textAlign;
    private String lock;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getLock() {
        return lock;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
