// Stand-in for the host platform's main-organisation field control.
package kd.bos.form.field;

public class MainOrgEdit extends BasedataEdit {

    public MainOrgEdit() {
    }

    public MainOrgEdit(String key) {
        super(key);
    }
}
