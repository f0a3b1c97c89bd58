// Stand-in for the host platform's column-group layout metadata of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp {

    private boolean merge;

    public void setMerge(boolean merge) {
        this.merge = merge;
    }
}
