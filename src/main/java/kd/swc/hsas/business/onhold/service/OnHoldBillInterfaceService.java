/*
 * Validates and persists pay on-hold bills of entity hsas_onholdbill from a per-person JSON cache,
 * and releases such bills in bulk. Each cache entry maps a person ID to a JSONObject whose
 * "caltableList" rows stand for calculation records and whose "salaryfileList" rows stand for
 * salary files. saveOnHold and submitOnHold both follow the same order. Validation counts rows,
 * collects messages and resultList entries, flags failing rows with pass markers and fills a
 * shared list of existing bill IDs to update. The builders then create new bills, pick up existing
 * ones and mark bills for deletion, and one new transaction saves, deletes and updates them and
 * writes the new IDs back into the cache. The cache object is read and changed at every stage, so
 * the calls must run in this order. releaseOnHold matches the stored bills against the requested
 * salary-file and calculation-task pairs and sets every match to the released status.
 */
package kd.swc.hsas.business.onhold.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.cal.service.PayStateService;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldFailStatusEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description: 停发单接口服务类
 */
public class OnHoldBillInterfaceService {
    /**
     * Application name passed to ResManager.loadKDString with each resource key below, so that
     * every user-facing message is looked up in the same resource group.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    private static final Log log = LogFactory.getLog(OnHoldBillInterfaceService.class);
    /**
     * Operation status codes. The result maps built in this class put the same literal values, "1"
     * for success and "0" for failure, under their "status" key.
     */
    public static final String OPSTATUS_SUCC = "1";
    public static final String OPSTATUS_FAIL = "0";

    /**
     * Saves in save mode (isSave true): validates, stops early when failStrategy is "1" and a
     * failure entry exists, and otherwise builds the new bills and the bills to update. In one new
     * transaction it saves the new bills, deletes the bills that are due for deletion and saves
     * the updated ones. The returned map carries errorMsgSet, failCount, successCount,
     * totalRecordCount, totalPersonCount, SavePkIds and, when new bills were saved, sucResultList.
     */
    public Map<String, Object> saveOnHold(JSONObject onHoldInfoCacheJSONObject,
                                                                       List<String> selectedPersonIdList, List<Map<String, Object>> resultList, String failStrategy) {
        log.info("#######starting saving onHoldInterface data#######");
        long startTime = System.currentTimeMillis();
        Map<String, Object> resultMap = new HashMap<>(16);

        /* #################################校验开始################################### */
        List<Long> onHoldToUpdateIdList = new ArrayList<>(10);
        // onHoldToUpdateIdList is shared state: validation adds the IDs of existing bills that may
        // be updated and removes the IDs of rows that fail. getOnHoldToSaveCollection then adds
        // more IDs, and getOnHoldToUpdateCollection loads whatever the list holds at that point.
        Map<String, Object> validateResultMap = validateOnHoldInfo(onHoldInfoCacheJSONObject, selectedPersonIdList, resultList, onHoldToUpdateIdList, true);
        Set<String> errorMsgSet = (Set<String>) validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer) validateResultMap.get("failCount");
        Integer totalRecordCount = (Integer) validateResultMap.get("totalRecordCount");

        // 遇错终止，直接返回
        if(SWCStringUtils.equals(failStrategy,"1") && resultList.size()>0){
            // The early return applies only when failStrategy is "1" and validation appended at
            // least one entry to resultList. The map then has no successCount or SavePkIds key.
            // With any other strategy, processing goes on, and the builders skip the rows that
            // validation flagged.
            resultMap.put("errorMsgSet", errorMsgSet);
            resultMap.put("failCount",failCount);
            resultMap.put("totalRecordCount",totalRecordCount);
            resultMap.put("totalPersonCount", selectedPersonIdList.size());
            long endTime = System.currentTimeMillis();
            log.info("[finish saving] total time:{}(ms)", endTime - startTime);
            return resultMap;
        }
        /* #################################校验结束################################### */

        /* #################################获取要保存的停发单开始################################### */
        SWCDataServiceHelper onHoldBillService = new SWCDataServiceHelper("hsas_onholdbill");
        // IDs of existing bills whose calculation-record row is unchecked.
        // getOnHoldToSaveCollection fills the list, and the rows are deleted inside the
        // transaction.
        List<Long> onHoldToDeleteIdList = new ArrayList<>(10);      // 需要删除的停发单ID集合
        // Must run before getOnHoldToUpdateCollection because it appends the IDs of rows that
        // already have a stored bill to onHoldToUpdateIdList. It also resets the pass flags it
        // consumes to false, so the update step reads those rows as unflagged.
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(onHoldInfoCacheJSONObject, onHoldToDeleteIdList, onHoldToUpdateIdList, selectedPersonIdList);
        // Returns the stored bills in place, with the cached edits applied to them. An empty ID
        // list gives an empty collection.
        DynamicObjectCollection onHoldToUpdateCollection = getOnHoldToUpdateCollection(onHoldInfoCacheJSONObject, onHoldToUpdateIdList, selectedPersonIdList);
        /* #################################获取要保存的停发单结束################################### */

        /* #################################保存开始################################### */
        Object[] savedOnHoldArr = null;         // 新增后的停发单集合
        Object[] updatedOnHoldArr = null;       // 修改后的停发单集合
        // TX.requiresNew opens a transaction of its own for the saves and deletes below.
        // markRollback in the catch block decides whether close in the finally block commits the
        // work or undoes it.
        TXHandle txHandle = TX.requiresNew();
        Integer successCount = 0;
        try {
            // 保存新增停发单集合
            savedOnHoldArr = onHoldBillService.save(onHoldToSaveCollection);
            // 保存成功则更新薪资核算数据的ID及停发状态
            if(savedOnHoldArr != null && savedOnHoldArr.length>0){
                // The saved objects carry their generated IDs. They feed
                // OnHoldDetailHelper.updateRelevanceOnHoldStatus with true for save mode, and then
                // retrographyOnHoldId, which copies those IDs and statuses back into the matching
                // cache rows.
                successCount += savedOnHoldArr.length;

                // 批量更新关联发放明细的停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, true);
                // 返写停发单ID到缓存JSON对象
                retrographyOnHoldId(onHoldInfoCacheJSONObject, savedOnHoldArr);
            }

            // delOnholdIdList sits at the top level of the cache as an array, not as a person
            // entry, so the person loops skip it. The key is removed once its bills are deleted,
            // so a later call on the same cache does not delete them again.
            JSONArray toDeleOnHoldIdAppcheArr = onHoldInfoCacheJSONObject.getJSONArray("delOnholdIdList");
            if(toDeleOnHoldIdAppcheArr!=null && !toDeleOnHoldIdAppcheArr.isEmpty()){
                onHoldBillService.delete(toDeleOnHoldIdAppcheArr.toArray());
                onHoldInfoCacheJSONObject.remove("delOnholdIdList");
            }

            // 保存成功后删除停发单
            if(!onHoldToDeleteIdList.isEmpty()){
                // After deleting, clearOnHoldId strips these IDs from the cache rows. Those rows
                // then no longer point to a bill that is gone, and the next save treats them as
                // new.
                onHoldBillService.delete(onHoldToDeleteIdList.toArray());
                clearOnHoldId(onHoldInfoCacheJSONObject, onHoldToDeleteIdList);
            }

            // 保存更新停发单集合
            updatedOnHoldArr = onHoldBillService.save(onHoldToUpdateCollection.toArray(new DynamicObject[0]));
            // 批量更新薪资核算数据
            if(updatedOnHoldArr != null && updatedOnHoldArr.length > 0){
                // successCount adds the updated bills to the newly saved ones. Example: 2 new
                // bills and 3 updated bills give 5. In save mode the updated bills are not written
                // back to the cache; submitOnHold does write them back.
                successCount += updatedOnHoldArr.length;
                // 批量更新关联发放明细的停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, true);
            }
        } catch (Exception e) {
            // Any exception replaces the whole outcome: the message set holds one system error,
            // successCount becomes 0, failCount becomes totalRecordCount, and both arrays are set
            // to null so that no IDs are reported. The rollback covers database writes only;
            // changes already made to the JSON cache stay.
            log.error("error occurred during saving：{}", e.getMessage());
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("保存停缓发出错：系统异常", "OnHoldBillService_27", SWC_HSAS_BUSINESS, new Object[0]));
            successCount = 0;
            savedOnHoldArr = null;
            updatedOnHoldArr = null;
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        /* #################################保存停发单结束################################### */
        putPkIdsToResultMap(savedOnHoldArr, resultMap);
        putPkIdsToResultMap(updatedOnHoldArr, resultMap);

        // 返回结果集
        saveResultToResultMap(savedOnHoldArr, resultMap);
        // The same errorMsgSet instance that validation returned is reported here. On the
        // exception path it holds only the single system message.
        resultMap.put("errorMsgSet",errorMsgSet);
        resultMap.put("failCount",failCount);
        resultMap.put("successCount", successCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("totalPersonCount", selectedPersonIdList.size());
        long endTime = System.currentTimeMillis();
        log.info("[finish saving] total time:{}(ms)", endTime - startTime);
        return resultMap;
    }

    /**
     * Builds sucResultList from the newly saved bills only, as one map per DynamicObject holding
     * its salaryfile and caltask values read with getLong. A null or empty array leaves the result
     * map without the key.
     */
    private void saveResultToResultMap(Object[] savedOnHoldArr, Map<String, Object> resultMap) {
        if (savedOnHoldArr == null || savedOnHoldArr.length == 0) {
            return;
        }
        List<Map<String, Long>> detailList = new ArrayList<>(savedOnHoldArr.length);
        for (Object object : savedOnHoldArr) {
            if (object instanceof DynamicObject) {
                DynamicObject onHoldObj = (DynamicObject) object;
                Map<String, Long> detailMap = new HashMap<>(2);
                Long salaryFileId = onHoldObj.getLong("salaryfile");
                detailMap.put("salaryFileId", salaryFileId);
                Long calTaskId = onHoldObj.getLong("caltask");
                detailMap.put("calTaskId", calTaskId);
                detailList.add(detailMap);
            }
        }
        resultMap.put("sucResultList",detailList);
    }

    /**
     * Same flow as saveOnHold, but in submit mode (isSave false). Both collections pass through
     * OnHoldDetailHelper.modifyOnHoldStatus before they are saved, related pay details are updated
     * with false, and updated bills are also written back to the cache. A submit message is sent
     * after the transaction closes.
     */
    public Map<String, Object> submitOnHold(JSONObject onHoldInfoCacheJSONObject,
                                                                         List<String> selectedPersonIdList, List<Map<String, Object>> resultList, String failStrategy) {
        log.info("#######starting submitting onhold datas#######");
        long startTime = System.currentTimeMillis();
        Map<String, Object> resultMap = new HashMap<>();      // 返回结果集
        Integer totalRecordCount = 0;       // 对比的个数
        Integer failCount = 0;

        /* #################################校验开始################################### */
        List<Long> onHoldToUpdateIdList = new ArrayList<>(10);   // 需要更新停发单的ID集合
        // With isSave false the validators pick the submit-specific failure codes and messages.
        // validateCaltableOnHoldStatus may also turn an existing bill in saved or released status
        // into an update instead of an error.
        Map<String, Object> validateResultMap = validateOnHoldInfo(onHoldInfoCacheJSONObject, selectedPersonIdList, resultList, onHoldToUpdateIdList, false);
        Set<String> errorMsgSet = (Set<String>) validateResultMap.get("errorMsgSet");
        failCount = (Integer) validateResultMap.get("failCount");
        totalRecordCount = (Integer) validateResultMap.get("totalRecordCount");

        // 遇错终止，直接返回
        if(SWCStringUtils.equals(failStrategy,"1") && resultList.size()>0){
            // Early return when failStrategy is "1" and resultList holds entries; like the save
            // path, the map lacks successCount and SavePkIds.
            resultMap.put("errorMsgSet", errorMsgSet);
            resultMap.put("failCount",failCount);
            resultMap.put("totalRecordCount",totalRecordCount);
            resultMap.put("totalPersonCount", selectedPersonIdList.size());
            long endTime = System.currentTimeMillis();
            log.info("[finish saving] total time:{}(ms)", endTime - startTime);
            return resultMap;
        }
        /* #################################校验结束################################### */

        /* #################################获取要提交的停发单开始################################### */
        SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");
        // Filled by getOnHoldToSaveCollection with the IDs of stored bills whose
        // calculation-record row was unchecked.
        List<Long> onHoldToDeleteIdList = new ArrayList<>(10);      // 需要删除的停发单ID集合
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(onHoldInfoCacheJSONObject, onHoldToDeleteIdList, onHoldToUpdateIdList, selectedPersonIdList);
        DynamicObjectCollection onHoldToUpdateCollection = getOnHoldToUpdateCollection(onHoldInfoCacheJSONObject, onHoldToUpdateIdList, selectedPersonIdList);
        /* #################################获取要提交的停发单结束################################### */

        /* #################################保存提交开始################################### */
        Object[] savedOnHoldArr = null;         // 保存后的停发单集合
        Object[] updatedOnHoldArr = null;       // 修改后的停发单集合
        TXHandle txHandle = TX.requiresNew();
        Integer successCount = 0;
        // Unlike saveOnHold, each collection goes through OnHoldDetailHelper.modifyOnHoldStatus
        // right before it is saved. The same collections are passed to the message helper
        // afterwards.
        try {
            // 保存新增停发单集合
            savedOnHoldArr = onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToSaveCollection));
            // 保存成功则更新薪资核算数据的ID及停发状态
            if (savedOnHoldArr != null && savedOnHoldArr.length >0) {
                successCount += savedOnHoldArr.length;

                // 批量更新关联发放明细的停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, false);
                // 返写停发单ID到缓存JSON对象
                retrographyOnHoldId(onHoldInfoCacheJSONObject, savedOnHoldArr);
            }

            // 删除多选界面被删除的停发单
            JSONArray toDeleOnHoldIdAppcheArr = onHoldInfoCacheJSONObject.getJSONArray("delOnholdIdList");
            // Bills the user removed on the multi-select page are deleted inside the same
            // transaction, and the key is then dropped from the cache.
            if (toDeleOnHoldIdAppcheArr!=null && !toDeleOnHoldIdAppcheArr.isEmpty()) {
                onholdBillService.delete(toDeleOnHoldIdAppcheArr.toArray());
                // 从JSON对象移除已被删除的停发单ID
                onHoldInfoCacheJSONObject.remove("delOnholdIdList");
            }

            // 保存成功后删除停发单
            if(!onHoldToDeleteIdList.isEmpty()){
                // Deletes the bills of unchecked calculation-record rows and removes their IDs
                // from the cache rows.
                onholdBillService.delete(onHoldToDeleteIdList.toArray());
                clearOnHoldId(onHoldInfoCacheJSONObject, onHoldToDeleteIdList);
            }

            // 保存更新停发单集合
            updatedOnHoldArr = onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToUpdateCollection).toArray(new DynamicObject[0]));
            // 批量更新薪资核算数据
            if(updatedOnHoldArr != null && updatedOnHoldArr.length > 0){
                // Updated bills are also written back here. Cache rows matched by calculation
                // record or by salary file receive the ID and status of the updated bill as well
                // as those of the new ones.
                successCount += updatedOnHoldArr.length;

                // 批量更新关联发放明细的停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, false);
                // 返写停发单ID到缓存JSON对象
                retrographyOnHoldId(onHoldInfoCacheJSONObject, updatedOnHoldArr);
            }
        } catch (Exception e) {
            // Same rollback handling as in saveOnHold, with the submit-specific system message.
            // The cache changes made before the failure are kept.
            log.error("error occurred during submitting：{}", e.getMessage());
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("提交并生效停缓发出错：系统异常。", "OnHoldBillService_28", SWC_HSAS_BUSINESS, new Object[0]));
            successCount = 0;
            savedOnHoldArr = null;
            updatedOnHoldArr = null;
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        /* #################################保存提交结束################################### */

        // 返回结果集
        putPkIdsToResultMap(savedOnHoldArr, resultMap);
        // Merges the updated bill IDs after the saved ones into SavePkIds.
        putPkIdsToResultMap(updatedOnHoldArr, resultMap);

        // 返回结果集
        saveResultToResultMap(savedOnHoldArr, resultMap);

        /* #################################发送消息开始################################### */
        try {
            // Runs after the transaction has closed, on the success path and on the rollback path
            // alike. It passes the collections as they were built. An exception here is only
            // logged, so sending can never change the returned counts or messages.
            OnHoldMsgHelper.sendOnHoldMsgByBillCollection("onholdbillsubmit", onHoldToSaveCollection, onHoldToUpdateCollection);
        } catch (Exception e) {
            log.error("error occurred during sending message：{}", e.getMessage());
        }
        /* #################################发送消息结束################################### */
        resultMap.put("errorMsgSet",errorMsgSet);
        // totalPersonCount is the number of selected person IDs, whether or not each of them had
        // rows in the cache.
        resultMap.put("totalPersonCount", selectedPersonIdList.size());
        resultMap.put("failCount",failCount);
        resultMap.put("totalRecordCount",totalRecordCount);
        resultMap.put("successCount", successCount);
        long endTime = System.currentTimeMillis();
        log.info("[finish saving] total time:{}(ms)", endTime - startTime);
        return resultMap;
    }

    /**
     * Collects the "id" of each DynamicObject in the array and merges it into the map's SavePkIds
     * list through a LinkedHashSet, which drops duplicates and keeps the first-seen order.
     * Example: a first call with [1,2] stores [1,2]; a second call with [3,1] stores [3,1,2],
     * because the new IDs go in before the ones already stored. A null array leaves the map
     * untouched.
     */
    private List<Long> putPkIdsToResultMap(Object[] savedOnHoldArr, Map<String, Object> resultMap) {
        if(savedOnHoldArr == null){
            return new ArrayList<>(10);
        }

        List<Long> pkIds = new ArrayList<>(savedOnHoldArr.length);
        Set<Long> pkIdSet = new LinkedHashSet<>(savedOnHoldArr.length);
        for (Object object : savedOnHoldArr) {
            if(object instanceof DynamicObject){
                DynamicObject onHold = (DynamicObject) object;
                pkIds.add(onHold.getLong("id"));
            }
        }

        pkIdSet.addAll(pkIds);
        // The stored list is replaced by a new ArrayList on every call, never changed in place.
        List<Long> savePkIds = (List<Long>) resultMap.get("SavePkIds");
        if(savePkIds == null){
            resultMap.put("SavePkIds",new ArrayList<>(pkIdSet));
        }else {
            pkIdSet.addAll(savePkIds);
            resultMap.put("SavePkIds", new ArrayList<>(pkIdSet));
        }
        return pkIds;
    }

    private DynamicObjectCollection getOnHoldToSaveCollection(JSONObject onholdInfoAppcheJSONObject,
                                                              List<Long> onHoldToDeleteIdList,
                                                              List<Long> onHoldToUpdateIdList,
                                                              List<String> selectedPersonIdList) {
        // Collects the cached bill IDs of every person, not only the selected ones. It then asks
        // OnHoldBillHelper which of them exist, giving a map keyed by ID string. A row ID found in
        // that map is treated as an existing bill, to be updated or deleted; any other row leads
        // to a new bill.
        List<Long> onHoldIdList = getCacheAllOnholdIdList(onholdInfoAppcheJSONObject);

        // 查询已存在的停发单ID
        Map<String, String> onHoldIdRefIdMap = OnHoldBillHelper.queryOnHoldIdRefIdByIdList(onHoldIdList);

        // 获取要保存的停发单集合
        DynamicObjectCollection onHoldToSaveColl = new DynamicObjectCollection();
        for (Map.Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            // Keys of the cache are person IDs as strings. Persons not in the selection, and
            // values that are not JSONObjects such as the delOnholdIdList array, are skipped.
            if (selectedPersonIdList.indexOf(personId) < 0 || !(onHoldInfoObj instanceof JSONObject)) {
                continue;
            }
            JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;
            // A person-level isPass of true skips all of that person's rows. The flag is reset
            // here so that the person is considered again on the next call.
            Boolean isPass = (Boolean) personJsonInfo.get("isPass");
            if (isPass != null && isPass) {
                personJsonInfo.put("isPass", false);
                continue;
            }

            if (personJsonInfo.containsKey("caltableList")) {
                // Rows for calculation records may add IDs to both the delete list and the update
                // list, besides returning new bills.
                DynamicObjectCollection calPersonOnHoldColl = saveCalPersonOnHoldInfo(personJsonInfo, onHoldToDeleteIdList, onHoldToUpdateIdList, onHoldIdRefIdMap);
                onHoldToSaveColl.addAll(calPersonOnHoldColl);
            }

            if (personJsonInfo.containsKey("salaryfileList")) {
                // Rows for salary files add only to the update list; they never schedule
                // deletions.
                DynamicObjectCollection salaryFileOnHoldColl = saveSalaryOnHoldInfo(personJsonInfo, onHoldToUpdateIdList, onHoldIdRefIdMap);
                onHoldToSaveColl.addAll(salaryFileOnHoldColl);
            }
        }
        return onHoldToSaveColl;
    }

    /**
     * Loads the stored bills listed in onHoldToUpdateIdList and applies each selected person's
     * cached edits to them. The two update builders keep only the bills whose ID was loaded, so a
     * row whose ID was removed from the list during validation is left unchanged.
     */
    private DynamicObjectCollection getOnHoldToUpdateCollection(JSONObject onholdInfoAppcheJSONObject,
                                                                List<Long> onHoldToUpdateIdList,
                                                                List<String> selectedPersonIdList) {
        DynamicObjectCollection onHoldToUpdateColl = new DynamicObjectCollection();
        // Keys are bill IDs as strings and are matched against the string IDs held in the cache
        // rows. If no bill is found, the person loop is not run at all.
        Map<String, DynamicObject> onHoldIdRefObjMap = OnHoldBillHelper.queryOnHoldIdRefObjByIdList(onHoldToUpdateIdList);
        if(!onHoldIdRefObjMap.isEmpty()){
            for (Map.Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
                Object onHoldInfoObj = onholdInfo.getValue();
                String personId = onholdInfo.getKey();
                if (selectedPersonIdList.indexOf(personId) < 0 || !(onHoldInfoObj instanceof JSONObject)) {
                    continue;
                }
                JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;
                Boolean isPass = (Boolean) personJsonInfo.get("isPass");
                // Unlike getOnHoldToSaveCollection, this does not reset the person flag. By the
                // time it runs, the save builder has already reset the flag to false.
                if (isPass != null && isPass) {
                    continue;
                }
                if (personJsonInfo.containsKey("caltableList")) {
                    DynamicObjectCollection updateCaltableOnHoldInfo = updateCaltableOnHoldInfo(personJsonInfo, onHoldIdRefObjMap);
                    onHoldToUpdateColl.addAll(updateCaltableOnHoldInfo);
                }

                if (personJsonInfo.containsKey("salaryfileList")) {
                    DynamicObjectCollection updateSalaryOnHoldInfo = updateSalaryOnHoldInfo(personJsonInfo, onHoldIdRefObjMap);
                    onHoldToUpdateColl.addAll(updateSalaryOnHoldInfo);
                }
            }
        }
        return onHoldToUpdateColl;
    }

    /**
     * Flattens the caltableOnHoldId values of calculation rows and the salaryfileOnHoldId values
     * of salary-file rows, across all person entries, into Longs. Empty IDs are skipped. Example:
     * one person with calculation IDs "5" and "" and salary-file ID "9" gives [5, 9].
     */
    private List<Long> getCacheAllOnholdIdList(JSONObject onholdInfoAppcheJSONObject) {
        List<Long> onHoldIdList = new ArrayList<>(10);
        for (Map.Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            if (onHoldInfoObj instanceof JSONObject) {
                JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;

                for (Map.Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                    String detailKey = personJsonInfoDetail.getKey();
                    // Only the two row-list keys are read; they must hold JSONArrays, since each
                    // value is cast to one.
                    if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")) {
                        continue;
                    }
                    JSONArray personJsonInfoDetailList = (JSONArray) personJsonInfoDetail.getValue();
                    if ("caltableList".equals(detailKey)) {
                        for (int index = 0; index < personJsonInfoDetailList.size(); index++) {
                            JSONObject onHoldInfoMap = personJsonInfoDetailList.getJSONObject(index);
                            String onHoldId = (String) onHoldInfoMap.get("caltableOnHoldId");
                            if (SWCStringUtils.isNotEmpty(onHoldId)) {
                                onHoldIdList.add(Long.valueOf(onHoldId));
                            }
                        }
                    } else if ("salaryfileList".equals(detailKey)) {
                        for (int index = 0; index < personJsonInfoDetailList.size(); index++) {
                            JSONObject onHoldInfoMap = personJsonInfoDetailList.getJSONObject(index);
                            String onHoldId = (String) onHoldInfoMap.get("salaryfileOnHoldId");
                            if (SWCStringUtils.isNotEmpty(onHoldId)) {
                                onHoldIdList.add(Long.valueOf(onHoldId));
                            }
                        }
                    }
                }
            }
        }
        return onHoldIdList;
    }

    /**
     * Runs the calculation-record checks and then the salary-file checks, and merges their
     * results. Example: calculation total 3 with 1 failure plus salary-file total 2 with 2
     * failures gives totalRecordCount 5 and failCount 3. The messages are joined into one HashSet,
     * so identical texts collapse to one.
     */
    private Map<String, Object> validateOnHoldInfo(JSONObject onholdInfoAppcheJSONObject,
                                                   List<String> selectedPersonIdList, List<Map<String, Object>> resultList, List<Long> onHoldToUpdateIdList, boolean isSave) {

        Map<String, Object> validateResultMap = new HashMap<>(16);
        // The ID lists come from the caltableIdList and salaryfileIdList arrays of every person,
        // not only the selected ones, and drive the batch queries in both validators.
        Map<String, List<Long>> cacheIdListMap = getCacheIdList(onholdInfoAppcheJSONObject);

        List<Long> calPersonIdList = cacheIdListMap.get("caltableIdList");

        // 核算任务人员的校验
        Set<String> errorMsgSet = new HashSet<>(16);
        // Appends failure entries to resultList, adds IDs to onHoldToUpdateIdList or removes them,
        // and sets caltableIsPass on the cached rows it rejects.
        Map<String, Object> validateCalPersonResultMap = validateCalPerson(onholdInfoAppcheJSONObject, calPersonIdList, resultList, selectedPersonIdList, onHoldToUpdateIdList, isSave);
        Set<String> caltableErrorMsgSet = (Set<String>) validateCalPersonResultMap.get("errorMsgSet");
        Integer caltableFailCount = (Integer) validateCalPersonResultMap.get("failCount");
        Integer caltableTotalCount = (Integer) validateCalPersonResultMap.get("totalCount");

        List<Long> salaryIdList = cacheIdListMap.get("salaryfileIdList");
        // 薪资档案的校验
        Map<String, Object> validateSalaryResultMap = validateSalary(onholdInfoAppcheJSONObject, salaryIdList, resultList, selectedPersonIdList, onHoldToUpdateIdList,  isSave);
        Set<String> salaryErrorMsgSet = (Set<String>) validateSalaryResultMap.get("errorMsgSet");
        Integer salaryFailCount = (Integer) validateSalaryResultMap.get("failCount");
        Integer salaryTotalCount = (Integer) validateSalaryResultMap.get("totalCount");
        Integer totalRecordCount = caltableTotalCount + salaryTotalCount;
        Integer failCount = caltableFailCount + salaryFailCount;

        // 合并错误信息
        errorMsgSet.addAll(caltableErrorMsgSet);
        // The salary-file messages are added after the calculation-record ones. The HashSet does
        // not keep that order.
        errorMsgSet.addAll(salaryErrorMsgSet);

        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalRecordCount", totalRecordCount);
        return validateResultMap;
    }

    /**
     * Splits the saved bills into calculation-record and salary-file groups, indexes all of them
     * by salary file ID, and then writes IDs and statuses into the rows of every person entry,
     * selected or not. Callers pass only non-empty arrays.
     */
    private void retrographyOnHoldId(JSONObject onholdInfoAppcheJSONObject, Object[] onHoldArr) {
        Map<String, List<DynamicObject>> savedOnHoldObjMap = savedOnHoldAssembleDataMap(onHoldArr);
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap = packageSalaryfileSavedOnHoldInfo(onHoldArr);
        List<DynamicObject> savedCaltableOnHoldObjList;
        // savedOnHoldAssembleDataMap returns null for an empty array, in which case nothing is
        // written back.
        if(onholdInfoAppcheJSONObject !=null && savedOnHoldObjMap != null){
            for(Map.Entry<String, Object> onHoldInfo:onholdInfoAppcheJSONObject.entrySet()){
                Object onHoldInfoObj = onHoldInfo.getValue();
                if(onHoldInfoObj instanceof JSONObject){
                    JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;
                    for (Map.Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                        String detailKey = personJsonInfoDetail.getKey();
                        if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")) {
                            continue;
                        }
                        List<Map> personJsonInfoDetailList = (List) personJsonInfoDetail.getValue();
                        // 设置核算任务类型的停发单ID
                        if ("caltableList".equals(detailKey)) {
                            savedCaltableOnHoldObjList = savedOnHoldObjMap.get("caltableObjList");
                            setCalPersonOnHoldId(personJsonInfoDetailList,savedCaltableOnHoldObjList);
                        } else if ("salaryfileList".equals(detailKey)) {
                            //  设置薪资档案类型的停发单ID
                            setSalaryOnHoldId(personJsonInfoDetailList,salaryfileIdRefOnHoldMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each person entry, removes from the cache rows any bill ID that has just been deleted.
     * On the next save those rows then build new bills instead of pointing to rows that are gone.
     */
    private void clearOnHoldId(JSONObject onholdInfoAppcheJSONObject, List<Long> onHoldToDeleteIdList) {
        for(Map.Entry<String, Object> onHoldInfo : onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onHoldInfo.getValue();
            if(!(onHoldInfoObj instanceof JSONObject)){
                continue;
            }
            JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;
            for(Map.Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()){
                String detailKey = personJsonInfoDetail.getKey();
                if(!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")){
                    continue;
                }
                JSONArray personJsonInfoDetailList = (JSONArray) personJsonInfoDetail.getValue();

                clearOnHoldDetailId(personJsonInfoDetailList, onHoldToDeleteIdList, detailKey);
            }
        }
    }

    /**
     * Compares each row ID numerically with each deleted ID, so the cost is rows × deleted IDs.
     * The row key to read is chosen by detailKey: calculation rows use caltableOnHoldId, and
     * anything else uses salaryfileOnHoldId.
     */
    private void clearOnHoldDetailId(JSONArray personJsonInfoDetailList, List<Long> onHoldToDeleteIdList, String detailKey) {
        for(int index = 0; index < personJsonInfoDetailList.size(); index++){
            JSONObject onHoldInfoMap = personJsonInfoDetailList.getJSONObject(index);
            for(Long deletedOnHoldId :onHoldToDeleteIdList){
                if ("caltableList".equals(detailKey)) {
                    String caltableOnHoldId = (String) onHoldInfoMap.get("caltableOnHoldId");
                    // The cached string is parsed with Long.valueOf before the comparison, because
                    // the delete list holds Longs.
                    if(SWCStringUtils.isNotEmpty(caltableOnHoldId) && deletedOnHoldId.equals(Long.valueOf(caltableOnHoldId))){
                        onHoldInfoMap.remove("caltableOnHoldId");
                    }
                } else {
                    String salaryfileOnHoldId = (String) onHoldInfoMap.get("salaryfileOnHoldId");
                    if(SWCStringUtils.isNotEmpty(salaryfileOnHoldId) && deletedOnHoldId.equals(Long.valueOf(salaryfileOnHoldId))){
                        onHoldInfoMap.remove("salaryfileOnHoldId");
                    }
                }
            }
        }
    }

    /**
     * Matches the cached caltable value against the saved bill's caltableid, for checked rows
     * only, and writes back caltableOnHoldId and caltableStatus. The inner loop does not break, so
     * if several saved bills share a calculation record, the last one wins.
     */
    private void setCalPersonOnHoldId(List<Map> personJsonInfoDetailList, List<DynamicObject> savedCaltableOnHoldObjList) {
        if(personJsonInfoDetailList==null || personJsonInfoDetailList.isEmpty()
                || savedCaltableOnHoldObjList==null || savedCaltableOnHoldObjList.isEmpty()){
            return;
        }
        for (Map onHoldInfoMap : personJsonInfoDetailList) {
            String cacheModuleId = (String) onHoldInfoMap.get("caltable");
            for (DynamicObject savedCalPersonOnHoldObj : savedCaltableOnHoldObjList) {
                DynamicObject savedCaltableOnHold = savedCalPersonOnHoldObj;
                String moduleIdVal = savedCaltableOnHold.getString("caltableid");
                Boolean onholdStatus = (Boolean) onHoldInfoMap.get("caltableonholdstatus");
                // Unchecked rows are skipped, because their bills were deleted rather than saved.
                if (!onholdStatus || !cacheModuleId.equals(moduleIdVal)) {
                    continue;
                }
                onHoldInfoMap.put("caltableOnHoldId", savedCaltableOnHold.getString("id"));
                onHoldInfoMap.put("caltableStatus", savedCaltableOnHold.getString("status"));
            }
        }
    }

    /**
     * A saved bill matches a row only when the salary file ID, the start date (compared in
     * milliseconds) and isallowcal are all equal. The first match wins and the loop then breaks.
     * Rows without a start date, and rows whose file has no saved bill, are left alone.
     */
    private void setSalaryOnHoldId(List<Map> personJsonInfoDetailList,
                                   Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap) {
        for (Map onholdInfoMap : personJsonInfoDetailList) {
            String salaryfileIdCache = (String) onholdInfoMap.get("salaryfile");
            List<DynamicObject> salaryfileOnHoldSavedList = salaryfileIdRefOnHoldMap.get(salaryfileIdCache);
            if (salaryfileOnHoldSavedList == null) {
                continue;
            }
            String cacheStartDateStr = (String) onholdInfoMap.get("salaryonholdstartdate");
            if (cacheStartDateStr == null) {
                continue;
            }
            for (DynamicObject salaryfileSavedObj : salaryfileOnHoldSavedList) {
                // Bills with an empty isallowcal never match a row.
                String savedIsAllowCal = salaryfileSavedObj.getString("isallowcal");
                if (SWCStringUtils.isEmpty(savedIsAllowCal)) {
                    continue;
                }
                // The salaryfile property may be a loaded reference object or a plain value, so
                // both forms are turned into an ID string before comparing.
                Object salaryfileObj = salaryfileSavedObj.get("salaryfile");
                String salaryfileIdSaved = "";
                if (salaryfileObj instanceof DynamicObject) {
                    salaryfileIdSaved = ((DynamicObject) salaryfileObj).getString("id");
                } else {
                    salaryfileIdSaved = String.valueOf(salaryfileObj);
                }
                // The cached start date is parsed again for each candidate bill. A parse failure
                // is only logged and leaves the date null.
                Date cacheStartDate = null;
                try {
                    cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
                } catch (ParseException e) {
                    log.error("error occurred during changing time：：{}", e.getMessage());
                }
                String cacheIsAllowCal = (String) onholdInfoMap.get("salaryisallowcal");
                Date startDate = salaryfileSavedObj.getDate("startdate");
                if (salaryfileIdCache.equals(salaryfileIdSaved) && cacheStartDate.getTime() == startDate.getTime() && SWCStringUtils.equals(savedIsAllowCal, cacheIsAllowCal)) {
                    // 按档案、停发开始日期和是否允许计算匹配，回写停发单ID及状态
                    onholdInfoMap.put("salaryfileOnHoldId", salaryfileSavedObj.getString("id"));
                    onholdInfoMap.put("salaryfileStatus", salaryfileSavedObj.getString("status"));
                    break;
                }
            }
        }
    }

    /**
     * Groups the saved bills by caltableid: the value "0" means the bill has no calculation record
     * and goes to salaryfileObjList, and any other value goes to caltableObjList. Example:
     * caltableid values "12", "0" and "0" give one calculation bill and two salary-file bills.
     * Returns null for a null or empty array.
     */
    public static Map<String, List<DynamicObject>> savedOnHoldAssembleDataMap(Object[] onHoldArr) {
        if (onHoldArr == null || onHoldArr.length == 0) {
            return null;
        }
        int len = onHoldArr.length;
        Map<String, List<DynamicObject>> savedOnHoldObjMap = new HashMap<>(len);
        List<DynamicObject> caltableObjList = new ArrayList<>(len);
        List<DynamicObject> salaryfileObjList = new ArrayList<>(len);
        savedOnHoldObjMap.put("caltableObjList", caltableObjList);
        savedOnHoldObjMap.put("salaryfileObjList", salaryfileObjList);

        for (Object obj : onHoldArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject onholdObj = (DynamicObject) obj;
                String caltableId = onholdObj.getString("caltableid");
                // Objects that are not DynamicObjects are ignored by both lists.
                if (!SWCStringUtils.equals("0", caltableId)) {
                    caltableObjList.add(onholdObj);
                } else {
                    salaryfileObjList.add(onholdObj);
                }
            }
        }
        return savedOnHoldObjMap;
    }

    /**
     * 封装薪资档案保存的停发单信息
     */
    public static Map<String, List<DynamicObject>> packageSalaryfileSavedOnHoldInfo(Object[] onHoldArr) {
        // Groups every bill, including the calculation-record bills, by its salary file ID string.
        // A reference object gives its "id" property, and any other value is cast to String. Each
        // new list is sized to the whole array.
        int onHoldSize = onHoldArr.length;
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap = new HashMap<>(onHoldSize);
        for (Object obj : onHoldArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject onHoldInfo = (DynamicObject) obj;
                Object salaryfileObj = onHoldInfo.get("salaryfile");
                String salaryfileId = "";
                if (salaryfileObj instanceof DynamicObject) {
                    salaryfileId = ((DynamicObject) salaryfileObj).getString("id");
                } else {
                    salaryfileId = (String) salaryfileObj;
                }
                List<DynamicObject> salaryfileOnHoldList = salaryfileIdRefOnHoldMap.get(salaryfileId);
                if (salaryfileOnHoldList == null) {
                    salaryfileOnHoldList = new ArrayList<>(onHoldSize);
                    salaryfileIdRefOnHoldMap.put(salaryfileId, salaryfileOnHoldList);
                }
                salaryfileOnHoldList.add(onHoldInfo);
            }
        }
        return salaryfileIdRefOnHoldMap;
    }

    /**
     * Flattens the caltableIdList and salaryfileIdList arrays of every person entry into two Long
     * lists, under the same key names. Duplicates are kept, and a person without an array
     * contributes nothing.
     */
    private Map<String, List<Long>> getCacheIdList(JSONObject onholdInfoAppcheJSONObject) {
        Map<String, List<Long>> cacheIdListMap = new HashMap<>(16);
        List<Long> caltableIdList = new ArrayList<>(10);
        List<Long> salaryIdList = new ArrayList<>(10);
        for (Map.Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            if (onHoldInfoObj instanceof JSONObject) {
                JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;
                JSONArray caltableIdCacheList = personJsonInfo.getJSONArray("caltableIdList");
                JSONArray salaryIdCacheList = personJsonInfo.getJSONArray("salaryfileIdList");
                if (caltableIdCacheList != null) {
                    for (int index = 0; index < caltableIdCacheList.size(); index++) {
                        caltableIdList.add(caltableIdCacheList.getLong(index));
                    }
                }
                if (salaryIdCacheList != null) {
                    for (int index = 0; index < salaryIdCacheList.size(); index++) {
                        salaryIdList.add(salaryIdCacheList.getLong(index));
                    }
                }
            }
        }
        cacheIdListMap.put("caltableIdList", caltableIdList);
        cacheIdListMap.put("salaryfileIdList", salaryIdList);

        return cacheIdListMap;
    }

    /**
     * Collects the salary file IDs of the calculation rows of selected persons. Only person values
     * that are LinkedHashMap instances are read, and each row's salaryfile string is parsed to
     * Long, keeping duplicates.
     */
    private List<Long> getCalSalaryFileIdList(JSONObject onholdInfoAppcheJSONObject, List<String> selectedPersonIdList) {
        List<Long> salaryFileIdList = new ArrayList<>(10);
        for(Map.Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            if(selectedPersonIdList.indexOf(personId) <0 || !(onHoldInfoObj instanceof LinkedHashMap)){
                continue;
            }
            LinkedHashMap personJsonInfo = (LinkedHashMap) onHoldInfoObj;

            List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("caltableList");
            if (caltableListAppcheArr != null) {
                for (LinkedHashMap caltableOnholdInfoMap : caltableListAppcheArr) {
                    Long salaryFileId = Long.valueOf((String) caltableOnholdInfoMap.get("salaryfile"));
                    salaryFileIdList.add(salaryFileId);
                }
            }

        }
        return salaryFileIdList;
    }

    /**
     * Three batch queries run first: calculation records already paid, calculation records that
     * already have bills, and calculation records whose pay details were exported to a bank offer.
     * Each selected person's checked rows with a status not above STATUS_RELEASE count as one
     * record each and go through the checks in order. The first failing check adds one failure and
     * one resultList entry, and the later checks are skipped.
     */
    private Map<String, Object> validateCalPerson(JSONObject onHoldInfoCacheJSONObject, List<Long> calPersonIdList,
                                                  List<Map<String, Object>> resultList,
                                                  List<String> selectedPersonIdList, List<Long> onHoldToUpdateIdList, boolean isSave) {

        log.info("starting validate caltask");
        long startTime = System.currentTimeMillis();
        // 查询已发放的核算人员及已存在停发单的核算人员
        Map<String, DynamicObject> payedCalPersonMap = OnHoldBillHelper.queryPayedCalPersonMap(calPersonIdList);
        // Keyed by calculation-record ID string, like the paid map, so both can be looked up with
        // the cached caltable value.
        Map<String, DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnHoldedCalPersonMap(calPersonIdList);
        // 查询发放明细已导出报盘的核算人员
        Set<String> calIds = OnHoldBillHelper.validateSalaryFilePayDetail(calPersonIdList);
        // calIds was filled by the bank-offer query just before. It is checked last, by
        // validatePayDetailBankOfferStatus.
        Map<String, Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;
        Set<String> errorMsgSet = new HashSet<>(16);
        PayStateService payStateService = new PayStateService();
        for (Map.Entry<String, Object> onholdInfo : onHoldInfoCacheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            if(selectedPersonIdList.indexOf(personId) < 0 || !(onHoldInfoObj instanceof JSONObject)){
                continue;
            }
            JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;
            JSONArray calPersonListAppCacheArr = personJsonInfo.getJSONArray("caltableList");
            if (calPersonListAppCacheArr != null) {
                for (int index = 0; index < calPersonListAppCacheArr.size(); index++) {
                    JSONObject calPersonOnholdInfoMap = calPersonListAppCacheArr.getJSONObject(index);
                    Boolean onHoldStatus = (Boolean) calPersonOnholdInfoMap.get("caltableonholdstatus");
                    // caltableStatus is cached as a string and must parse as an integer; a missing
                    // or non-numeric value throws NumberFormatException.
                    Integer caltableStatus = Integer.valueOf((String) calPersonOnholdInfoMap.get("caltableStatus"));
                    // Unchecked rows, and rows whose status is above STATUS_RELEASE, are neither
                    // counted nor validated.
                    if (onHoldStatus && caltableStatus <= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                        totalCount += 1;
                        // Failure codes come in pairs, save first and submit second: 1009/1010 for
                        // a conflicting existing bill, 1011/1012 for a paid record and 1013/1014
                        // for an exported pay detail.
                        boolean isOnHold = validateCaltableOnHoldStatus(onHoldInfoCacheJSONObject, calPersonOnholdInfoMap, errorMsgSet, onHoldCaltableMap, onHoldToUpdateIdList, isSave);
                        if (isOnHold) {
                            failCount += 1;

                            if(isSave){
                                buildErrorMsg(resultList, calPersonOnholdInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1009.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1009.getCode()));
                            } else {
                                buildErrorMsg(resultList, calPersonOnholdInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1010.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1010.getCode()));
                            }

                        } else {
                            boolean isPayed = validateCalPersonPayStatus(calPersonOnholdInfoMap, errorMsgSet, payedCalPersonMap, isSave, payStateService, onHoldToUpdateIdList, onHoldCaltableMap);
                            if (isPayed) {
                                failCount += 1;

                                if(isSave){
                                    buildErrorMsg(resultList, calPersonOnholdInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1011.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1011.getCode()));
                                } else {
                                    buildErrorMsg(resultList, calPersonOnholdInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1012.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1012.getCode()));
                                }

                            } else {
                                boolean isPayDetailBankOffer = validatePayDetailBankOfferStatus(calPersonOnholdInfoMap, errorMsgSet, calIds, onHoldToUpdateIdList, onHoldCaltableMap);
                                if (isPayDetailBankOffer) {
                                    failCount += 1;

                                    if(isSave){
                                        buildErrorMsg(resultList, calPersonOnholdInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1013.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1013.getCode()));
                                    } else {
                                        buildErrorMsg(resultList, calPersonOnholdInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1014.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1014.getCode()));
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);

        long endTime = System.currentTimeMillis();
        log.info("[finish saving] caltask validating end total time:{}(ms)", endTime - startTime);
        return validateResultMap;
    }

    private boolean validateCaltableOnHoldStatus(JSONObject onholdInfoAppcheJSONObject,
                                                 JSONObject caltableOnholdInfoMap, Set<String> errorMsgSet, Map<String,
            DynamicObject> onHoldCaltableMap, List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Reports a conflict only when a stored bill exists for this calculation record and none
        // of the exemptions below applies.
        String caltableId = (String) caltableOnholdInfoMap.get("caltable");
        DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(caltableId);
        // IDs the page has already marked for deletion do not count as conflicts, because the
        // transaction deletes them before it saves.
        JSONArray toDeleOnHoldIdAppcheArr = onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");
        if (onHoldCaltableObj != null) {
            int onHoldStatus = onHoldCaltableObj.getInt("status");
            String pageOnHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
            String onHoldId = onHoldCaltableObj.getString("id");
            // The row already refers to this stored bill, and that bill is still in saved or
            // released status, so the row is simply edited and no conflict is reported.
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId) && (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)) {
                return false;
            }
            // indexOf relies on equals, so the match succeeds only when the array holds the ID as
            // a string.
            if(toDeleOnHoldIdAppcheArr!=null && toDeleOnHoldIdAppcheArr.indexOf(onHoldId) >=0){
                return false;
            }
            Date startDate = onHoldCaltableObj.getDate("startdate");
            Date endDate = onHoldCaltableObj.getDate("enddate");
            // The flag is set on both paths below. On the error path it keeps the row out of the
            // save. On the submit-update path it stops saveCalPersonOnHoldInfo from building a
            // duplicate bill, and that method resets the flag so that updateCaltableOnHoldInfo
            // then picks the row up.
            caltableOnholdInfoMap.put("caltableIsPass", Boolean.TRUE);
            String personName = (String) caltableOnholdInfoMap.get("caltablePersonName");
            String personNo = (String) caltableOnholdInfoMap.get("caltablePersonNo");
            String caltaskNumber = (String) caltableOnholdInfoMap.get("caltableCaltaskNumber");
            String errorContent="";
            // 提交操作，当已存在的停发单为保存状态或解停状态不报错，走更新流程
            if (!(OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) || isSave) {
                // Save mode always reports an error here. Submit mode reports one only when the
                // stored bill is neither saved nor released. The template arguments are name,
                // number, task number, start and end dates as yyyy/MM/dd, and the status
                // description.
                errorContent = OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave,false, onHoldStatus);
                String errorMsg = MessageFormat.format(errorContent, personName, personNo, caltaskNumber, SWCDateTimeUtils.format(startDate,"yyyy/MM/dd"), SWCDateTimeUtils.format(endDate,"yyyy/MM/dd"), OnHoldStatusEnum.getDesc(onHoldStatus));
                errorMsgSet.add(errorMsg);
                return true;
            } else {
                // 如果是更新用ID、更新后的ID集合
                caltableOnholdInfoMap.put("caltableOnHoldId", onHoldId);
                // In submit mode the row adopts the stored bill's ID and queues it for update
                // instead of failing.
                onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                return false;
            }
        }
        return false;
    }

    private boolean validateCalPersonPayStatus(JSONObject caltableOnholdInfoMap, Set<String> errorMsgSet,
                                               Map<String, DynamicObject> payedCalPersonMap, boolean isSave, PayStateService payStateService,
                                               List<Long> onHoldToUpdateIdList, Map<String, DynamicObject> onHoldCaltableMap) {
        // Fails when the calculation record is in the paid map, and takes the pay status
        // description from PayStateService for the message.
        String caltableId = (String) caltableOnholdInfoMap.get("caltable");
        DynamicObject payedCalPersonObj = payedCalPersonMap.get(caltableId);
        if (payedCalPersonObj != null) {
            String personName = (String) caltableOnholdInfoMap.get("caltablePersonName");
            String personNo = (String) caltableOnholdInfoMap.get("caltablePersonNo");
            String salaryfileNumber = (String) caltableOnholdInfoMap.get("caltableSalaryfileNumber");
            String caltaskNumber = (String) caltableOnholdInfoMap.get("caltableCaltaskNumber");
            String payStatus = payedCalPersonObj.getString("paystatus");
            caltableOnholdInfoMap.put("caltableIsPass", Boolean.TRUE);

            DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(caltableId);
            if(onHoldCaltableObj != null){
                Long onHoldId = onHoldCaltableObj.getLong("id");
                // remove is called with a Long object, so it removes that element value, not an
                // index, and only its first occurrence. This keeps the existing bill out of the
                // update step.
                onHoldToUpdateIdList.remove(onHoldId);
            }
            String errorMsg = "";
            // The save and submit templates differ only in their closing verb; both take name,
            // number, salary file number, task number and pay status.
            if (isSave) {
                // 保存操作，核算人员在其拥有已过算薪或已发放的核算记录，
                // XXX（XXX）：人员薪资档案编号（XXX），核算任务编码：“XXX~XXX”，无法保存。
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案编号（{2}），核算任务编码：“{3}~{4}”，无法保存。", "OnHoldBillService_0", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryfileNumber, caltaskNumber, payStateService.getDescByCode(payStatus));
            } else {
                // 提交操作，如果核算人员在其拥有已过算薪或已发放的核算记录，
                // XXX（XXX）：人员薪资档案编号（XXX），核算任务编码：“XXX~XXX”，无法提交。
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案编号（{2}），核算任务编码：“{3}~{4}”，无法提交。", "OnHoldBillService_1", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryfileNumber, caltaskNumber, payStateService.getDescByCode(payStatus));
            }
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;
    }

    private boolean validatePayDetailBankOfferStatus(JSONObject calTableOnHoldInfoMap, Set<String> errorMsgSet, Set<String> calIds, List<Long> onHoldToUpdateIdList, Map<String, DynamicObject> onHoldCaltableMap) {
        // Fails when the calculation record's ID string is in calIds, meaning its pay details were
        // exported to a bank offer. The same steps follow as for a paid record: message, removal
        // from the update list, and the pass flag.
        String calTableId = (String) calTableOnHoldInfoMap.get("caltable");
        if (calIds.contains(calTableId)) {
            String personName = (String) calTableOnHoldInfoMap.get("caltablePersonName");
            String personNo = (String) calTableOnHoldInfoMap.get("caltablePersonNo");
            String salaryFileNumber = (String) calTableOnHoldInfoMap.get("caltableSalaryfileNumber");
            String calTaskNumber = (String) calTableOnHoldInfoMap.get("caltableCaltaskNumber");

            String errorMsg = "";
            // XXX（XXX）：人员薪资档案编号（XXX），核算任务编码（XXX）中的核算记录生成的发放明细已导出报盘，请确认报盘文件中明细均未付款并已失效，避免重复支付。
            errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案编号（{2}），核算任务编码（{3}）中的核算记录生成的发放明细已导出报盘，请确认报盘文件中明细均未付款并已失效，避免重复支付。", "OnHoldBillService_29", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryFileNumber, calTaskNumber);
            errorMsgSet.add(errorMsg);

            DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(calTableId);
            if(onHoldCaltableObj != null){
                Long onHoldId = onHoldCaltableObj.getLong("id");
                onHoldToUpdateIdList.remove(onHoldId);
            }
            calTableOnHoldInfoMap.put("caltableIsPass", Boolean.TRUE);
            return true;
        }
        return false;
    }

    /**
     * Loads the stored bills of all cached salary files at once. For each selected person it first
     * requires at least one salary-file row or calculation ID, and then checks each salary-file
     * row with a status not above STATUS_RELEASE: conflicting bill, empty fields, release date
     * before start date, and start date outside the file's validity. The first failure ends the
     * checks for that row.
     */
    private Map<String, Object> validateSalary(JSONObject onHoldInfoCacheJSONObject, List<Long> salaryFileIdList, List<Map<String, Object>> resultList, List<String> selectedPersonIdList, List<Long> onHoldToUpdateIdList, boolean isSave) {
        log.info("starting validating salary file");
        long startTime = System.currentTimeMillis();
        Map<String, Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;
        Set<String> errorMsgSet = new HashSet<>(16);
        // Keyed by salary file ID string, with every stored bill of that file in the list.
        Map<String, List<DynamicObject>> onHoldSalaryMap = OnHoldBillHelper.queryOnHoldedSalaryMap(salaryFileIdList);
        String errorContent;
        for (Map.Entry<String, Object> onHoldInfo : onHoldInfoCacheJSONObject.entrySet()) {
            Object onHoldInfoObj = onHoldInfo.getValue();
            String personId = onHoldInfo.getKey();

            if(selectedPersonIdList.indexOf(personId) < 0 || !(onHoldInfoObj instanceof JSONObject)){
                continue;
            }

            JSONObject personJsonInfo = (JSONObject) onHoldInfoObj;

            // The emptiness test looks at caltableIdList, the ID array, not at the caltableList
            // rows.
            JSONArray salaryListAppcheArr = personJsonInfo.getJSONArray("salaryfileList");
            JSONArray calTableListAppcheArr = personJsonInfo.getJSONArray("caltableIdList");
            // A person with neither list counts as one record and one failure. The only output is
            // a message with {0} name and {1} number; no resultList entry is built.
            if ((salaryListAppcheArr == null || salaryListAppcheArr.size() == 0) && (calTableListAppcheArr == null || calTableListAppcheArr.size() == 0)) {
                totalCount+=1;
                failCount+=1;

                if (isSave) {
                    // 保存：人员薪资档案或核算任务任意分录最少需填写一行数据，请填写后再保存。
                    errorContent = ResManager.loadKDString("{0}（{1}）：人员薪资档案或核算任务任意分录最少需填写一行数据，请填写后再保存。", "OnHoldBillService_38", SWC_HSAS_BUSINESS, new Object[0]);
                } else {
                    // 提交并生效：人员薪资档案或核算任务任意分录最少需填写一行数据，请填写后再提交并生效。
                    errorContent = ResManager.loadKDString("{0}（{1}）：人员薪资档案或核算任务任意分录最少需填写一行数据，请填写后再提交并生效。", "OnHoldBillService_39", SWC_HSAS_BUSINESS, new Object[0]);
                }

                String personName = (String) personJsonInfo.get("personName");
                String personNo = (String) personJsonInfo.get("personNo");
                errorContent = MessageFormat.format(errorContent, personName, personNo);
                errorMsgSet.add(errorContent);
                continue;
            }
            if (salaryListAppcheArr != null && !salaryListAppcheArr.isEmpty()) {
                int index = 0;
                for (int flag = 0; flag < salaryListAppcheArr.size(); flag++) {
                    JSONObject salaryOnoldInfoMap = salaryListAppcheArr.getJSONObject(flag);
                    // index is the row's 1-based position among all of the person's salary-file
                    // rows, including skipped ones, and it appears in the messages. Example: a
                    // failing third row is reported as row 3 even when row 2 was skipped.
                    index += 1;
                    // Like caltableStatus, salaryfileStatus must be a numeric string.
                    Integer salaryfileStatus = Integer.valueOf((String) salaryOnoldInfoMap.get("salaryfileStatus"));
                    if (salaryfileStatus <= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                        totalCount+=1;
                        String salaryfileId = (String) salaryOnoldInfoMap.get("salaryfile");
                        List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryfileId);
                        // Failure codes 1015 for save and 1016 for submit.
                        boolean isOnHold = validateSalaryOnHoldStatus(salaryOnoldInfoMap, errorMsgSet, onHoldSalaryObjList, onHoldToUpdateIdList, isSave);
                        if (isOnHold) {
                            failCount += 1;
                            if(isSave){
                                buildErrorMsg(resultList, salaryOnoldInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1015.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1015.getCode()));
                            } else {
                                buildErrorMsg(resultList, salaryOnoldInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1016.getCode(), OnHoldFailStatusEnum.getDesc(OnHoldFailStatusEnum.FAILSTATUS_1016.getCode()));
                            }
                        } else {
                            /* 停发日期为空校验 */
                            boolean isNull = validateSalaryDateIsNull(salaryOnoldInfoMap, errorMsgSet, index,onHoldToUpdateIdList, isSave);
                            // This branch records only the message and the count; no resultList
                            // entry is built here.
                            if (isNull) {
                                failCount += 1;
                            } else {
                                // 校验计划解薪日期<=停发开始日期
                                boolean isEarly = validateSalaryStartDateEarlyReleaseDate(salaryOnoldInfoMap, errorMsgSet, index,onHoldToUpdateIdList, isSave);
                                // Code 1008 takes its description from the enum and formats it
                                // with the salary number as {0}.
                                if (isEarly) {
                                    failCount += 1;
                                    String errorMsgDesc = OnHoldFailStatusEnum.FAILSTATUS_1008.getDesc();
                                    String salaryNumber = salaryOnoldInfoMap.getString("salaryNumber");
                                    String errorMsg = MessageFormat.format(errorMsgDesc, salaryNumber);
                                    buildErrorMsg(resultList, salaryOnoldInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1008.getCode(), errorMsg);
                                } else {
                                    // 停发日期是否在薪资档案有效期内校验
                                    boolean isOver = validateSalaryDateIsOver(salaryOnoldInfoMap, errorMsgSet,onHoldToUpdateIdList);
                                    // Code 1017 formats its enum description with salary number,
                                    // first date and last date.
                                    if (isOver) {
                                        failCount += 1;
                                        String errorMsgDesc = OnHoldFailStatusEnum.FAILSTATUS_1017.getDesc();
                                        String salaryFirstBred = salaryOnoldInfoMap.getString("salaryFirstBred");
                                        String salaryBrled = salaryOnoldInfoMap.getString("salaryBrled");
                                        String salaryNumber = salaryOnoldInfoMap.getString("salaryNumber");

                                        // The validity dates are parsed and formatted again by
                                        // field through HRInteDateTimeUtil for the hsas_salaryfile
                                        // fields firstbsed and bsled. If parsing fails, the raw
                                        // cached strings stay in the message.
                                        Date cacheSalaryBred = null;
                                        Date cacheSalaryBrled = null;
                                        String cacheSalaryBredStr = (String) salaryOnoldInfoMap.get("salaryFirstBred");
                                        String cacheSalaryBrledStr = (String) salaryOnoldInfoMap.get("salaryBrled");
                                        try {
                                            cacheSalaryBred = SWCDateTimeUtils.parseDate(cacheSalaryBredStr);
                                            cacheSalaryBrled = SWCDateTimeUtils.parseDate(cacheSalaryBrledStr);
                                            salaryFirstBred = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "firstbsed", cacheSalaryBred);
                                            salaryBrled = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsled", cacheSalaryBrled);
                                        } catch (ParseException e) {
                                            log.error("error occurred during changing time：{}", e.getMessage());
                                        }

                                        String errorMsg = MessageFormat.format(errorMsgDesc, salaryNumber, salaryFirstBred, salaryBrled);
                                        buildErrorMsg(resultList, salaryOnoldInfoMap, OnHoldFailStatusEnum.FAILSTATUS_1017.getCode(), errorMsg);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);

        long endTime = System.currentTimeMillis();
        log.info("[finish saving] validating salary file end total time:{}(ms)", endTime - startTime);
        return validateResultMap;
    }

    /**
     * Fails when the planned release date is on or before the on-hold start date, so equal
     * timestamps fail as well. A missing date or a parse error passes the row.
     */
    private boolean validateSalaryStartDateEarlyReleaseDate(JSONObject salaryOnoldInfoMap, Set<String> errorMsgSet, int index, List<Long> onHoldToUpdateIdList, boolean isSave) {
        boolean isEarly = false;
        String startDateStr = (String) salaryOnoldInfoMap.get("salaryonholdstartdate");
        String releaseDateStr = (String) salaryOnoldInfoMap.get("salaryreleasedate");
        if (SWCStringUtils.isEmpty(startDateStr) || SWCStringUtils.isEmpty(releaseDateStr)) {
            return false;
        }
        Date releaseDate = null;
        Date startDate = null;
        try {
            releaseDate = SWCDateTimeUtils.parseDate(releaseDateStr);
            startDate = SWCDateTimeUtils.parseDate(startDateStr);
        } catch (ParseException e) {
            log.info("releaseDateStr and startDateStr parser error!");
            return isEarly;
        }

        // The message arguments are person name, person number and salary number.
        if(releaseDate.getTime() <= startDate.getTime()){
            String salaryNumber = (String) salaryOnoldInfoMap.get("salaryNumber");
            String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");

            String errorMsgNew = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）计划解薪日期应晚于停缓发开始日期，请填写有效的计划解薪日期。", "OnHoldBillService_32", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber);
            errorMsgSet.add(errorMsgNew);
            String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
            if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
            }
            salaryOnoldInfoMap.put("salaryIsPass", true);
            isEarly = true;
        }
        return isEarly;
    }

    private boolean validateSalaryDateIsNull(JSONObject salaryOnoldInfoMap, Set<String> errorMsgSet,
                                             int index, List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Three cases fail: both start date and allow-calculation flag empty (keys 34/35), only
        // the start date empty (30/31), or only the flag empty (36/37). Each case adds a message
        // that includes the row index, drops the row's bill ID from the update list and sets
        // salaryIsPass. Only a row with both values present passes.
        boolean isNull = false;
        String startDateStr = (String) salaryOnoldInfoMap.get("salaryonholdstartdate");
        String isAllowCal = (String) salaryOnoldInfoMap.get("salaryisallowcal");
        String errorMsg = "";
        String salaryNumber = (String) salaryOnoldInfoMap.get("salaryNumber");
        String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
        String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
        // Save and submit choose different resource keys that differ only in their closing verb.
        if (SWCStringUtils.isEmpty(startDateStr)) {
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                if (isSave) {
                    // 保存：人员薪资档案（XXX）第XXX行停缓发开始日期和是否允许计算为空，无法保存。
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）第{3}行停缓发开始日期和是否允许计算为空，无法保存。", "OnHoldBillService_34", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                } else {
                    // 提交并生效：人员薪资档案（XXX）第XXX行停缓发开始日期和是否允许计算为空，无法提交并生效。
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）第{3}行停缓发开始日期和是否允许计算为空，无法提交并生效。", "OnHoldBillService_35", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                }
                errorMsgSet.add(errorMsg);
                String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                salaryOnoldInfoMap.put("salaryIsPass", true);
                isNull = true;
            } else {
                if (isSave) {
                    //  保存：人员薪资档案（XXX）第XXX行停缓发开始日期为空，无法保存。
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）第{3}行停缓发开始日期为空，无法保存。", "OnHoldBillService_30", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                } else {
                    // 提交并生效：人员薪资档案（XXX）第XXX行停缓发开始日期为空，无法提交并生效。
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）第{3}行停缓发开始日期为空，无法提交并生效。", "OnHoldBillService_31", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                }
                errorMsgSet.add(errorMsg);
                String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                salaryOnoldInfoMap.put("salaryIsPass", true);
                isNull = true;
            }
        } else {
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                if (isSave) {
                    // 保存操作，人员薪资档案（XXX）第XXX行是否允许计算为空，无法保存。
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）第{3}行是否允许计算为空，无法保存。", "OnHoldBillService_36", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                } else {
                    // 提交并生效，人员薪资档案（XXX）第XXX行是否允许计算为空，无法提交并生效。
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）第{3}行是否允许计算为空，无法提交并生效。", "OnHoldBillService_37", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                }
                errorMsgSet.add(errorMsg);
                String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                salaryOnoldInfoMap.put("salaryIsPass", true);
                isNull = true;
            }

        }
        return isNull;
    }

    private boolean validateSalaryDateIsOver(JSONObject salaryOnoldInfoMap, Set<String> errorMsgSet, List<Long> onHoldToUpdateIdList) {
        // Fails when the start date falls outside the salary file's validity range from
        // salaryFirstBred to salaryBrled. The bounds are inclusive because after and before are
        // strict: a start equal to the last date passes, while a start one day later fails.
        boolean isOver = false;
        String cacheStartDateStr = (String) salaryOnoldInfoMap.get("salaryonholdstartdate");
        if (SWCStringUtils.isEmpty(cacheStartDateStr)) {
            return isOver;
        }

        Date cacheStartDate = null;
        Date cacheSalaryBred = null;
        Date cacheSalaryBrled = null;
        String cacheSalaryBredStr = (String) salaryOnoldInfoMap.get("salaryFirstBred");
        String cacheSalaryBrledStr = (String) salaryOnoldInfoMap.get("salaryBrled");

        try {
            cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
            cacheSalaryBred = SWCDateTimeUtils.parseDate(cacheSalaryBredStr);
            cacheSalaryBrled = SWCDateTimeUtils.parseDate(cacheSalaryBrledStr);
        } catch (ParseException e) {
            log.error("error occurred during changing time：{}", e.getMessage());
        }
        // A missing or unparsable date in any of the three passes the row.
        if (cacheStartDate == null || cacheSalaryBrled == null || cacheSalaryBred == null) {
            return isOver;
        }
        // A failure removes the row's bill ID from the update list and sets salaryIsPass, as the
        // other salary checks do.
        if (cacheStartDate.after(cacheSalaryBrled) || cacheStartDate.before(cacheSalaryBred)) {
            isOver = true;
            String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
            String salaryfileNumber = (String) salaryOnoldInfoMap.get("salaryNumber");

            //  页面上已存在的未支付的停发单ID
            String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
            if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
            }
            salaryOnoldInfoMap.put("salaryIsPass", true);
            errorMsgSet.add(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：档案编号“{2}”有效期为“{3}~{4}”，请选择有效区间进行停缓发。", "OnHoldBillService_9", SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryfileNumber, SWCDateTimeUtils.format(cacheSalaryBred, "yyyy/MM/dd"),SWCDateTimeUtils.format(cacheSalaryBrled, "yyyy/MM/dd")));
        }
        return isOver;
    }

    private boolean validateSalaryOnHoldStatus(JSONObject salaryOnoldInfoMap, Set<String> errorMsgSet, List<DynamicObject> onHoldSalaryObjList, List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Looks at the stored bills of the row's salary file in two passes. The first pass queues
        // updatable bills; the second pass looks for a bill that blocks creating a new one.
        boolean isOnHold = false;
        if(onHoldSalaryObjList == null || onHoldSalaryObjList.isEmpty()){
            return isOnHold;
        }

        // salaryIsPass widens the first pass: when it is true, every bill with a non-empty
        // isallowcal is considered, not only the one the row references.
        Boolean salaryIsPass = (Boolean) salaryOnoldInfoMap.get("salaryIsPass");
        //  停发单有效性校验，取停发单ID
        String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
        // 当次循环中，页面上已存在的，且可以更新才用到，所以第一个循环判断是否存在，第二个循环判断是否存在不可更新的数据
        boolean isUpdate = false;
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            String isAllowCal = onHoldSalaryObj.getString("isallowcal");
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                continue;
            }
            String onHoldId = onHoldSalaryObj.getString("id");
            // Only bills in saved or released status are queued. Several IDs may be queued for one
            // row.
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId) || salaryIsPass) {
                int onHoldStatus = onHoldSalaryObj.getInt("status");
                if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                    onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                    isUpdate = true;
                }
            }
        }
        // 如果页面上已经存在要保存的数据可以更新，那就直接更新返回即可
        if (isUpdate) {
            // Once any bill is queued for update, the row counts as valid and the blocking check
            // is skipped.
            return isOnHold;
        }

        boolean isExit = false;
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            Date startDate = onHoldSalaryObj.getDate("startdate");
            if (startDate == null) {
                continue;
            }
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            // A stored bill with a start date in saved, on-hold, stop-pay or to-pay status blocks
            // a new bill for the same file. Released bills never block.
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_ONHOLD.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_STOPPAY.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_TOPAY.getCode() == onHoldStatus) {
                isExit = true;
                break;
            }
        }
        // The message arguments are person name, person number and salary number. The row is
        // flagged so that no new bill is built for it.
        if (isExit) {
            String salaryNumber = (String) salaryOnoldInfoMap.get("salaryNumber");
            String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
            String errorContent = ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已检测存在未解薪的数据，不允许再新增停缓发数据，请在原数据上做操作。", "OnHoldBillService_33",SWC_HSAS_BUSINESS,new Object[0]);
            errorContent = MessageFormat.format(errorContent, personName, personNo, salaryNumber);
            isOnHold = true;
            salaryOnoldInfoMap.put("salaryIsPass", true);
            errorMsgSet.add(errorContent);
        }
        return isOnHold;
    }

    private Integer validateSalaryDate(List<LinkedHashMap> salaryListAppcheArr, Set<String> errorMsgSet, boolean isSave) {
        // Checks checked rows pairwise for overlapping on-hold ranges under the same salary
        // number, flags both rows of each overlapping pair, and returns how many distinct
        // salaryIndex values were involved. Example: rows 1 and 2 overlap and rows 2 and 3
        // overlap, giving 3.
        Set<String> salaryIndexSet = new HashSet<>(salaryListAppcheArr.size());
        for (int i = 0; i < salaryListAppcheArr.size(); i++) {
            LinkedHashMap salaryOnholdInfoMap = salaryListAppcheArr.get(i);
            String personName = (String) salaryOnholdInfoMap.get("salaryPersonName");
            String salaryIndex = String.valueOf(salaryOnholdInfoMap.get("salaryIndex"));
            String salaryfileNumber = (String) salaryOnholdInfoMap.get("salaryNumber");
            String personNo = (String) salaryOnholdInfoMap.get("salaryPersonNo");
            String cacheStartDateStr = (String) salaryOnholdInfoMap.get("salaryonholdrange_startdate");
            Boolean onholdStatus = (Boolean) salaryOnholdInfoMap.get("salaryonholdstatus");
            Integer salaryfileStatus = Integer.valueOf((String) salaryOnholdInfoMap.get("salaryfileStatus"));
            // The status filter applies only to the outer row; an inner row with any status may
            // still be paired with it.
            if (!onholdStatus || SWCStringUtils.isEmpty(cacheStartDateStr) || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            Date cacheStartDate = null;
            Date cacheEndDate = null;
            String cacheEndDateStr = (String) salaryOnholdInfoMap.get("salaryonholdrange_enddate");

            try {
                cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
                cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
            } catch (ParseException e) {
                log.error("error occurred during changing time：{}", e.getMessage());
            }
            // Starting at i + 1 compares each pair once, at quadratic cost in the number of rows.
            for (int j = i + 1; j < salaryListAppcheArr.size(); j++) {
                LinkedHashMap salaryOnholdInfo = salaryListAppcheArr.get(j);
                String startDateStr = (String) salaryOnholdInfo.get("salaryonholdrange_startdate");
                Boolean status = (Boolean) salaryOnholdInfo.get("salaryonholdstatus");
                String salaryNumber = (String) salaryOnholdInfo.get("salaryNumber");

                // Rows under a different salary number, and unchecked rows, are never compared
                // with each other.
                if (!status || SWCStringUtils.isEmpty(startDateStr) || !salaryfileNumber.equals(salaryNumber)) {
                    continue;
                }
                Date startDate = null;
                Date endDate = null;
                String endDateStr = (String) salaryOnholdInfo.get("salaryonholdrange_enddate");
                try {
                    startDate = SWCDateTimeUtils.parseDate(startDateStr);
                    endDate = SWCDateTimeUtils.parseDate(endDateStr);
                } catch (ParseException e) {
                    log.error("error occurred during changing time：{}", e.getMessage());
                }
                // A pair is skipped when a date is missing or unparsed, or when one range ends
                // before the other starts. Ranges that share an endpoint count as overlapping.
                if (cacheStartDate == null || endDate == null || cacheEndDate == null || startDate == null || endDate.before(cacheStartDate) || startDate.after(cacheEndDate)) {
                    continue;
                }

                // XXX（XXX）：人员薪资档案第XXX和第XXX行停发区间重叠
                StringBuilder errorBuilder = new StringBuilder();
                String index = String.valueOf(salaryOnholdInfo.get("salaryIndex"));
                if (isSave) {
                    errorBuilder.append(
                            MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案第{2}和第{3}行停发区间重叠，无法保存。", "OnHoldBillService_8", SWC_HSAS_BUSINESS, new Object[0]),
                                    personName, personNo, salaryIndex, index));
                } else {
                    errorBuilder.append(
                            MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案第{2}和第{3}行停发区间重叠，无法提交。", "OnHoldBillService_12", SWC_HSAS_BUSINESS, new Object[0]),
                                    personName, personNo, salaryIndex, index));
                }
                errorMsgSet.add(errorBuilder.toString());
                salaryOnholdInfoMap.put("salaryIsPass", true);
                salaryOnholdInfo.put("salaryIsPass", true);
                // Both indexes go into a set, so a row that overlaps several others is counted
                // once.
                salaryIndexSet.add(salaryIndex);
                salaryIndexSet.add(index);
            }
        }
        return salaryIndexSet.size();
    }

    private DynamicObjectCollection saveSalaryOnHoldInfo(JSONObject personJsonInfo, List<Long> onHoldToUpdateIdList, Map<String, String> onHoldIdRefIdMap) {

        // Builds new bills from a person's salary-file rows. It skips rows without a start date or
        // with a status above STATUS_RELEASE, clears flagged rows, and queues rows whose cached ID
        // refers to a stored bill for update.
        DynamicObjectCollection onholdColl = new DynamicObjectCollection();
        JSONArray salaryListAppcheArr = personJsonInfo.getJSONArray("salaryfileList");
        if (salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()) {
            return onholdColl;
        }
        // The current user and the entity type are resolved once per person and shared by every
        // new bill.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_onholdbill");
        for (Object obj : salaryListAppcheArr) {
            if (obj instanceof JSONObject) {
                JSONObject salaryOnholdInfoMap = (JSONObject) obj;
                Boolean isPass = (Boolean) salaryOnholdInfoMap.get("salaryIsPass");
                String onHoldId = (String) salaryOnholdInfoMap.get("salaryfileOnHoldId");
                String startDate = (String) salaryOnholdInfoMap.get("salaryonholdstartdate");
                // Parsed before any filtering, so every salary-file row needs a numeric status
                // string.
                Integer salaryfileStatus = Integer.valueOf((String) salaryOnholdInfoMap.get("salaryfileStatus"));
                if (startDate == null || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    continue;
                }
                // A flagged row is reset to false and skipped. Validation on the next call sets
                // the flag again if the row still fails.
                if (isPass) {
                    salaryOnholdInfoMap.put("salaryIsPass", Boolean.FALSE);
                    continue;
                }
                // A row whose cached ID is in the stored-ID map is updated, never created again.
                if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                    onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                    continue;
                }
                // New bills start with bill status "C", status STATUS_SAVE, the current creator
                // and the creation time.
                DynamicObject onholdBill = (DynamicObject) type.createInstance();
                onholdBill.set("createtime", new Date());
                onholdBill.set("creator", userId);
                onholdBill.set("billstatus", "C");
                onholdBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());
                // Every row key not prefixed "salary", other than operate and onholduniquecode, is
                // copied directly as a bill field. Example: from keys salaryfile,
                // salaryonholdreason and caltask, only caltask is copied here; salaryfile and the
                // reason are mapped explicitly below.
                for (Map.Entry<String, Object> salaryOnholdEntry : salaryOnholdInfoMap.entrySet()) {
                    String entryKey = salaryOnholdEntry.getKey();
                    if (entryKey.startsWith("salary") || SWCStringUtils.equals(entryKey, "operate") || SWCStringUtils.equals(entryKey, "onholduniquecode")) {
                        continue;
                    }
                    onholdBill.set(salaryOnholdEntry.getKey(), salaryOnholdEntry.getValue());
                }
                // The release date comes from the row, whereas calculation rows take it from the
                // person entry.
                String releaseTime = (String) salaryOnholdInfoMap.get("salaryreleasedate");
                try {
                    // Both dates are set inside one try block, so if the start date fails to
                    // parse, the release date is not set either. The bill is still added.
                    onholdBill.set("startdate", startDate == null ? null : SWCDateTimeUtils.parseDate(startDate));
                    onholdBill.set("releasedate", releaseTime == null ? null : SWCDateTimeUtils.parseDate(releaseTime));
                } catch (Exception e) {
                    log.error("error occurred during changing time：{}", e.getMessage());
                }
                // Explicit mappings from row keys to bill fields. msgstatus "0" marks the submit
                // message as not yet sent.
                onholdBill.set("salaryfile", salaryOnholdInfoMap.get("salaryfile"));
                onholdBill.set("cause", salaryOnholdInfoMap.get("salaryonholdreason"));
                // Attachment and remark are person-level, so every bill of the person shares the
                // same source. The attachment is decoded again for each bill.
                onholdBill.set("attachment", getAttachmentColl(personJsonInfo));
                onholdBill.set("remark", personJsonInfo.get("remark"));
                // 设置消息发送状态为未发送
                onholdBill.set("msgstatus", "0");
                // isallowcal is copied as it is, because validation has already rejected rows
                // where it is empty.
                onholdBill.set("isallowcal", salaryOnholdInfoMap.get("salaryisallowcal"));

                // 添加到要保存的停发单集合
                onholdColl.add(onholdBill);
            }
        }
        return onholdColl;
    }

    private DynamicObjectCollection getAttachmentColl(JSONObject personJsonInfo){
        // Reads the person's attachmentCollection as a Base64 string, decodes it to bytes and
        // casts the result of OnHoldBillHelper.deserialize to DynamicObjectCollection. A missing
        // or non-string value gives null.
        Object attachmentByteObj = personJsonInfo.get("attachmentCollection");
        if(attachmentByteObj == null){
            return null;
        }
        if(attachmentByteObj instanceof String){
            String attachmentByteStr  = (String) attachmentByteObj;
            // Base64.getDecoder throws IllegalArgumentException on text that is not valid Base64,
            // and the exception passes to the caller.
            byte[] decoded = Base64.getDecoder().decode(attachmentByteStr);
            DynamicObjectCollection objColl = new DynamicObjectCollection();
            objColl = (DynamicObjectCollection) OnHoldBillHelper.deserialize(decoded);
            return objColl;
        }
        return null;
    }

    private DynamicObjectCollection saveCalPersonOnHoldInfo(JSONObject personJsonInfo,
                                                            List<Long> onHoldToDeleteIdList,List<Long> onHoldToUpdateIdList,
                                                            Map<String, String> onHoldIdRefIdMap) {
        // Builds new bills from a person's calculation rows. Unchecked rows with a stored bill are
        // scheduled for deletion, rows above STATUS_RELEASE and flagged rows are skipped, rows
        // with a stored bill are queued for update, and only the remaining rows become new bills.
        DynamicObjectCollection onHoldColl = new DynamicObjectCollection();
        JSONArray calPersonListCacheArr = personJsonInfo.getJSONArray("caltableList");
        if(calPersonListCacheArr == null || calPersonListCacheArr.isEmpty()){
            return onHoldColl;
        }

        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_onholdbill");
        for (Object obj : calPersonListCacheArr) {
            if (obj instanceof JSONObject) {
                JSONObject caltableOnholdInfoMap = (JSONObject) obj;
                Boolean onholdStatus = (Boolean) caltableOnholdInfoMap.get("caltableonholdstatus");
                Boolean isPass = (Boolean) caltableOnholdInfoMap.get("caltableIsPass");
                String onHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");

                String caltableStatus = (String) caltableOnholdInfoMap.get("caltableStatus");
                // Every row needs a numeric status string, even an unchecked row.
                Integer caltableStatusInt = Integer.valueOf(caltableStatus);
                // The deletion check comes before the status filter, so an unchecked row with a
                // stored bill is deleted whatever its status is.
                if (!onholdStatus) {
                    if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                        onHoldToDeleteIdList.add(Long.valueOf(onHoldId));
                    }
                    continue;
                }
                if (caltableStatusInt > OnHoldStatusEnum.STATUS_RELEASE.getCode()) { continue; }
                // The reset lets updateCaltableOnHoldInfo, which runs next, see this row as
                // unflagged.
                if (isPass) {
                    caltableOnholdInfoMap.put("caltableIsPass", Boolean.FALSE);
                    continue;
                }

                // Example: a row with cached ID "7" that exists in the stored-ID map adds 7 to the
                // update list and builds no new bill.
                if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                    onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                    continue;
                }
                // Unlike salary-file bills, calculation bills also get modifier and modify time
                // when they are created.
                DynamicObject onholdBill = (DynamicObject) type.createInstance();
                onholdBill.set("createtime", new Date());
                onholdBill.set("creator", userId);
                onholdBill.set("modifier", userId);
                onholdBill.set("modifytime", new Date());
                onholdBill.set("billstatus", "C");
                onholdBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());

                for(Map.Entry<String, Object> salaryOnHoldEntry : caltableOnholdInfoMap.entrySet()){
                    String entryKey = salaryOnHoldEntry.getKey();
                    // Keys prefixed "caltable" are skipped here and mapped explicitly below, onto
                    // caltableid, calamount, calcurrency, cause and the date fields.
                    if(entryKey.startsWith("caltable") || SWCStringUtils.equals(entryKey,"operate")
                            || SWCStringUtils.equals(entryKey,"onholduniquecode")){
                        continue;
                    }
                    onholdBill.set(salaryOnHoldEntry.getKey(), salaryOnHoldEntry.getValue());
                }

                onholdBill.set("caltableid", caltableOnholdInfoMap.get("caltable"));
                onholdBill.set("calamount", caltableOnholdInfoMap.get("caltablecalamount"));
                onholdBill.set("calcurrency", caltableOnholdInfoMap.get("caltablecalcurrency"));
                // 设置消息发送状态为未发送
                onholdBill.set("msgstatus", "0");
                onholdBill.set("cause", caltableOnholdInfoMap.get("caltableonholdreason"));

                String startDate = (String) caltableOnholdInfoMap.get("caltableStartdate");
                String endDate = (String) caltableOnholdInfoMap.get("caltableEnddate");
                // The release date of calculation bills is the person-level releasedate. Empty
                // strings become null, and a parse failure leaves the later date fields unset.
                String releaseTime = (String) personJsonInfo.get("releasedate");
                try {
                    onholdBill.set("startdate", SWCStringUtils.isEmpty(startDate) ? null : SWCDateTimeUtils.parseDate(startDate));
                    onholdBill.set("enddate", SWCStringUtils.isEmpty(endDate) ? null : SWCDateTimeUtils.parseDate(endDate));
                    onholdBill.set("releasedate", SWCStringUtils.isEmpty(releaseTime) ? null : SWCDateTimeUtils.parseDate(releaseTime));
                } catch (Exception e) {
                    log.error("error occurred during changing time：{}", e.getMessage());
                }
                onholdBill.set("attachment", getAttachmentColl(personJsonInfo));
                onholdBill.set("remark", personJsonInfo.get("remark"));
                onHoldColl.add(onholdBill);
            }
        }
        return onHoldColl;
    }

    /**
     * 需要更新的核算任务停发单集合
     * @param personJsonInfo 人员信息集合
     * @param onHoldIdRefObjMap 停发单ID与DynamicObject的Map
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection updateCaltableOnHoldInfo(JSONObject personJsonInfo, Map<String, DynamicObject> onHoldIdRefObjMap) {
        // Applies cached edits to the stored calculation bills. A row is skipped when it is
        // unchecked, flagged, has no bill ID or has a status at or above STATUS_ONHOLD, or when
        // its bill was not among those loaded. Only cause, attachment, remark, msgstatus,
        // modifier, modify time and release date change; amounts and on-hold dates stay as stored.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();

        JSONArray caltableListAppcheArr = personJsonInfo.getJSONArray("caltableList");
        if(caltableListAppcheArr == null || caltableListAppcheArr.isEmpty()){
            return onHoldToUpdateObjColl;
        }
        Long userId = RequestContext.get().getCurrUserId();

        for (Object obj : caltableListAppcheArr) {
            if(obj instanceof JSONObject){
                JSONObject caltableOnholdInfoMap = (JSONObject) obj;
                Boolean onHoldStatus = (Boolean) caltableOnholdInfoMap.get("caltableonholdstatus");
                Boolean isPass = (Boolean) caltableOnholdInfoMap.get("caltableIsPass");
                String onHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
                String caltableStatus = (String) caltableOnholdInfoMap.get("caltableStatus");
                int caltableStatusInt = Integer.parseInt(caltableStatus);

                // A null flag or status value cannot be unboxed here, so these keys must be
                // present on every row.
                if (!onHoldStatus || isPass || onHoldId == null || caltableStatusInt >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                    continue;
                }

                // Only bills whose IDs survived validation in onHoldToUpdateIdList were loaded, so
                // rows rejected after being queued fall out here.
                DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
                if(onHoldObj == null){
                    continue;
                }
                onHoldObj.set("modifier", userId);
                onHoldObj.set("modifytime",new Date());
                onHoldObj.set("cause", caltableOnholdInfoMap.get("caltableonholdreason"));
                onHoldObj.set("attachment", getAttachmentColl(personJsonInfo));
                onHoldObj.set("remark", personJsonInfo.get("remark"));
                onHoldObj.set("msgstatus", "0");

                // The release date comes from the person entry. An empty value clears the stored
                // date.
                String releasetime = (String) personJsonInfo.get("releasedate");
                try {
                    onHoldObj.set("releasedate", SWCStringUtils.isEmpty(releasetime) ? null : SWCDateTimeUtils.parseDate(releasetime));
                } catch (ParseException e) {
                    log.error("error occurred during changing time：{}", e.getMessage());
                }
                onHoldToUpdateObjColl.add(onHoldObj);
            }
        }
        return onHoldToUpdateObjColl;
    }

    /**
     * 需要更新的薪资档案停发单集合
     * @param personJsonInfo 人员信息集合
     * @param onHoldIdRefObjMap 停发单ID与DynamicObject的Map
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection updateSalaryOnHoldInfo(JSONObject personJsonInfo, Map<String, DynamicObject> onHoldIdRefObjMap) {
        // Applies cached edits to the stored salary-file bills, with the same skip rules as the
        // calculation path except that there is no checked flag. Besides cause, attachment, remark
        // and audit fields, this path also updates start date, release date and isallowcal.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();

        JSONArray salaryListAppcheArr = personJsonInfo.getJSONArray("salaryfileList");
        if(salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()){
            return onHoldToUpdateObjColl;
        }
        Long userId = RequestContext.get().getCurrUserId();

        for (Object obj : salaryListAppcheArr) {
            if(obj instanceof JSONObject){
                JSONObject salaryOnholdInfoMap = (JSONObject) obj;
                Boolean isPass = (Boolean) salaryOnholdInfoMap.get("salaryIsPass");
                String onHoldId = (String) salaryOnholdInfoMap.get("salaryfileOnHoldId");
                String salaryfileStatus = (String) salaryOnholdInfoMap.get("salaryfileStatus");
                int salaryfileStatusInt = Integer.parseInt(salaryfileStatus);

                if (isPass || onHoldId == null || salaryfileStatusInt >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                    continue;
                }

                DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
                if (onHoldObj == null) {
                    continue;
                }
                // msgstatus is reset to "0" so that the next submit sends the message again.
                onHoldObj.set("cause", salaryOnholdInfoMap.get("salaryonholdreason"));
                onHoldObj.set("attachment", getAttachmentColl(personJsonInfo));
                onHoldObj.set("remark", personJsonInfo.get("remark"));
                onHoldObj.set("modifier", userId);
                onHoldObj.set("modifytime",new Date());
                onHoldObj.set("msgstatus", "0");

                String startDate = (String) salaryOnholdInfoMap.get("salaryonholdstartdate");
                String releasetime = (String) salaryOnholdInfoMap.get("salaryreleasedate");
                try {
                    // A null string sets the field to null; an unparsable one logs the error and
                    // leaves both dates as they were.
                    onHoldObj.set("startdate", startDate == null ? null : SWCDateTimeUtils.parseDate(startDate));
                    onHoldObj.set("releasedate", releasetime == null ? null : SWCDateTimeUtils.parseDate(releasetime));
                } catch (Exception e) {
                    log.error("error occurred during changing time：{}", e.getMessage());
                }

                // An empty cached isallowcal keeps the stored value instead of clearing it.
                String isAllowCal = (String) salaryOnholdInfoMap.get("salaryisallowcal");
                if(SWCStringUtils.isNotEmpty(isAllowCal)){
                    onHoldObj.set("isallowcal", isAllowCal);
                }
                onHoldToUpdateObjColl.add(onHoldObj);
            }
        }
        return onHoldToUpdateObjColl;
    }

    private void buildErrorMsg(List<Map<String, Object>> resultList, JSONObject dataObj, String errorCode, String errorMsg){

        // Builds one failure entry per rejected row: status "0", the code, the message, and the
        // row's salaryfile, caltask, operate and onholduniquecode values. The caller can match
        // each entry to its input item through these values.
        Map<String, Object> resltMap = new HashMap<>(6);
        resltMap.put("status","0");
        resltMap.put("errorcode",errorCode);
        resltMap.put("errormsg",errorMsg);
        resltMap.put("salaryfileid", dataObj.getLong("salaryfile"));
        resltMap.put("caltaskid", dataObj.getLong("caltask"));
        resltMap.put("operate", dataObj.getString("operate"));
        resltMap.put("onholduniquecode", dataObj.getString("onholduniquecode"));
        resultList.add(resltMap);
    }

    public void releaseOnHold(List<Map<String, Object>> onHoldDataList, List<Map<String, Object>> resultList){
        // Releases stored bills by salary file and calculation task. It maps each requested salary
        // file to its task IDs, queries every bill of those files, keeps the bills whose task is
        // requested and sets them to STATUS_RELEASE in a new transaction. Items without
        // salaryfileid are left out of the map.
        Map<Long,Set<Long>> relMap = new HashMap<>(onHoldDataList.size());
        for (Map<String, Object> onHoldData : onHoldDataList) {
            Long salaryFileId = MapUtils.getLong(onHoldData, "salaryfileid");
            if(salaryFileId == null) {
                continue;
            }
            // The set is created on demand and put back after each add, so a file with several
            // items collects all of their task IDs.
            Set<Long> calTaskIdSet = relMap.get(salaryFileId);
            if(calTaskIdSet == null) {
                calTaskIdSet = new HashSet<>(16);
            }
            // A missing caltaskid is stored as 0L. Such an item then matches bills whose
            // caltask.id reads as 0, which are the bills of the salary file itself.
            Long calTaskId = MapUtils.getLong(onHoldData, "caltaskid");
            if(calTaskId == null){
                calTaskId = 0L;
            }
            calTaskIdSet.add(calTaskId);
            relMap.put(salaryFileId, calTaskIdSet);
        }
        // Built from every item, including those without salaryfileid, and used as the in-filter
        // on salaryfile.id.
        Set<Long> salaryFileIdSet = onHoldDataList.stream().map(map -> MapUtils.getLong(map, "salaryfileid")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        String selectProperties = "id,status,salaryfile,caltableid,modifytime," +
                "modifier,startdate,enddate,caltask.id,caltask.calrulev.id," +
                "caltask.payrollgroupv.id,releasecalamount,calcurrency";
        // All bills of the files are returned whatever their current status. The pair filter below
        // is the only selection.
        DynamicObject[] queryOnHoldDatas = helper.query(selectProperties,new QFilter[]{qFilter});
        List<DynamicObject> needReleaseList = new ArrayList<>(queryOnHoldDatas.length);
        for (DynamicObject queryOnHoldObj : queryOnHoldDatas) {
            Long salaryFileId = queryOnHoldObj.getLong("salaryfile.id");

            Set<Long> calTaskIdSet = relMap.get(salaryFileId);
            if(calTaskIdSet == null || calTaskIdSet.size() == 0) {
                continue;
            }

            Long calTaskId = queryOnHoldObj.getLong("caltask.id");

            // Example: a request for file 10 with task 0 keeps the bills of file 10 whose task ID
            // is 0 and drops that file's bills for other tasks.
            if(!calTaskIdSet.contains(calTaskId)) {
                continue;
            }
            needReleaseList.add(queryOnHoldObj);
        }

        // Copies the matches into the array form that updateOnHoldStatus takes; an empty array is
        // passed when nothing matched.
        DynamicObject[] releaseDatas = new DynamicObject[needReleaseList.size()];
        for(int index = 0; index<needReleaseList.size(); index++){
            releaseDatas[index] = needReleaseList.get(index);
        }
        TXHandle txHandle = TX.requiresNew();
        boolean releaseFailed = false;
        try{
            OnHoldBillHelper.updateOnHoldStatus(releaseDatas, OnHoldStatusEnum.STATUS_RELEASE.getCode());
        }catch (Exception e){
            // On failure, one status "0" entry with FAILSTATUS_0 is added for each request item,
            // not for each bill, and the transaction is marked for rollback.
            for (Map<String, Object> onHoldDataMap : onHoldDataList) {
                Map<String,Object> resltMap = null;

                Long calTaskId = MapUtils.getLong(onHoldDataMap, "caltaskid");
                if(calTaskId == null){
                    resltMap = buildReleaseReturnMap("0", OnHoldFailStatusEnum.FAILSTATUS_0.getCode(), OnHoldFailStatusEnum.FAILSTATUS_0.getDesc(), MapUtils.getLong(onHoldDataMap, "salaryfileid"), null);
                }else {
                    resltMap = buildReleaseReturnMap("0", OnHoldFailStatusEnum.FAILSTATUS_0.getCode(), OnHoldFailStatusEnum.FAILSTATUS_0.getDesc(), MapUtils.getLong(onHoldDataMap, "salaryfileid"), calTaskId);
                }
                resultList.add(resltMap);
            }
            // The return in the catch block still runs the finally block. This flag keeps that
            // block from adding success entries as well.
            releaseFailed = true;
            txHandle.markRollback();
            return;
        }finally {
            // On success, one status "1" entry is added per request item, echoing salaryfileid and
            // caltaskid. Items that matched no bill are reported as successful too.
            for (Map<String, Object> onHoldDataMap : onHoldDataList) {
                if (releaseFailed) {
                    break;
                }
                Map<String,Object> resltMap = null;

                Long calTaskId = MapUtils.getLong(onHoldDataMap, "caltaskid");
                if(calTaskId == null){
                    resltMap = new HashMap<>(16);
                    resltMap.put("status","1");
                    resltMap.put("salaryfileid",MapUtils.getLong(onHoldDataMap, "salaryfileid"));
                    resltMap.put("caltaskid",null);
                }else {
                    resltMap = new HashMap<>(16);
                    resltMap.put("status","1");
                    resltMap.put("salaryfileid",MapUtils.getLong(onHoldDataMap, "salaryfileid"));
                    resltMap.put("caltaskid", calTaskId);
                }

                resultList.add(resltMap);
            }
            // Closing in the finally block commits the release, or rolls it back after
            // markRollback.
            txHandle.close();
        }
    }

    private Map<String, Object> buildReleaseReturnMap(String status, String errorCode, String errorMsg,
                                                      Long salaryFileId, Long calTaskId){
        // Assembles one release result entry with status, error code, message and the echoed
        // salary file and task IDs; caltaskid may be null.
        Map<String, Object> resltMap = new HashMap<>(16);
        resltMap.put("status",status);
        resltMap.put("errorcode",errorCode);
        resltMap.put("errormsg",errorMsg);
        resltMap.put("salaryfileid",salaryFileId);
        resltMap.put("caltaskid",calTaskId);
        return resltMap;
    }

}
