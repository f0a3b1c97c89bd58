// Stand-in for the sibling module's report type helper: a report's type is configured as a row of "hsbp_rpttype" {rptformid}.
package kd.swc.hsbp.business.report;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class RptTypeHelper {

    private RptTypeHelper() {
    }

    // Null when the report has no type configured.
    public static RptTypeVo querytRptTypeVo(String rptFormId) {
        for (DynamicObject row : DataStore.rows("hsbp_rpttype")) {
            if (rptFormId != null && rptFormId.equals(row.getString("rptformid"))) {
                return new RptTypeVo(rptFormId);
            }
        }
        return null;
    }
}
