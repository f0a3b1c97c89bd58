/*
 * Generates business-data records for payroll calculation persons and deletes them again.
 * genBizData resolves the generation config from the task, splits the persons into batches of 500
 * and hands each batch, with codes fetched from a remote service, to asynGenBizData on a thread
 * pool. asynGenBizData reads each person's values from the calculation results, pushes them
 * through synBizData, rolls back every code of a person who had any failure, and records the rest
 * in hsas_personbizref with person status "2". delGenBizData calls the delete service, resets
 * fully deleted persons to status "1" and regenerates the deleted codes of partly failed persons.
 * Progress counters and failure messages live in an app cache per task and per current user, and
 * the update methods expect the cacheXxxProgress methods to have seeded the counters first.
 */
package kd.swc.hsas.business.genbizdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.bizdata.service.BizDataServiceHelper;
import kd.swc.hsas.common.enums.ItemTypeFieldsEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCUnifiedThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Holds no state of its own besides the logger; everything shared between batches goes through the
 * database and the app cache. The synchronized counters lock on this instance, so only calls made
 * through the same instance are serialized.
 */
public class GenBizDataService {

    private static final Log logger = LogFactory.getLog(GenBizDataService.class);

    /**
     * 生成业务数据
     *
     * @param taskId         任务id
     * @param personIdList   人员id列表
     * @param bsed           生效日期
     * @param isReGen         是否重新生成
     * @param reGenBizItemIds 重新生成的业务项目id
     * @return true=成功 false=失败
     */
    public boolean genBizData(Long taskId, List<Long> personIdList, Date bsed, Boolean isReGen, List<Long> reGenBizItemIds) {
        // The config is reached through task, then scene version, then genbizdata. A missing link
        // at any step returns false before any progress is cached or work is submitted.
        DynamicObject genBizDataConf = getGenBizDataConfByTask(taskId);
        if (genBizDataConf == null) {
            return false;
        }
        // Each entry maps a result item (itemid, of type itemtype) to a referenced business item.
        // Within one itemtype an itemid must appear only once, because the grouping collects with
        // toMap and no merge function, which throws IllegalStateException on a duplicate key.
        DynamicObjectCollection refItemEntry = genBizDataConf.getDynamicObjectCollection("entryentity");
        if (SWCListUtils.isEmpty(refItemEntry)) {
            return false;
        }
        // 引用业务项目的结果项目id
        Map<String, Map<Long, Long>> refItemMap = refItemEntry.stream().collect(
                Collectors.groupingBy(single -> single.getString("itemtype"), Collectors.toMap(v1 -> v1.getLong("itemid"), v2 -> v2.getLong("refbizitem.id"))));
        // Maps each referenced business item to its data type. When two entries share a business
        // item, the first one's type is kept.
        Map<Long, Long> refItemDataTypeMap = refItemEntry.stream().collect(Collectors.toMap(v1 -> v1.getLong("refbizitem.id"), v2 -> v2.getLong("datatype.id"), (v1, v2) -> v1));
        // For example, 1200 persons become batches of 500, 500 and 200, and each batch gets its
        // own code request and service call.
        List<List<Long>> personList = SWCListUtils.split(personIdList, 500);
        // During regeneration the counters are not reseeded, so an existing genbizdata_progress
        // map for this task and user keeps its totals.
        if(!isReGen){
            cacheGenBizDataProgress(taskId, personIdList.size());
        }
        // Task number, currency, currency precision and task id are read once, before the async
        // part, and shared by every batch.
        Map<String, Object> taskInfo = getTaskInfo(taskId);
        // The batches run one after another inside a single pool task, which also receives the
        // caller's RequestContext and OperationContext.
        SWCUnifiedThreadPoolFactory.SERVICE.execute(() -> {

            for (int i = 0; i < personList.size(); i++) {
                List<Long> personIds = personList.get(i);
                // Asks for enough codes for every person to use every configured entry, for
                // example 500 persons × 4 entries = 2000 codes. assembleSyncBizDataParams consumes
                // them in order, so a batch can never use more values than this.
                List<String> codeList = (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes", new Object[]{"hsas", personIds.size() * refItemEntry.size()});
                if (SWCListUtils.isEmpty(codeList)) {
                    // With no codes available, the whole batch is counted as failed and no failure
                    // message is written.
                    updateGenBizDataCache(taskId, 0, personIds.size());
                    continue;
                }
                asynGenBizData(bsed, refItemMap, refItemDataTypeMap, personIds, codeList, taskInfo,isReGen, reGenBizItemIds);
            }
        }, SWCUnifiedTaskTypeEnum.SWC_GENBIZDATATHREADPOOL.getKey(), RequestContext.get(), OperationContext.get());

        // The return value only reports that the config was found and the work was submitted.
        // Per-person outcomes are visible only through the progress and failure-message cache.
        return true;
    }

    /**
     * 删除人员对应的业务数据
     *
     * @param personIdList
     */
    public void delGenBizData(List<Long> personIdList, Long taskId) {
        // Collects one message per code the delete service rejected, in the form "fileNumber:【item
        // name】error description".
        List<String> errMsgList = Lists.newArrayListWithExpectedSize(10);
        // The status update and the reference deletes run in this new transaction. Any exception
        // is logged and rolls it back without being rethrown.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<Long, String> personFileNumberMap = queryPersonFileNumberMap(personIdList);

            // 查询人员引用的业务数据code
            Map<String, Pair<Long, Long>> dataCodeItemMap = queryPersonDataCodeItemMap(personIdList);
            // A person list with no reference rows at all is counted entirely as failed in the
            // delete progress.
            if (dataCodeItemMap.size() == 0) {
                updateDelBizDataCache(taskId, 0, personIdList.size());
                return;
            }
            // All codes of all listed persons go into one "LD" request.
            Map<String, Object> paramMap = assembleDelBizDataParams(dataCodeItemMap);

            // 删除业务数据
            BizDataServiceHelper helper = new BizDataServiceHelper();
            Map<String, Object> result = helper.delBizData(paramMap);

            // When the service returns nothing or no success flag, every person is counted as
            // failed and nothing local changes.
            if (result == null || !(boolean) result.get("success")) {
                updateDelBizDataCache(taskId, 0, personIdList.size());
                return;
            }

            Set<Long> refBizItemIdSet = dataCodeItemMap.values().stream().map(single -> single.getKey()).collect(Collectors.toSet());

            // Item names are looked up only to build readable failure messages.
            Map<Long, String> bizItemMap = assembleRefBizItemMap(refBizItemIdSet);

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.get("result");

            List<String> failDataCodeList = Lists.newArrayListWithExpectedSize(10);
            List<String> succDataCodeList = Lists.newArrayListWithExpectedSize(10);
            Map<Long, List<String>> succPersonDataCodeMap = new HashMap<>(16);
            // Here status "0" marks a failure and any other value a success; asynGenBizData tests
            // the opposite way, treating "1" as success.
            for (Map<String, Object> data : dataList) {
                String bizDataCode = (String) data.get("bizdatacode");
                String status = (String) data.get("status");
                // The pair holds the business item id as key and the person id as value, as built
                // by queryPersonDataCodeItemMap.
                Pair<Long, Long> itemPersonPair = dataCodeItemMap.get(bizDataCode);
                Long personId = itemPersonPair.getValue();
                if (SWCStringUtils.equals(status, "0")) {
                    String fileNumber = personFileNumberMap.get(personId);

                    errMsgList.add(fileNumber + ":【" + bizItemMap.get(itemPersonPair.getKey()) + "】" + BizDataFailStatusEnum.getDesc((String) data.get("errorcode")));
                    failDataCodeList.add(bizDataCode);
                } else {
                    succDataCodeList.add(bizDataCode);
                    List<String> dataCodes = succPersonDataCodeMap.computeIfAbsent(personId, v -> new ArrayList<>(10));
                    dataCodes.add(bizDataCode);
                }
            }

            if (!SWCListUtils.isEmpty(errMsgList)) {
                updateFailMsgToCache(errMsgList, taskId);
            }

            // A person goes into this set if at least one of their codes could not be deleted.
            Set<Long> failPersonIds = Sets.newHashSetWithExpectedSize(16);
            for (String failCode : failDataCodeList) {
                Pair<Long, Long> failPair = dataCodeItemMap.get(failCode);
                if (failPair == null) {
                    continue;
                }
                failPersonIds.add(failPair.getValue());
            }

            // For a partly failed person, the codes that were deleted must be regenerated so the
            // person keeps a complete set. For example, if person P has codes A and B, and A is
            // deleted while B fails, A is queued here for regeneration.
            List<String> needReGenDataCodes = new ArrayList<>(10);
            for (Long person : failPersonIds) {
                List<String> dataCodes = succPersonDataCodeMap.get(person);
                if (SWCListUtils.isEmpty(dataCodes)) {
                    continue;
                }
                needReGenDataCodes.addAll(dataCodes);
            }

            // Every listed person not in the fail set counts as succeeded, including persons who
            // had no reference rows.
            Set<Long> succPersonIds = personIdList.stream().filter(single -> !failPersonIds.contains(single)).collect(Collectors.toSet());
            updateDelBizDataCache(taskId, succPersonIds.size(), failPersonIds.size());

            // 重新生成业务数据
            reGenBizData(taskId, needReGenDataCodes);

            // 操作数据库
            // 删除对应的业务数据
            // 更新人员状态
            updatePersonStatusAndDelRefGenBizData(succPersonIds, succDataCodeList);

        } catch (Exception exception) {
            logger.error("delGenBizData error", exception);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 重新生成业务数据，如果重新生成失败则无回滚操作。
     * @param taskId
     * @param needReGenDataCodes
     */
    public void reGenBizData(Long taskId, List<String> needReGenDataCodes) {
        logger.info("reginbizdata datacode:{}", needReGenDataCodes);
        // 查询这些业务数据对应的人员、业务业务项目以及业务数据code
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personbizref");
        // The reference rows supply the person, item and effective date needed to rebuild each
        // deleted code.
        QFilter filter = new QFilter("bizdatacode", "in", needReGenDataCodes);
        DynamicObjectCollection personBizRefObjs = helper.queryOriginalCollection("bizdatacode,bizitem.id,person,bsed", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(personBizRefObjs)) {
            return;
        }

        List<Long> personIdList = new ArrayList<>(10);
        Map<Long, List<Long>> personBizItemIdMap = new HashMap<>(16);
        // The effective date of the last row read wins, so every regenerated person uses that
        // single date even if the rows differ.
        Date bsed = null;
        for (DynamicObject personBizRefObj : personBizRefObjs) {
            bsed = personBizRefObj.getDate("bsed");
            Long personId = personBizRefObj.getLong("person");
            // Distinct person ids are kept in first-seen order, and each person's business items
            // are gathered alongside them.
            if (!personIdList.contains(personId)) {
                personIdList.add(personId);
            }
            personBizItemIdMap.computeIfAbsent(personId, p -> new ArrayList<>(10)).add(personBizRefObj.getLong("bizitem.id"));
        }
        // 重新生成业务数据
        try {
            for (Long personId : personIdList) {
                // One genBizData call per person, with isReGen set: progress is not reseeded, and
                // only this person's listed items are sent. Each call requests codes for one
                // person × all entries and is queued on the pool separately.
                genBizData(taskId, Lists.newArrayList(personId), bsed, Boolean.TRUE, personBizItemIdMap.get(personId));
            }
        } catch (Exception exception) {
            // Only exceptions raised while submitting are caught here. Failures inside the async
            // generation surface through its own logging and cache updates.
            logger.error("reginbizdata error", exception);
        }

    }

    /**
     * Called after a successful delete: succeeded persons return to status "1". Generation sets
     * status "2".
     */
    public void updatePersonStatusAndDelRefGenBizData(Set<Long> succPersonIds, List<String> succDataCodeList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // 更新人员状态
        QFilter filter = new QFilter("id", "in", succPersonIds);
        DynamicObject[] persons = helper.query("id,bizdatagenstatus", new QFilter[]{filter});
        for (DynamicObject person : persons) {
            person.set("bizdatagenstatus", "1");
        }
        helper.update(persons);

        // 删除对应的业务数据
        helper = new SWCDataServiceHelper("hsas_personbizref");
        filter = new QFilter("person", "in", succPersonIds);
        // Deletes every reference of the fully succeeded persons.
        helper.deleteByFilter(new QFilter[]{filter});
        filter = new QFilter("bizdatacode", "in", succDataCodeList);
        // The second delete also covers codes that were deleted for persons who had another code
        // fail. Those persons are absent from succPersonIds, and their codes were handed to
        // reGenBizData before this point.
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 封装删除业务数据的入参
     *
     * @param dataCodeItemMap
     * @return
     */
    public Map<String, Object> assembleDelBizDataParams(Map<String, Pair<Long, Long>> dataCodeItemMap) {

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("operate", "LD");
        params.put("opsystem", "hsas");

        List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(dataCodeItemMap.size());
        for (Map.Entry<String, Pair<Long, Long>> entry : dataCodeItemMap.entrySet()) {
            String dataCode = entry.getKey();
            Pair<Long, Long> itemPerson = entry.getValue();
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
            dataMap.put("bizdatacode", dataCode);
            dataMap.put("bizitemid", itemPerson.getKey());
            dataList.add(dataMap);
        }
        params.put("data", dataList);
        return params;
    }

    /**
     * 查询人员引用的业务数据编码
     *
     * @param personIdList
     * @return
     */
    public Map<String, Pair<Long, Long>> queryPersonDataCodeItemMap(List<Long> personIdList) {
        Map<String, Pair<Long, Long>> dataMap = Maps.newHashMapWithExpectedSize(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personbizref");
        QFilter filter = new QFilter("person", "in", personIdList);
        DynamicObjectCollection dataObjs = helper.queryOriginalCollection("person,bizitem.id,bizdatacode", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dataObjs)) {
            return dataMap;
        }
        for (DynamicObject dataObj : dataObjs) {
            dataMap.put(dataObj.getString("bizdatacode"), new Pair<>(dataObj.getLong("bizitem.id"), dataObj.getLong("person")));
        }
        return dataMap;
    }

    /**
     * 查询人员对应的档案编号
     *
     * @param personIdList
     * @return
     */
    public Map<Long, String> queryPersonFileNumberMap(List<Long> personIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,filenumber", new QFilter[]{filter});

        return personObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), v2 -> v2.getString("filenumber")));
    }

    /**
     * Processes one batch synchronously on the pool thread: it loads persons and result values,
     * builds and sends the sync request, classifies the returned codes, rolls back partly failed
     * persons and saves the rest. Counters are added at the end even after an exception, using
     * whatever the success and fail sets held by then.
     */
    public void asynGenBizData(Date bsed, Map<String, Map<Long, Long>> refItemMap,
                               Map<Long, Long> refItemDataTypeMap, List<Long> personIds, List<String> codeList, Map<String, Object> taskInfo, Boolean isReGen, List<Long> reGenBizItemIds) {

        // 调同步接口
        BizDataServiceHelper helper = new BizDataServiceHelper();
        // 核算结果id与人员id的对应关系
        Map<Long, Long> personResultIdMap = Maps.newHashMapWithExpectedSize(personIds.size());
        // Also filled by queryPersonRefIdMap, and only for persons that have both an employee id
        // and a depemp id.
        Map<Long, String> personFileNumberMap = Maps.newHashMapWithExpectedSize(personIds.size());
        // 失败人员id
        Set<Long> failPersonIds = Sets.newHashSetWithExpectedSize(16);
        // 成功人员id
        Set<Long> successPersonIds = Sets.newHashSetWithExpectedSize(16);
        Long taskId = (Long)taskInfo.get("taskId");
        // The status update and the reference saves are rolled back on exception. The remote
        // generation and rollback calls are separate service requests.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Persons without an employee or depemp id are left out of all three maps, so no
            // result values are looked up for them.
            Map<Long, Pair<Long, Long>> personRefIdMap = queryPersonRefIdMap(personIds, personResultIdMap, personFileNumberMap);
            logger.info("personRefIdMap:{}", personRefIdMap.toString());
            // key 为人员id value 中的key为结果项目id value为对应的业务数据值

            Map<Long, Map<Long, Object>> personItemDataMap = queryPersonItemResultMap(refItemMap, personResultIdMap);
            logger.info("personItemDataMap:{}", personItemDataMap.toString());
            // 某个人员下的结果集合为空

            List<String> errMsgList = Lists.newArrayListWithExpectedSize(10);
            // With no values for anyone, every batch person is counted as failed inside
            // handleEmptyData. Messages are produced only for persons that have a file number.
            if(personItemDataMap.size() == 0){
                // 全部失败
                handleEmptyData(personIds, personFileNumberMap, taskId,errMsgList);
                if(!isReGen){
                    updateFailMsgToCache(errMsgList, taskId);
                }
                return;
            }
            // Removes persons whose value map is missing or empty and counts them as failed right
            // away.
            int failCnt = handlePartlyEmptyData(personFileNumberMap, personItemDataMap, errMsgList);
            if(!isReGen){
                updateGenBizDataCache(taskId, 0, failCnt);
            }
            // Stops when every remaining person was removed by the partial-empty check.
            if(personItemDataMap.size() == 0 && !SWCListUtils.isEmpty(errMsgList)){
                if (!isReGen) {
                    updateFailMsgToCache(errMsgList,taskId);
                }
                return;
            }

            // key datacode value为key refbizitemid和valuer为personid 用于存储提交的记录
            Map<String, Pair<Long, Long>> personItemDataCodeMap = Maps.newHashMapWithExpectedSize(personIds.size());
            // 存储人员引用的datacode
            Map<Long, List<String>> personDataCodeMap = Maps.newHashMapWithExpectedSize(personIds.size());
            // Flattens all item types into one map from result item id to referenced business item
            // id. If the same id appears under two types, the type iterated last wins.
            Map<Long, Long> itemIdRefMap = Maps.newHashMapWithExpectedSize(16);
            refItemMap.values().forEach(single->{itemIdRefMap.putAll(single);});
            // 调用同步接口
            Map<String, Object> params = assembleSyncBizDataParams(codeList, personRefIdMap, personItemDataMap, bsed, taskInfo, refItemDataTypeMap, personItemDataCodeMap, personDataCodeMap, itemIdRefMap, isReGen, reGenBizItemIds);
            logger.info("asynGenBizData_params:{}", params.toString());
            Map<String, Object> result = helper.synBizData(params);
            logger.info("asynGenBizData_result:{}", result);
            if (result == null || !(boolean) result.get("success")) {
                // A failed service call counts the whole batch as failed and adds a generic
                // message.
                updateGenBizDataCache(taskId, 0, personIds.size());
                errMsgList.add(ResManager.loadKDString("生成业务数据接口调用失败。","GenBizDataService_1","swc-hsas-business"));
                updateFailMsgToCache(errMsgList, taskId);
                return;
            }

            Set<Long> refBizItemIdSet = personItemDataCodeMap.values().stream().map(single -> single.getKey()).collect(Collectors.toSet());

            Map<Long, String> bizItemMap = assembleRefBizItemMap(refBizItemIdSet);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.get("result");
            List<String> successDataCodeList = Lists.newArrayListWithExpectedSize(10);
            List<String> failDataCodeList = Lists.newArrayListWithExpectedSize(10);
            // Status "1" is the only status treated as success. Each failed code gets a message
            // with the person's file number and the item name.
            for (Map<String, Object> data : dataList) {
                String bizDataCode = (String) data.get("bizdatacode");
                String status = (String) data.get("status");
                if (SWCStringUtils.equals(status, "1")) {
                    successDataCodeList.add(bizDataCode);
                } else {
                    failDataCodeList.add(bizDataCode);
                    Pair<Long, Long> itemPersonPair = personItemDataCodeMap.get(bizDataCode);
                    String fileNumber = personFileNumberMap.get(itemPersonPair.getValue());
                    errMsgList.add(fileNumber + "：【" + bizItemMap.get(itemPersonPair.getKey()) + "】" + BizDataFailStatusEnum.getDesc((String) data.get("errorcode")));
                }
            }
            // 成功项目对应的人员id
            // 需要回退对应的数据
            Map<String, Pair<Long, Long>> needRollback = Maps.newHashMapWithExpectedSize(16);
            logger.info("failDataCodeList:{}", failDataCodeList);
            // Any failed code takes down all of its person's codes. For example, if person P sent
            // c1, which succeeded, and c2, which failed, both c1 and c2 go into needRollback, and
            // P counts only as failed.
            for (String failCode : failDataCodeList) {
                Pair<Long, Long> failPair = personItemDataCodeMap.get(failCode);
                if (failPair == null) {
                    continue;
                }
                Long failPersonId = failPair.getValue();
                failPersonIds.add(failPersonId);

                List<String> needRollbackDataCodeList = personDataCodeMap.get(failPersonId);
                for (String dataCode : needRollbackDataCodeList) {
                    needRollback.put(dataCode, personItemDataCodeMap.get(dataCode));
                }
            }

            // A code that succeeded still does not make its person a success if another code of
            // that person failed.
            for (String succCode : successDataCodeList) {
                Pair<Long, Long> succPair = personItemDataCodeMap.get(succCode);
                if (succPair == null) {
                    continue;
                }
                if (failPersonIds.contains(succPair.getValue())) {
                    continue;
                }
                successPersonIds.add(succPair.getValue());
            }

            if (needRollback.size() > 0) {
                // Rolled-back codes are deleted through the same "LD" request used for deletion;
                // the result of the call is not examined here.
                rollbackGenBizData(needRollback);
            }

            // 保存成功的生成的业务数据以及更新人员状态
            if (!SWCListUtils.isEmpty(successDataCodeList)&&successPersonIds.size()>0) {
                savePersonGenBizData(bsed, successDataCodeList, personItemDataCodeMap, successPersonIds);
            }

            // Also caches the messages added earlier by handlePartlyEmptyData.
            if(!SWCListUtils.isEmpty(errMsgList)){
                updateFailMsgToCache(errMsgList, taskId);
            }

        } catch (Exception exception) {
            logger.error("asynGenBizData error", exception);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        logger.info("failPersonIds:{}", failPersonIds);
        // Runs after the transaction closes, also after an exception. Persons already counted by
        // the partial-empty check were added to the counters earlier.
        updateGenBizDataCache(taskId, successPersonIds.size(), failPersonIds.size());
    }

    /**
     * Maps business item id to name from hsbs_bizitem, returning an empty map when nothing
     * matches.
     */
    public Map<Long, String> assembleRefBizItemMap(Set<Long> refBizItemIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", refBizItemIdSet);
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("id,name,number", new QFilter[]{filter});
        if(SWCListUtils.isEmpty(itemObjs)){
            return new HashMap<>(0);
        }
        return itemObjs.stream().collect(Collectors.toMap(v1->v1.getLong("id"),v2->v2.getString("name")));
    }

    /**
     * 删除失败人员已生成的业务数据
     * @param needRollback
     */
    public void rollbackGenBizData(Map<String, Pair<Long, Long>> needRollback) {
        Map<String, Object> paramMap = assembleDelBizDataParams(needRollback);
        // 删除业务数据
        BizDataServiceHelper helper = new BizDataServiceHelper();
        helper.delBizData(paramMap);
    }

    /**
     * Messages are stored in a cache region per task under a key for the current user. New
     * messages are appended to an existing list by reading it, adding to it and writing it back.
     */
    public void updateFailMsgToCache(List<String> errMsgList, Long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, "genbizdata_failmsg_%s", userId);
        List<String> existErrMsgList = appCache.get(curCacheKey, List.class);
        if (SWCListUtils.isEmpty(existErrMsgList)) {
            appCache.put(curCacheKey, errMsgList);
        } else {
            existErrMsgList.addAll(errMsgList);
            appCache.put(curCacheKey, existErrMsgList);
        }
    }

    /**
     * Returns whatever the current user's message list holds for the task, which may be null when
     * nothing has been stored.
     */
    public List<String> getCacheFailMsg(Long taskId){
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, "genbizdata_failmsg_%s", userId);
        return appCache.get(curCacheKey, List.class);
    }

    public void removeCacheFailMsg(Long taskId){
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, "genbizdata_failmsg_%s", userId);
        appCache.remove(curCacheKey);
    }

    /**
     * Clears the current user's generation progress, deletion progress and failure messages for
     * the task.
     */
    public void removeCacheProgress(Long taskId){
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String cacheKey1 = String.format(Locale.ROOT, "genbizdata_progress_%s", userId);
        String cacheKey2 = String.format(Locale.ROOT, "delbizdata_progress_%s", userId);
        String cacheKey3 = String.format(Locale.ROOT, "genbizdata_failmsg_%s", userId);
        appCache.remove(cacheKey1);
        appCache.remove(cacheKey2);
        appCache.remove(cacheKey3);
    }

    /**
     * Clears only the deletion progress, leaving generation progress and messages in place.
     */
    public void removeCacheDelGenBizDataProgress(Long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, "delbizdata_progress_%s", userId);
        appCache.remove(curCacheKey);
    }

    /**
     * Sets the persons' status to "2" before saving one reference row per kept code.
     */
    public void savePersonGenBizData(Date bsed, List<String> successDataCodeList, Map<String, Pair<Long, Long>> personItemDataCodeMap, Set<Long> successPersonIds) {
        // 更新人员的状态
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", successPersonIds);
        DynamicObject[] persons = helper.query("id,bizdatagenstatus", new QFilter[]{filter});
        for (DynamicObject person : persons) {
            person.set("bizdatagenstatus", "2");
        }
        helper.update(persons);
        helper = new SWCDataServiceHelper("hsas_personbizref");
        List<DynamicObject> personBizRefObjs = assemblePersonBizRefObjs(bsed, successDataCodeList, personItemDataCodeMap, helper, successPersonIds);
        helper.save(personBizRefObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Keeps an entry only if its code succeeded and its person is in the success set. All rows
     * share one timestamp and the current user as creator and modifier.
     */
    public List<DynamicObject> assemblePersonBizRefObjs(Date bsed, List<String> successDataCodeList, Map<String, Pair<Long, Long>> personItemDataCodeMap, SWCDataServiceHelper helper, Set<Long> successPersonIds) {
        List<DynamicObject> dataList = Lists.newArrayListWithCapacity(personItemDataCodeMap.size());
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (Map.Entry<String, Pair<Long, Long>> entry : personItemDataCodeMap.entrySet()) {
            String dataCode = entry.getKey();
            if (!successDataCodeList.contains(dataCode)) {
                continue;
            }
            Pair<Long, Long> itemPerson = entry.getValue();
            Long personId = itemPerson.getValue();
            if (!successPersonIds.contains(personId)) {
                continue;
            }

            DynamicObject obj = helper.generateEmptyDynamicObject();
            obj.set("person", personId);
            obj.set("bizitem", itemPerson.getKey());
            obj.set("bizdatacode", dataCode);
            obj.set("bsed", bsed);
            obj.set("createtime", now);
            obj.set("modifytime", now);
            obj.set("creator", currUserId);
            obj.set("modifier", currUserId);
            dataList.add(obj);
        }
        return dataList;
    }

    /**
     * Walks every person with a file number, which means every person that has employee and depemp
     * ids. A person whose value map is missing or empty gets a message, is removed from
     * personItemDataMap and adds one to the returned count. This matters because
     * handleSingleResult creates a person's map even when no value is added. For example, three
     * persons where one has an empty map returns 1 and leaves two entries.
     */
    public int handlePartlyEmptyData(Map<Long, String> personFileNumberMap, Map<Long, Map<Long, Object>> personItemDataMap, List<String> errMsgList) {

        int failCnt = 0;
        Map<Long, Object> dataMap = null;
        for (Map.Entry<Long, String> entry : personFileNumberMap.entrySet()) {
            dataMap = personItemDataMap.get(entry.getKey());
            if(dataMap == null || dataMap.size() <= 0){
                errMsgList.add(ResManager.loadKDString("{0}：薪资核算结果中缺少生成业务数据所需要的结果项目。", "GenBizDataService_0", "swc-hsas-business", entry.getValue()));
                failCnt++;
                personItemDataMap.remove(entry.getKey());
            }
        }
        return failCnt;
    }

    /**
     * Counts every batch person as failed, but writes messages only for persons whose file number
     * is known.
     */
    public void handleEmptyData(List<Long> personIds, Map<Long, String> personFileNumberMap, Long taskId, List<String> errMsgList) {

        for (Long personId : personIds) {
            String fileNumber = personFileNumberMap.get(personId);
            if(SWCStringUtils.isEmpty(fileNumber)){
                continue;
            }
            errMsgList.add(ResManager.loadKDString("{0}：薪资核算结果中缺少生成业务数据所需要的结果项目。", "GenBizDataService_0", "swc-hsas-business", fileNumber));
        }
        updateGenBizDataCache(taskId, 0, personIds.size());
    }

    /**
     * Builds an operate "1" request with one data entry per person and item value, taking codes
     * from codeList in order across all persons. For example, if the first person has two values
     * they use codes 0 and 1, and the next person starts at code 2. Every code used is recorded in
     * personItemDataCodeMap and personDataCodeMap.
     */
    public Map<String, Object> assembleSyncBizDataParams(List<String> codeList, Map<Long, Pair<Long, Long>> personRefIdMap, Map<Long, Map<Long, Object>> personItemDataMap, Date bsed, Map<String, Object> taskInfo, Map<Long, Long> refItemDataTypeMap, Map<String, Pair<Long, Long>> personItemDataCodeMap, Map<Long, List<String>> personDataCodeMap, Map<Long, Long> itemIdRefMap, Boolean isReGen, List<Long> reGenBizItemIds) {

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("operate", "1");
        params.put("opsystem", "hsas");

        List<Map<String, Object>> dataList = new ArrayList<>();
        int codeIndex = 0;
        for (Map.Entry<Long, Map<Long, Object>> personItemData : personItemDataMap.entrySet()) {
            Long personId = personItemData.getKey();
            Pair<Long, Long> personIdPair = personRefIdMap.get(personId);
            Map<Long, Object> itemData = personItemData.getValue();
            // Created even if every item of the person is skipped, so the rollback loop always
            // finds a list for any person who sent a code.
            List<String> dataCodeList = personDataCodeMap.computeIfAbsent(personId, p -> new ArrayList<>(10));

            for (Map.Entry<Long, Object> data : itemData.entrySet()) {
                Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(10);
                //itemId为结果集合字段，查出的值refItemId为业务项目
                Long itemId = data.getKey();
                Long refItemId = itemIdRefMap.get(itemId);
                // The regeneration filter checks only the item id, not the person. Regeneration
                // is requested one person at a time, so the listed items are that person's own.
                if(isReGen && !reGenBizItemIds.contains(refItemId)){
                    continue;
                }
                Object value = data.getValue();
                // Codes are taken only for entries actually sent, so skipped items do not use up
                // codes.
                String dataCode = codeList.get(codeIndex++);
                dataMap.put("bizdatacode", dataCode);
                dataMap.put("bizitemid", refItemId);
                dataMap.put("datasources", "2");
                dataMap.put("batchcode", taskInfo.get("number"));
                dataMap.put("srcsystem", "hsas");

                Long dataType = refItemDataTypeMap.get(refItemId);
                // For type 1020 the value is converted through its string form and rescaled to the
                // task currency's precision with half-up rounding. For example, precision 2 turns
                // 12.345 into 12.35.
                if (dataType != null && dataType == 1020) {
                    dataMap.put("currencyid", taskInfo.get("currency"));
                    value = new BigDecimal(value + "").setScale((int) taskInfo.get("precision"), BigDecimal.ROUND_HALF_UP);
                }
                if (dataType != null && dataType == 1050) {
                    // For type 1050 the date is sent as a yyyy-MM-dd string. Any other type, or an
                    // unknown type, passes the value unchanged.
                    value = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
                }
                dataMap.put("value", value);
                // The employee id and depemp id come from the person's salary file version, as
                // loaded by queryPersonRefIdMap.
                dataMap.put("employeeid", personIdPair.getKey());
                dataMap.put("depempid", personIdPair.getValue());
                dataMap.put("bsed", bsed);

                personItemDataCodeMap.put(dataCode, new Pair<>(refItemId, personId));
                dataList.add(dataMap);
                dataCodeList.add(dataCode);
            }
        }
        params.put("data", dataList);
        return params;
    }

    /**
     * Returns person id to (employee id, depemp id) pairs. As side effects it fills
     * personResultIdMap (calresultid to person) and personFileNumberMap, only for persons that
     * have both ids.
     */
    public Map<Long, Pair<Long, Long>> queryPersonRefIdMap(List<Long> personIds, Map<Long, Long> personResultIdMap, Map<Long, String> personFileNumberMap) {
        Map<Long, Pair<Long, Long>> dataMap = Maps.newHashMapWithExpectedSize(personIds.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIds);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,filenumber,calresultid,salaryfilev.employee.id,salaryfilev.depemp.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return dataMap;
        }
        personObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), v2 -> new Pair<>(v2.getLong("salaryfilev.employee.id"), v2.getLong("salaryfilev.depemp.id"))));
        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            Long employeeId = personObj.getLong("salaryfilev.employee.id");
            Long depempId = personObj.getLong("salaryfilev.depemp.id");
            if(employeeId == null || depempId == null){
                continue;
            }
            dataMap.put(personId, new Pair<>(employeeId, depempId));
            personResultIdMap.put(personObj.getLong("calresultid"), personId);
            personFileNumberMap.put(personId, personObj.getString("filenumber"));
        }
        return dataMap;
    }

    /**
     * 获取人员对应的结果项目值
     *
     * @param refItemMap
     * @param personResultIdMap
     * @return
     */
    public Map<Long, Map<Long, Object>> queryPersonItemResultMap(Map<String, Map<Long, Long>> refItemMap, Map<Long, Long> personResultIdMap) {
        Map<Long, Map<Long, Object>> resultMap = Maps.newHashMapWithExpectedSize(personResultIdMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", personResultIdMap.keySet());

        StringBuilder fieldSb = new StringBuilder("id");
        List<QFilter> typeFilters = new ArrayList<>(refItemMap.size());
        for (String itemType : refItemMap.keySet()) {
            String selectFieldsByCode = ItemTypeFieldsEnum.getSelectFieldsByCode(itemType);
            if (SWCStringUtils.isNotEmpty(selectFieldsByCode)) {
                fieldSb.append(selectFieldsByCode);
                QFilter typeFilter = getProrationQFilterByItemType(itemType);
                typeFilters.add(typeFilter);
            }
        }

        if (!SWCListUtils.isEmpty(typeFilters)) {
            QFilter firstFilter = typeFilters.get(0);
            for (int i = 1; i < typeFilters.size(); i++) {
                firstFilter.or(typeFilters.get(i));
            }
            filter.and(firstFilter);
        }

        DynamicObjectCollection itemResultList = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter});
        if (SWCListUtils.isEmpty(itemResultList)) {
            return resultMap;
        }

        // Every returned row is offered to every configured type, and each type handler reads only
        // its own entry's fields.
        for (Map.Entry<String, Map<Long, Long>> refItemEntry : refItemMap.entrySet()) {
            String itemType = refItemEntry.getKey();
            Map<Long, Long> itemIdMap = refItemEntry.getValue();

            for (DynamicObject result : itemResultList) {
                handleSingleResult(resultMap, personResultIdMap, itemType, itemIdMap, result);
            }
        }
        return resultMap;
    }

    /**
     * Picks, for each item type, the entry row whose proration index is 0. Any other type gets a
     * null filter.
     */
    public QFilter getProrationQFilterByItemType(String itemType) {
        ItemTypeFieldsEnum itemTypeEnum = ItemTypeFieldsEnum.getByCode(itemType);
        QFilter filter = null;
        switch (itemTypeEnum) {
            case SALARYITEM:
                filter = new QFilter("hsas_caltableentry.slprorationindex", "=", 0);
                break;
            case SPITEM:
                filter = new QFilter("hsas_calspentry.spprorationindex", "=", 0);
                break;
            case BSITEM:
                filter = new QFilter("hsas_calbsentry.bsprorationindex", "=", 0);
                break;
            case FTITEM:
                filter = new QFilter("hsas_calbcentry.ftprorationindex", "=", 0);
                break;
            default:
                break;
        }

        return filter;
    }

    /**
     * The row's calculation-table id is mapped back to a person, and rows that belong to no batch
     * person are ignored. The person's map is created before any value is known, so it can stay
     * empty.
     */
    public void handleSingleResult(Map<Long, Map<Long, Object>> resultMap, Map<Long, Long> personResultIdMap, String itemType, Map<Long, Long> itemIdMap, DynamicObject result) {
        Long calTableId = result.getLong("id");
        Long personId = personResultIdMap.get(calTableId);
        if (personId == null) {
            return;
        }
        Map<Long, Object> itemDataMap = resultMap.computeIfAbsent(personId, itemData -> new HashMap<>(16));
        ItemTypeFieldsEnum itemTypeEnum = ItemTypeFieldsEnum.getByCode(itemType);
        switch (itemTypeEnum) {
            case SALARYITEM:
                handleSingleSlResult(itemIdMap, result, itemDataMap);
                break;
            case SPITEM:
                handleSingleSpResult(itemIdMap, result, itemDataMap);
                break;
            case BSITEM:
                handleSingleBsResult(itemIdMap, result, itemDataMap);
                break;
            case FTITEM:
                handleSingleFtResult(itemIdMap, result, itemDataMap);
                break;
            default:
                break;
        }
    }

    /**
     * Only result items that appear in the config are kept, and null values are dropped. Values
     * are keyed by the result item id, which asynGenBizData later maps to the business item.
     */
    public void handleSingleSlResult(Map<Long, Long> itemIdMap, DynamicObject result, Map<Long, Object> itemDataMap) {
        Long itemId = result.getLong("hsas_caltableentry.salaryitem.id");
        Long refBsItemId = itemIdMap.get(itemId);
        if (refBsItemId == null) {
            return;
        }
        Object value = getSingleSlTypeValue(result);
        if (value != null) {
            itemDataMap.put(itemId, value);
        }
    }

    public void handleSingleSpResult(Map<Long, Long> itemIdMap, DynamicObject result, Map<Long, Object> itemDataMap) {
        Long itemId = result.getLong("hsas_calspentry.supportitem.id");
        Long refItemId = itemIdMap.get(itemId);
        if (refItemId == null) {
            return;
        }
        Object value = getSingleSpTypeValue(result);
        if (value != null) {
            itemDataMap.put(itemId, value);
        }
    }

    public void handleSingleFtResult(Map<Long, Long> itemIdMap, DynamicObject result, Map<Long, Object> itemDataMap) {
        Long itemId = result.getLong("hsas_calbcentry.fetchitem.id");
        Long refItemId = itemIdMap.get(itemId);
        if (refItemId == null) {
            return;
        }
        Object value = getSingleFtTypeValue(result);
        if (value != null) {
            itemDataMap.put(itemId, value);
        }
    }

    public void handleSingleBsResult(Map<Long, Long> itemIdMap, DynamicObject result, Map<Long, Object> itemDataMap) {
        Long itemId = result.getLong("hsas_calbsentry.bizitem.id");
        Long refItemId = itemIdMap.get(itemId);
        if (refItemId == null) {
            return;
        }
        Object value = getSingleBsTypeValue(result);
        if (value != null) {
            itemDataMap.put(itemId, value);
        }
    }

    /**
     * Type 1010 is scaled to the item's precision scale with the item's rounding mode, or half-up
     * when no rounding is set. Type 1020 returns calamountvalue unscaled, because
     * assembleSyncBizDataParams rescales it. 1030 returns text, 1050 a date, and any other type
     * null, which drops the item. The data type id is unboxed by the comparisons, so every row
     * must carry one.
     */
    public Object getSingleSlTypeValue(DynamicObject result) {

        Long dataTypeId = result.getLong("hsas_caltableentry.salaryitem.datatype.id");
        Integer scale = result.getInt("hsas_caltableentry.salaryitem.dataprecision.scale");
        Long dataRoundId = result.getLong("hsas_caltableentry.salaryitem.dataround.id");

        RoundingMode roundingMode;
        if (dataRoundId != null && dataRoundId > 0L) {
            roundingMode = ItemDataUtils.getRoundingMode(dataRoundId);
        } else {
            roundingMode = RoundingMode.HALF_UP;
        }

        if (dataTypeId == 1010L) {
            return result.getBigDecimal("hsas_caltableentry.numvalue").setScale(scale, roundingMode);
        } else if (dataTypeId == 1020L) {
            return result.getBigDecimal("hsas_caltableentry.calamountvalue");
        } else if (dataTypeId == 1030L) {
            return result.getString("hsas_caltableentry.textvalue");
        } else if (dataTypeId == 1050L) {
            return result.getDate("hsas_caltableentry.datevalue");
        }

        return null;

    }

    /**
     * Same scheme as the salary item, except the scale comes from ItemDataUtils via the precision
     * id and defaults to 0. Type 1020 returns spnumvalue as a string, which the BigDecimal
     * conversion in assembleSyncBizDataParams accepts.
     */
    public Object getSingleSpTypeValue(DynamicObject result) {

        Long dataTypeId = result.getLong("hsas_calspentry.supportitem.datatype.id");
        Long precisionId = result.getLong("hsas_calspentry.supportitem.dataprecision.id");
        Long dataRoundId = result.getLong("hsas_calspentry.supportitem.dataround.id");
        Integer scale = 0;
        if (precisionId != null && precisionId > 0L) {
            scale = ItemDataUtils.getScal(precisionId);
        }

        RoundingMode roundingMode;
        if (dataRoundId != null && dataRoundId > 0L) {
            roundingMode = ItemDataUtils.getRoundingMode(dataRoundId);
        } else {
            roundingMode = RoundingMode.HALF_UP;
        }

        if (dataTypeId == 1010L) {
            return result.getBigDecimal("hsas_calspentry.spnumvalue").setScale(scale, roundingMode);
        } else if (dataTypeId == 1020L) {
            return result.getString("hsas_calspentry.spnumvalue");
        } else if (dataTypeId == 1030L) {
            return result.getString("hsas_calspentry.sptextvalue");
        } else if (dataTypeId == 1050L) {
            return result.getDate("hsas_calspentry.spdatevalue");
        }

        return null;

    }

    /**
     * Same scheme for fetch items, reading the bc fields. The scale defaults to 0 and rounding
     * defaults to half-up.
     */
    public Object getSingleFtTypeValue(DynamicObject result) {

        Long dataTypeId = result.getLong("hsas_calbcentry.fetchitem.datatype.id");
        Long precisionId = result.getLong("hsas_calbcentry.fetchitem.dataprecision.id");
        Long dataRoundId = result.getLong("hsas_calbcentry.fetchitem.dataround.id");
        Integer scale = 0;
        if (precisionId != null && precisionId > 0L) {
            scale = ItemDataUtils.getScal(precisionId);
        }

        RoundingMode roundingMode;
        if (dataRoundId != null && dataRoundId > 0L) {
            roundingMode = ItemDataUtils.getRoundingMode(dataRoundId);
        } else {
            roundingMode = RoundingMode.HALF_UP;
        }

        if (dataTypeId == 1010L) {
            return result.getBigDecimal("hsas_calbcentry.bcnumvalue").setScale(scale, roundingMode);
        } else if (dataTypeId == 1020L) {
            return result.getString("hsas_calbcentry.bcnumvalue");
        } else if (dataTypeId == 1030L) {
            return result.getString("hsas_calbcentry.bctextvalue");
        } else if (dataTypeId == 1050L) {
            return result.getDate("hsas_calbcentry.bcdatevalue");
        }

        return null;

    }

    /**
     * Business items take their scale from scalelimit, defaulting to 0, and always round half-up.
     */
    public Object getSingleBsTypeValue(DynamicObject result) {

        Long dataTypeId = result.getLong("hsas_calbsentry.bizitem.datatype.id");
        Integer scale = result.getInt("hsas_calbsentry.bizitem.scalelimit");
        if (scale == null) {
            scale = 0;
        }

        if (dataTypeId == 1010L) {
            return result.getBigDecimal("hsas_calbsentry.bsnumvalue").setScale(scale, RoundingMode.HALF_UP);
        } else if (dataTypeId == 1020L) {
            return result.getString("hsas_calbsentry.bscalamountvalue");
        } else if (dataTypeId == 1030L) {
            return result.getString("hsas_calbsentry.bstextvalue");
        } else if (dataTypeId == 1050L) {
            return result.getDate("hsas_calbsentry.bsdatevalue");
        }

        return null;

    }

    /**
     * Adds to the counters seeded by cacheGenBizDataProgress, then reports success/total,
     * truncated to two decimals, times 100. For example, 333 of 1000 gives 0.33, which becomes 33.
     * Failures never raise the percentage, so it reaches 100, and the task is released, only when
     * every person has succeeded.
     */
    public synchronized void updateGenBizDataCache(Long taskId, int success, int fail) {
        logger.info("updateGenBizDataCache,success:{},fail:{}", success, fail);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();

        String curCacheKey = String.format(Locale.ROOT, "genbizdata_progress_%s", userId);
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);

        Integer existSuccess = progressMap.get("success") == null ? 0 : progressMap.get("success");
        Integer existFail = progressMap.get("fail") == null ? 0 : progressMap.get("fail");
        int newSuccess = existSuccess + success;
        int newFail = existFail + fail;
        progressMap.put("success", newSuccess);
        progressMap.put("fail", newFail);
        appCache.put(curCacheKey, progressMap);

        Integer totalCnt = progressMap.get("total");
        int percentage = new BigDecimal(newSuccess).divide(new BigDecimal(String.valueOf(totalCnt)),2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        updateGenBizDataProcess(percentage, taskId);
    }

    /**
     * Adds to the deletion counters seeded by cacheDelBizDataProgress. No percentage is reported
     * here.
     */
    public synchronized void updateDelBizDataCache(Long taskId, int success, int fail) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();

        String curCacheKey = String.format(Locale.ROOT, "delbizdata_progress_%s", userId);
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);

        Integer existSuccess = progressMap.get("success") == null ? 0 : progressMap.get("success");
        Integer existFail = progressMap.get("fail") == null ? 0 : progressMap.get("fail");
        progressMap.put("success", existSuccess + success);
        progressMap.put("fail", existFail + fail);
        appCache.put(curCacheKey, progressMap);
    }

    public Map<String, Integer> getDelBizDataProgressCache(Long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();

        String curCacheKey = String.format(Locale.ROOT, "delbizdata_progress_%s", userId);
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        return progressMap;
    }

    public Map<String, Integer> getGenBizDataProgressCache(Long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();

        String curCacheKey = String.format(Locale.ROOT, "genbizdata_progress_%s", userId);
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        return progressMap;
    }

    /**
     * Unlike generation, the failure count can be preset, for example with persons rejected before
     * deletion starts.
     */
    public void cacheDelBizDataProgress(Long taskId, int total, int fail) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();

        String curCacheKey = String.format(Locale.ROOT, "delbizdata_progress_%s", userId);
        Map<String, Integer> progressMap = Maps.newHashMapWithExpectedSize(3);
        progressMap.put("total",total);
        progressMap.put("success", 0);
        progressMap.put("fail", fail);
        appCache.put(curCacheKey, progressMap);
    }

    /**
     * Resets the current user's generation counters for the task. It must run before any
     * updateGenBizDataCache call, which reads this map.
     */
    public void cacheGenBizDataProgress(Long taskId, int total) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();

        String curCacheKey = String.format(Locale.ROOT, "genbizdata_progress_%s", userId);
        Map<String, Integer> progressMap = Maps.newHashMapWithExpectedSize(3);
        progressMap.put("total", total);
        progressMap.put("success", 0);
        progressMap.put("fail", 0);
        appCache.put(curCacheKey, progressMap);
    }

    /**
     * Collects the ids of enabled configs from the three config entities, then returns the
     * fetchitem unique codes of config items linked to any of them. The enable condition is
     * extended and reused, so the config items must be enabled too. Duplicates are not removed.
     */
    public List<String> selectRelatedFetchItem() {
        // 筛选出所有已启用的取数配置
        List<Long> fetchConfigIdList = new ArrayList<>(10);
        List<Long> retFetchConfigIdList = new ArrayList<>(10);
        List<Long> custFetchConfigIdList = new ArrayList<>(10);
        QFilter filter = new QFilter("enable", "=", "1");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
        // 薪酬结果取数配置
        DynamicObjectCollection retFetchConfigObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
        retFetchConfigObjs.stream().forEach(obj -> retFetchConfigIdList.add(obj.getLong("id")));

        helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
        // 薪酬外数据集成取数配置
        DynamicObjectCollection custFetchConfigObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
        custFetchConfigObjs.stream().forEach(obj -> custFetchConfigIdList.add(obj.getLong("id")));

        helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        // 薪数据服务取数配置
        DynamicObjectCollection fetchConfigObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
        fetchConfigObjs.stream().forEach(obj -> fetchConfigIdList.add(obj.getLong("id")));

        List<String> fetchItemCodeList = new ArrayList<>(10);
        QFilter fetchConfigFilter = new QFilter("fetchconfig", "in", fetchConfigIdList);
        QFilter retFetchConfigFilter = new QFilter("resultfetchconfig", "in", retFetchConfigIdList);
        QFilter custFetchConfigFilter = new QFilter("custfetchconfig", "in", custFetchConfigIdList);

        // 查所有已启用的取数配置明细，即可获取关联的取数项
        filter.and(fetchConfigFilter.or(retFetchConfigFilter).or(custFetchConfigFilter));
        helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        DynamicObjectCollection items = helper.queryOriginalCollection("fetchitem.uniquecode", new QFilter[]{filter});
        items.stream().forEach(code -> fetchItemCodeList.add(code.getString("fetchitem.uniquecode")));
        return fetchItemCodeList;
    }

    /**
     * Loads name, data type and unique code of one item from the given entity, or null when no row
     * matches.
     */
    public DynamicObject getItemObjByTypeAndId(String entity, Long itemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        return helper.queryOriginalOne("name,datatype.id,uniquecode", new QFilter[]{new QFilter("id", "=", itemId)});
    }

    /**
     * Keys combine the type and the id, so id 123 of type "1" becomes "1-123". This keeps equal
     * ids of different item types apart.
     */
    public Map<String, String> getItemNameByTypeAndId(Map<String, List<Long>> itemIdMap) {

        Map<String, String> itemNameMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> itemEntry : itemIdMap.entrySet()) {
            String itemType = itemEntry.getKey();
            List<Long> itemIdList = itemEntry.getValue();
            Map<Long, String> nameMap = getItemNameByEntityAndId(getItemEntityByType(itemType), itemIdList);
            if (nameMap.size() > 0) {
                for (Map.Entry<Long, String> entry : nameMap.entrySet()) {
                    itemNameMap.put(itemType + "-" + entry.getKey(), entry.getValue());
                }
            }
        }
        return itemNameMap;
    }

    public Map<Long, String> getItemNameByEntityAndId(String entity, List<Long> itemIdList) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filter = new QFilter("id", "in", itemIdList);
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("id,name", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(itemObjs)) {
            return new HashMap<>(0);
        }
        return itemObjs.stream().collect(Collectors.toMap(val1 -> val1.getLong("id"), val2 -> val2.getString("name")));
    }

    /**
     * Maps item type codes "1" to "4" to their item entities. Any other code gives an empty
     * string.
     */
    public String getItemEntityByType(String type) {

        String entity = "";
        switch (type) {
            case "1":
                entity = "hsbs_salaryitem";
                break;
            case "2":
                entity = "hsbs_supportitem";
                break;
            case "3":
                entity = "hsbs_bizitem";
                break;
            case "4":
                entity = "hsbs_fetchitem";
                break;
            default:
                break;
        }
        return entity;
    }

    /**
     * Queries persons in chunks of 1000, each chunk restricted by the user's data-rule permission
     * filters. When no permission filter is returned, the condition 1 != 1 matches nothing, so
     * that chunk adds no rows.
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersons, String peritemId) {
        List<DynamicObject> personObjList = new ArrayList<>(calPersons.size());
        List<List<Long>> split = SWCListUtils.split(calPersons, 1000);
        for (List<Long> personIdList : split) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", "in", personIdList);
            List<QFilter> filterList = new ArrayList<>(10);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", peritemId);
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                filterList.add(new QFilter("1", "!=", 1));
            }
            filterList.add(filter);
            logger.info("getCalPersonObjs_filter:{}", filterList.toString());
            DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,filenumber,calstatus,bizdatagenstatus", filterList.toArray(new QFilter[filterList.size()]));

            personObjList.addAll(personObjs.stream().collect(Collectors.toList()));
        }
        return personObjList;
    }

    /**
     * Returns the full hsas_genbizdata object, entries included, or null when the task, its scene
     * version or the scene's config is missing.
     */
    public DynamicObject getGenBizDataConfByTask(Long taskId) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne("payrollscenev.id", new QFilter[]{filter});
        if (taskObj == null) {
            return null;
        }
        Long sceneVid = taskObj.getLong("payrollscenev.id");
        if (sceneVid == null) {
            return null;
        }
        helper = new SWCDataServiceHelper("hsas_payrollscene");
        filter = new QFilter("id", "=", sceneVid);
        DynamicObject sceneObj = helper.queryOne("genbizdata.id", new QFilter[]{filter});
        if (sceneObj == null) {
            return null;
        }
        Long genBizConfId = sceneObj.getLong("genbizdata.id");
        if (genBizConfId == null) {
            return null;
        }
        helper = new SWCDataServiceHelper("hsas_genbizdata");
        return helper.queryOne(genBizConfId);

    }

    /**
     * Returns an empty map when the task is not found. Otherwise it holds number, currency id,
     * task id and the currency's amount precision as an int, which is used for the setScale call
     * on type 1020 values.
     */
    public Map<String, Object> getTaskInfo(Long taskId) {

        Map<String, Object> taskMap = Maps.newHashMapWithExpectedSize(2);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne("number,payrollgroupv.currency.id,payrollgroupv.currency.amtprecision", new QFilter[]{filter});
        if (taskObj == null) {
            return taskMap;
        }
        taskMap.put("number", taskObj.getString("number"));
        taskMap.put("currency", taskObj.getLong("payrollgroupv.currency.id"));
        taskMap.put("taskId", taskId);
        taskMap.put("precision", taskObj.getInt("payrollgroupv.currency.amtprecision"));
        return taskMap;
    }

    /**
     * 向后台任务反馈生成进度，进度到100%时释放核算任务。
     * @param percentage
     * @param taskId
     */
    public void updateGenBizDataProcess(int percentage, Long taskId) {
        // The background task id is read from a separate cache region. When it is absent no
        // feedback is sent, but the release at 100 still happens.
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_bggroud_taskid_%s", taskId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if(SWCStringUtils.isNotEmpty(bgTaskId)){
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, "", null);
        }

        if(percentage == 100){
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_GENBIZDATA.getOperationKey());
        }

    }


}
