// Stand-in for the host platform's column layout metadata of an entry grid: the column and the field it shows.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {

    private Field field;
    private boolean fireUpdEvt;
    private String fieldTextAlign;
    private LocaleString width;
    private int comboShowStyle;

    public Field getField() {
        return field;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }
}
