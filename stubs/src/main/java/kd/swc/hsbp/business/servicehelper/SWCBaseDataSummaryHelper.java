// Stand-in for the sibling module's SWCBaseDataSummaryHelper: display name of a payment method (hsbs_paymethod).
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCBaseDataSummaryHelper {

    private SWCBaseDataSummaryHelper() {
    }

    // The value is the method's id or number; an unknown value is shown as it is.
    public static String getPaymethod(String value) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        QFilter filter = new QFilter("number", "=", value);
        if (value.matches("\\d+")) {
            filter.or(new QFilter("id", "=", Long.valueOf(value)));
        }
        DynamicObject method = new SWCDataServiceHelper("hsbs_paymethod").queryOriginalOne("id,number,name", new QFilter[] {filter});
        return method == null ? value : method.getString("name");
    }
}
