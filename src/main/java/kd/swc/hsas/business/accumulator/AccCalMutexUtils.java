/*
 * Guards per-person work on accumulation results with rows in the hsas_salarycalmutex entity: a
 * person index id that has any row there is treated as busy. addSalaryCalMutexData takes one
 * cluster-wide DLock. Under it, it re-reads the existing mutex rows, moves each conflicting person
 * into errorDataMap with a message chosen by row type, and inserts one row of the given type for
 * each remaining person. Both maps are changed in place, so after the call personIndexMap holds
 * exactly the people now locked. releaseSalaryCalMutexData deletes those rows by person and type,
 * so each add must be paired with a release of the same type.
 */
package kd.swc.hsas.business.accumulator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 结果调整锁定、核算任务锁定帮助类
 */
public class AccCalMutexUtils {

    private static final Log LOGGER = LogFactory.getLog(AccCalMutexUtils.class);

    /**
     * Moves every person who already has a mutex row out of personIndexMap and into errorDataMap,
     * keyed by person index id. It only reads and removes; rows are written by
     * addSalaryCalMutexData. Run without the distributed lock, it is only a pre-check, and
     * addSalaryCalMutexData repeats it under the lock. Example: a map of {101, 102} with a type 1
     * row for 102 leaves {101}, and errorDataMap gets {102 -> computing message}.
     */
    public static void checkPersonHrIsCalingAndAddMutexData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap) {

        // The early return avoids an IN query with an empty id set.
        if (personIndexMap.size() == 0) {
            return;
        }
        DynamicObjectCollection calMutexDataList = getSalaryCalMutexData(personIndexMap.keySet());

        // 锁定类型：1-核算中；2-回滚中；其他为用户调整中

        for (DynamicObject obj : calMutexDataList) {
            // If one person has several rows, each put overwrites the earlier message, so the last
            // row read wins, and the repeated remove does nothing.
            errorDataMap.put(obj.getLong("personindexid"), getMsgByType(obj));
            personIndexMap.remove(obj.getLong("personindexid"));
        }
    }

    /**
     * Builds the user-facing reason from the row's type. Types 1 and 2 quote the blocking calc
     * task number. Any other type quotes the modifier's number and name as {0}{1}.
     */
    private static String getMsgByType(DynamicObject obj) {
        String type = obj.getString("type");
        String msg = "";
        switch (type) {
            case "1":
                msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再尝试当前操作。", "AccCalMutexUtils_0", "swc-hsas-business",
                        new Object[] { obj.getString("caltask.number") });
                break;
            case "2":
                msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再尝试当前操作。", "AccCalMutexUtils_2", "swc-hsas-business",
                        new Object[] { obj.getString("caltask.number") });
                break;
            default:
                msg = ResManager.loadKDString("该人员的累加结果正在被{0}{1}用户操作，请等待其他用户操作完成后，再尝试当前操作。", "AccCalMutexUtils_3", "swc-hsas-business",
                        new Object[] { obj.getString("modifier.number"), obj.getString("modifier.name") });
                break;
        }

        return msg;
    }

    /**
     * Reads only the fields getMsgByType needs, plus personindexid for matching rows back to the
     * caller's map.
     */
    private static DynamicObjectCollection getSalaryCalMutexData(Set<Long> personIndexIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("personindexid", QCP.in, personIndexIdSet);
        return helper.queryOriginalCollection("caltask.number,personindexid,type,modifier.number,modifier.name", new QFilter[] { filter });
    }

    /**
     * Returns the keys of personIndexMap, a live view of that same map, which holds the people who
     * received a new mutex row. The empty-map case returns a fresh empty set instead.
     */
    public static Set<Long> addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap, String type) {
        LOGGER.info("addSalaryCalMutexData start");
        if (personIndexMap.size() == 0) {
            return new HashSet<>(0);
        }

        // Every call contends on this one fixed key, so adds are serialized across all people, not
        // per person.
        String lockKey = "_swc_hscs_salarycal";
        boolean lockSuccess = false;
        // try-with-resources closes the DLock, which releases the lock on every exit path,
        // including timeout and exceptions.
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("start try lock...");
            // 等待30s
            lockSuccess = lock.tryLock(30 * 1000);
            if (lockSuccess) {
                LOGGER.info("get locked...");
                // 两阶段检测人员是否出现重复核算情况
                checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
                // The save is skipped when every person conflicted, so no empty batch is written.
                if (personIndexMap.size() > 0) {
                    addSalaryCalMutexData(personIndexMap, type);
                }
            } else {
                LOGGER.error("try lock fail,time out");

                // 获取锁超时，剩余人员全部记为失败
                handleExceptionData(personIndexMap, errorDataMap);
            }
        } catch (Exception ex) {
            LOGGER.error("addSalaryCalMutex error.", ex);
            // Any failure, including one from the save, marks all people still in the map as
            // failed with the lock-failure message and empties the map, so the returned set is
            // empty.
            handleExceptionData(personIndexMap, errorDataMap);
        }

        LOGGER.info("addSalaryCalMutexData end");
        return personIndexMap.keySet();
    }

    /**
     * Records the same localized lock-failure text for every remaining person. It then clears
     * personIndexMap, so none of them is reported as locked.
     */
    private static void handleExceptionData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap) {
        String tryLockFailMsg = ResManager.loadKDString("获取分布式锁失败，请稍后再试。", "AccCalMutexUtils_1", "swc-hsas-business", new Object[0]);

        for (Long personIndexId : personIndexMap.keySet()) {
            errorDataMap.put(personIndexId, tryLockFailMsg);
        }

        personIndexMap.clear();
    }

    /**
     * Builds one hsas_salarycalmutex row per map entry and saves them as one batch. The inner map
     * supplies the employee and salaryfile ids under those keys. caltask is set to 0, and creator
     * and modifier are the current user, which getMsgByType quotes for types other than 1 and 2.
     */
    private static Set<Long> addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap, String type) {
        LOGGER.info("addSalaryCalMutexData start,personIndexMap size = {}", personIndexMap.size());
        DynamicObjectCollection calMutexCollection = new DynamicObjectCollection();
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hsas_salarycalmutex");
        DynamicObject calMutex = null;
        for (Map.Entry<Long, Map<String, Long>> entry : personIndexMap.entrySet()) {
            calMutex = (DynamicObject) entityType.createInstance();
            calMutex.set("caltask", 0L);
            calMutex.set("personindexid", entry.getKey());
            calMutex.set("employee", entry.getValue().get("employee"));
            calMutex.set("salaryfile", entry.getValue().get("salaryfile"));
            calMutex.set("createtime", new Date());
            calMutex.set("modifytime", new Date());
            calMutex.set("type", type);
            calMutex.set("creator", RequestContext.get().getCurrUserId());
            calMutex.set("modifier", RequestContext.get().getCurrUserId());

            calMutexCollection.add(calMutex);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        helper.save(calMutexCollection);
        LOGGER.info("addSalaryCalMutexData end");
        return personIndexMap.keySet();
    }

    /**
     * Deletes only the rows for the given people whose type equals type, so a type 3 release
     * leaves type 1 or 2 rows for the same person untouched. Null or empty input does nothing.
     */
    public static void releaseSalaryCalMutexData(Set<Long> personIndexIdSet, String type) {
        LOGGER.info("releaseSalaryCalMutexData start");
        if (personIndexIdSet == null || personIndexIdSet.size() == 0) {
            LOGGER.info("personIndexIdList is empty");
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("personindexid", QCP.in, personIndexIdSet);
        filter.and("type", QCP.equals, type);
        helper.deleteByFilter(new QFilter[] { filter });

        LOGGER.info("releaseSalaryCalMutexData end");
    }
}
