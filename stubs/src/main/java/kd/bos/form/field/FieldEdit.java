// Stand-in for the host platform's field control: keeps the enable state per entry row and the focus.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /** Enable state by entry row; row -1 is the head field. */
    private final Map<Integer, Boolean> enableByRow = new HashMap<>();
    private boolean focus;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    /** Enables or disables the field in the given entry rows; no rows means the head field. */
    public void setEnable(String lockStatus, boolean enabled, int... rowIndexes) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            enableByRow.put(-1, enabled);
            return;
        }
        for (int row : rowIndexes) {
            enableByRow.put(row, enabled);
        }
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }
}
