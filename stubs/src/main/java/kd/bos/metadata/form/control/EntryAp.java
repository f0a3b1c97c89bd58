// Stand-in for the host platform's entry-grid layout metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private boolean showSeq;
    private boolean showSelChexkbox;
    private boolean multi;
    private String rowHeight;

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRowHeight(String rowHeight) {
        this.rowHeight = rowHeight;
    }
}
