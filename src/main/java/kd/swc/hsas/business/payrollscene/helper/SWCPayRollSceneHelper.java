/*
 * Narrows a set of base-data ids on any given entity to those whose status equals "C" and enable
 * equals "1".
 */
package kd.swc.hsas.business.payrollscene.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景相关的基础数据查询
 */
public class SWCPayRollSceneHelper {

    private SWCPayRollSceneHelper() {
    }

    /**
     * 给定id中已审核且启用的基础数据id
     */
    public static Set<Long> queryAuditedAndEnableIds(String entityName, Set<Long> ids) {
        Set<Long> result = new HashSet<>(ids == null ? 0 : ids.size());
        // A null or empty set returns an empty result without querying; ids that fail either
        // condition or do not exist are dropped, so the result is always a subset of the input.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        for (DynamicObject data : new SWCDataServiceHelper(entityName).queryOriginalArray("id", new QFilter[] {filter})) {
            result.add(data.getLong("id"));
        }
        return result;
    }
}
