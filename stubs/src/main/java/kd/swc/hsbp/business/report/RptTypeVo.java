// Stand-in for the sibling module's RptTypeVo: the report type of a salary report form.
package kd.swc.hsbp.business.report;

import java.io.Serializable;

public class RptTypeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;

    public RptTypeVo(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
