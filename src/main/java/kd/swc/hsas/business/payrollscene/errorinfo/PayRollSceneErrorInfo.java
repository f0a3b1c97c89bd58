/*
 * Builds the localized messages shown when payroll scene data fails validation, keyed by the field
 * or field path that failed. Each call loads the strings again through ResManager and returns a
 * new mutable HashMap, so callers may change their own copy. Messages holding {0} expect the
 * caller to fill in a row number or a list of names.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsbp.business.util.MultiLangHelper;

public class PayRollSceneErrorInfo {

    /**
     * Resource bundle name shared by every message lookup below.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * The private constructor leaves only the static getErrMsgMap in use.
     */
    private PayRollSceneErrorInfo(){}

    public static Map<String, String> getErrMsgMap(){
        // Eleven entries fit in an initial capacity of 16 without a resize. Keys such as
        // periodtype.id equal the .id paths in SWCPayRollSceneConstant, so a failing field path
        // maps straight to its message.
        Map<String, String> errMsgMap = new HashMap<>(16);
        //country 请先维护国家/地区。
        errMsgMap.put("country", ResManager.loadKDString("请先维护国家/地区。",
                "PayRollSceneErrorInfo_0", SWC_HSAS_BUSINESS, new Object[0]));
        //org 请先维护算发薪管理组织。
        errMsgMap.put("org", ResManager.loadKDString("请先维护算发薪管理组织。",
                "PayRollSceneErrorInfo_1", SWC_HSAS_BUSINESS, new Object[0]));
        //calbordermulbd 请填写业务项目：核算名单分录第{0}行。
        errMsgMap.put(SWCPayRollSceneConstant.MULTI_BIZ_DATA, ResManager.loadKDString("请填写业务项目：核算名单分录第{0}行。",
                "PayRollSceneErrorInfo_2", SWC_HSAS_BUSINESS, new Object[0]));
        //periodtype.id 期间类型不可用。
        errMsgMap.put("periodtype.id", ResManager.loadKDString("期间类型不可用。",
                "PayRollSceneErrorInfo_3", SWC_HSAS_BUSINESS, new Object[0]));
        //calrule.id 计算规则不可用。
        errMsgMap.put("calrule.id", ResManager.loadKDString("计算规则不可用。",
                "PayRollSceneErrorInfo_4", SWC_HSAS_BUSINESS, new Object[0]));
        //callistview.id 核算名单显示方案不可用。
        errMsgMap.put("callistview.id", ResManager.loadKDString("核算名单显示方案不可用。",
                "PayRollSceneErrorInfo_5", SWC_HSAS_BUSINESS, new Object[0]));
        //callistrule.id 核算名单规则不可用。
        errMsgMap.put("callistrule.id", ResManager.loadKDString("核算名单规则不可用。",
                "PayRollSceneErrorInfo_6", SWC_HSAS_BUSINESS, new Object[0]));
        //salarycalcstyle.id 算发薪方式不可用：{0}。
        errMsgMap.put("salarycalcstyle.id", ResManager.loadKDString("算发薪方式不可用：{0}。",
                "PayRollSceneErrorInfo_7", SWC_HSAS_BUSINESS, new Object[0]));
        //errMulBd 业务项目不可用：{0}。
        errMsgMap.put("errMulBd", ResManager.loadKDString("业务项目不可用：{0}。",
                "PayRollSceneErrorInfo_8", SWC_HSAS_BUSINESS, new Object[0]));
        // The delimiter is stored with the messages so a caller can join several names for a {0}
        // argument using the current language's comma.
        errMsgMap.put(SWCPayRollSceneConstant.COMMA_SEPARATOR, MultiLangHelper.getMultiLangCommaDelimiter());
        //salaryslipview.id 默认工资条显示方案不可用。
        errMsgMap.put("salaryslipview.id", ResManager.loadKDString("默认工资条显示方案不可用。",
                "PayRollSceneErrorInfo_10", SWC_HSAS_BUSINESS, new Object[0]));
        return errMsgMap;
    }
}
