// Stand-in for the host platform's label control: shows a text.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }
}
