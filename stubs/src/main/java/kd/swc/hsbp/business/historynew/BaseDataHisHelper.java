// Stand-in for the sibling module's BaseDataHisHelper: filters of the history model (current row iscurrentversion "1", version rows "0").
package kd.swc.hsbp.business.historynew;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    private static final String CURRENT_VERSION = "iscurrentversion";

    private BaseDataHisHelper() {
    }

    public static QFilter getHisCurrFilter() {
        return new QFilter(CURRENT_VERSION, "=", "1");
    }

    public static QFilter getHisVerFilter() {
        return new QFilter(CURRENT_VERSION, "=", "0");
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    public static void addHisVerFilter(QFilter filter) {
        filter.and(getHisVerFilter());
    }

    // A history page is opened with the custom parameter fromPage = "his"; every other page shows the current data.
    public static boolean isHisPage(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return false;
        }
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        return params != null && "his".equals(params.get("fromPage"));
    }

    public static boolean isCurrPage(IFormView view) {
        return !isHisPage(view);
    }
}
