/*
 * Maps the tax-declaration call tag and the external-tax switch to a data source code: "6" only
 * when openTaxCal is "1" and taxTag is "2", otherwise "1".
 */
package kd.swc.hsas.business.calitem;

import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税申报服务
 */
public class TaxCalHSASServiceHelper {

    private static final String FIELD_DATASOURCE = "datasource";

    /**
     * 根据个税申报调用标识和是否开启外部个税，获取数据来源
     *
     * @param taxTag 个税申报调用标识
     * @param openTaxCal 是否开启外部个税
     * @return 数据来源
     */
    public static String getDatasourceByTaxServiceAndOpenTaxCal(String taxTag,String openTaxCal) {
        // A null taxTag fails the "2".equals test, so it always yields "1".
        if(SWCStringUtils.equals(openTaxCal,"1") && "2".equals(taxTag)){
            return "6";
        }

        return "1";
    }

}
