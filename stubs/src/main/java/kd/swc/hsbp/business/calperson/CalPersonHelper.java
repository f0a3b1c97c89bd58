// Stand-in for the sibling module's CalPersonHelper: person operation locks of a payroll task, kept as rows of
// "standin_personlock" {caltask, calperson}, and the salary file versions that apply to a payroll period.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class CalPersonHelper {

    private CalPersonHelper() {
    }

    public static void releaseLock(Long calTaskId) {
        if (calTaskId != null) {
            DataStore.delete("standin_personlock", new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        }
    }

    // For each salary file, its valid version in force during the period, the latest one that starts in it.
    public static List<Long> getSalaryFileHisByRule(Set<Long> salaryFileIds, CalPayRollTaskVO payRollTask) {
        QFilter filter = new QFilter("boid", "in", salaryFileIds);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        filter.and("bsed", "<=", payRollTask.getEnddate());
        QFilter openEnd = new QFilter("bsled", ">=", payRollTask.getStartdate());
        openEnd.or(QFilter.isNull("bsled"));
        filter.and(openEnd);
        DynamicObjectCollection versions = new SWCDataServiceHelper("hsas_salaryfile")
            .queryOriginalCollection("id,boid,bsed", new QFilter[] {filter}, "boid asc,bsed desc");
        Set<Long> seenFiles = new HashSet<>(versions.size());
        List<Long> versionIds = new ArrayList<>(versions.size());
        for (DynamicObject version : versions) {
            if (seenFiles.add(version.getLong("boid"))) {
                versionIds.add(version.getLong("id"));
            }
        }
        return versionIds;
    }
}
