// Stand-in for the sibling module's RptShowNodeVo: one field that a salary report can show, with the query field it reads.
package kd.swc.hsbp.business.report;

import java.io.Serializable;

public class RptShowNodeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String queryField;

    public String getQueryField() {
        return queryField;
    }

    public void setQueryField(String queryField) {
        this.queryField = queryField;
    }
}
