// Stand-in for the host platform's text field control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public TextEdit() {
    }

    public TextEdit(String key) {
        super(key);
    }
}
