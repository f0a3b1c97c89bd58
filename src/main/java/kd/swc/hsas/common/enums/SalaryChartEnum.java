/*
 * Lists the four charts of the calculation platform, each with a code, an aggregation type and a
 * localized display name chosen by getName.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The charts of the calculation platform. A "sum" chart is drawn as bars, the others as lines.
 */
public enum SalaryChartEnum {

    SHOULDPAY("shouldpay", "sum"),
    REALPAY("realpay", "sum"),
    CALPERSONCOUNT("calpersoncount", "count"),
    AVGREALPAY("avgrealpay", "avg");

    private final String code;
    private final String type;

    SalaryChartEnum(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The default branch returns the per-capita real pay caption, which covers AVGREALPAY; any
        // constant added later without its own case would get that caption too.
        switch (this) {
            case SHOULDPAY:
                return ResManager.loadKDString("应发合计", "SalaryChartEnum_0", "swc-hsas-common");
            case REALPAY:
                return ResManager.loadKDString("实发合计", "SalaryChartEnum_1", "swc-hsas-common");
            case CALPERSONCOUNT:
                return ResManager.loadKDString("核算人数", "SalaryChartEnum_2", "swc-hsas-common");
            default:
                return ResManager.loadKDString("人均实发", "SalaryChartEnum_3", "swc-hsas-common");
        }
    }
}
