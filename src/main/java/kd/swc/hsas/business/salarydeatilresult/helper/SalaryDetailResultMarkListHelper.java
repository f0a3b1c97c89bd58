/*
 * Deletes the hsas_calpersonmark records that belong to given calculation persons of one
 * calculation task.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果标记（hsas_calpersonmark）
 */
public class SalaryDetailResultMarkListHelper {

    /**
     * 删除核算名单时删除其核算结果标记
     */
    public void delCalPersonAndDelCalPersonMark(Long calTaskId, Set<Long> calPersonIds) {
        // A null or empty id set returns early and deletes nothing.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        // Both conditions are joined, so only marks of these persons inside this task are removed;
        // marks of the same persons in other tasks stay.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calperson.id", "in", calPersonIds);
        new SWCDataServiceHelper("hsas_calpersonmark").deleteByFilter(new QFilter[] {filter});
    }
}
