/*
 * Query helpers for the personal bank card change bill, each building a new SWCDataServiceHelper
 * on that entity and passing the caller's select fields, filters and sort order straight through.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人银行卡变更申请单（hsas_perbceditbill）的查询
 */
public class PerBankCardEditBillHelper {

    private static final String ENTITY = "hsas_perbceditbill";

    private PerBankCardEditBillHelper() {
    }

    /**
     * 按条件查询申请单的平铺数据
     */
    public static DynamicObjectCollection getEditBillByFilter(String selectFields, QFilter[] filters, String orderBy) {
        return new SWCDataServiceHelper(ENTITY).queryOriginalCollection(selectFields, filters, orderBy);
    }

    /**
     * True when at least one bill matches the filters; no bill fields are loaded.
     */
    public static boolean getHaveEditBillByFilter(QFilter[] filters) {
        return new SWCDataServiceHelper(ENTITY).isExists(filters);
    }

    /**
     * 按条件查询一张申请单（含分录），没有时返回 null
     */
    public static DynamicObject getEditBillDetailByFilter(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] bills = getEditBillDetailArrayByFilter(selectFields, filters, orderBy);
        // orderBy decides which bill comes first, so with several matches only the first in that
        // order is returned; a null or empty result gives null.
        return bills == null || bills.length == 0 ? null : bills[0];
    }

    /**
     * Returns every matching bill; the single-bill lookup above keeps only the first of these.
     */
    public static DynamicObject[] getEditBillDetailArrayByFilter(String selectFields, QFilter[] filters, String orderBy) {
        return new SWCDataServiceHelper(ENTITY).query(selectFields, filters, orderBy);
    }
}
