/*
 * Builds, saves and applies bank-account modify bills for pay-detail records, and sends change
 * notices to the affected employees. It has two entry paths. generateBankAccountModifyBill takes
 * rows the caller has already grouped and reads before- and after-change data from a page cache.
 * modifyPayDetailBankCard takes a list of request maps, checks each one, records the outcome in a
 * ModifySdkResultDTO keyed by pay detail id, and groups the passing rows by modify way and
 * handler. Both paths take bill ids in one batch and then share genBankAccountModifyBill. That
 * method saves the bills, links each pay detail to its bill and applies the direct changes in one
 * new transaction, then triggers workflow and sets status "B" on the way-"2" bills. Notices go out
 * only after every step has succeeded, through message templates the current user has configured
 * in hsas_acctmodifymsg.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.swc.hsas.business.extpoint.paydetail.IBankAccountService;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.business.modifybankaccount.entity.ModifyPayDetailDTO;
import kd.swc.hsas.business.modifybankaccount.entity.ModifySdkResultDTO;
import kd.swc.hsas.business.service.BankAccountModifyServiceHelper;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no per-instance state; every member is static. Implementing BankAccountModifyConstants
 * brings that interface's constants into scope without qualifying them.
 */
public class BankAccountModifyHelper implements BankAccountModifyConstants {
    /**
     * Records failures of the bill transaction, of the workflow trigger and of the status update
     * before those methods turn them into error strings.
     */
    private static Log LOG = LogFactory.getLog(BankAccountModifyHelper.class);

    /**
     * 根据发放明细id查询发放明细
     * 查询的字段有：id(发放明细id)，salaryfilehis(薪资档案id)，person(人员ID)，employee(任职信息id)，perbankcard(银行卡id)，payrollgroup(薪资核算组id)
     */
    public static DynamicObject[] getPayDetailInfoArr(Set<Long> pkIdSet) {
        // Uses a new data helper for hsas_paydetail on each call; nothing is cached between calls.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("id", "in", pkIdSet);
        // Dotted paths load the ids of referenced records in the same query, so callers can read
        // values such as getLong("salaryfilehis.person.id") without a second lookup.
        return payDetailHelper.query("id,salaryfilehis.id,salaryfilehis.person.id,salaryfilehis.employee.id,perbankcard.id,payrollgroup.id",
                new QFilter[]{payDetailFilter});
    }

    /**
     * 查询个人银行卡信息
     */
    public static DynamicObject queryPersonBankAccountInfo(Long primaryKey) {
        // Reads the personal bank card entity directly by primary key, not by boid.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
        QFilter qFilter = new QFilter("id", "=", primaryKey);
        // queryOne returns a single card row; sourcevid is selected along with the display fields.
        return helper.queryOne("id,username,accountrelation.id,bankcardnum,bankdeposit.id,sourcevid", qFilter.toArray());
    }

    /**
     * 批量生成银行账户变更单
     * entryEntityGroup的key：
     * "2"：保存后提交工作流的变更单
     * "3"：直接变更银行账户的变更单
     * value：按处理人分组的变更明细
     *
     * @return 错误信息，成功时为null
     */
    public static String generateBankAccountModifyBill(
            Map<String, Map<String, List<DynamicObject>>> entryEntityGroup, IPageCache pageCache) {
        // One helper serves both empty-bill creation and the later save and status update, so all
        // of them work on the hsas_acctmodifybill entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        // 单据创建时间
        Date nowDate = new Date();
        // 当前登录用户
        long currUserId = RequestContext.get().getCurrUserId();
        // Maps a group key to the bills built for it. genBankAccountModifyBill reads only the keys
        // "2" and "3", so those are the keys callers are expected to use.
        Map<String, DynamicObjectCollection> acctModifyBillListMap = Maps.newHashMapWithExpectedSize(2);
        // Maps a pay detail id to the id of its new bill. updateOldPayDetail writes these ids back
        // into the acctmodifybill field, inside the same transaction as the bill save.
        Map<Long, Long> oldPayDetailAndRelatedModifyBillMap = new HashMap<>();
        // Maps a pay detail id to a person id, with at most one pay detail for each distinct
        // notice key. It is the input to sendNoticeIfNotHandedByEmployeeHimself.
        Map<Long, Long> payDetailAndPersonMap = new HashMap<>();
        // 计算重复消息
        Map<String, Integer> calRepeatedMsgMap = new HashMap<>();

        // 账户变更单批量保存
        int index = 0;
        // Counts inner lists across all group keys, which is the number of bills to create. For
        // example, key "2" with two handlers and key "3" with one handler gives 3.
        int sumSize = entryEntityGroup.values().stream()
                .map(Map::size).reduce(0, Integer::sum);
        // Returning here avoids asking DB.genLongIds for zero ids and skips the transaction and
        // the notices.
        if (sumSize == 0) {
            // 没有需要创建的账户变更单时直接返回
            return null;
        }
        // Takes every bill id in one call. The counter advances once per inner list, so each bill
        // gets the next unused id in iteration order.
        long[] idArr = DB.genLongIds("hsas_acctmodifybill", sumSize);
        // Each outer entry becomes one DynamicObjectCollection, stored in acctModifyBillListMap
        // under the same key.
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entryEntityGroupMapEntry : entryEntityGroup.entrySet()) {
            // 遍历待保存账户变更单列表
            DynamicObjectCollection acctModifyBillList = new DynamicObjectCollection();
            // Each inner list holds the details for one handler and becomes exactly one bill.
            for (List<DynamicObject> entityList : entryEntityGroupMapEntry.getValue().values()) {
                long id = idArr[index++];
                DynamicObject bankAccountModifyBill = helper.generateEmptyDynamicObject();
                // 使用编码规则生成编码
                String number = CodeRuleHelper.getNumber(bankAccountModifyBill, null);
                bankAccountModifyBill.set("id", id);
                bankAccountModifyBill.set("billno", number);
                bankAccountModifyBill.set("creator", currUserId);
                bankAccountModifyBill.set("createtime", nowDate);
                // The first row supplies the modifier, the handler and the modify way for the
                // whole bill. Every list must therefore be non-empty, or get(0) throws
                // IndexOutOfBoundsException. Callers should also group rows that share the same
                // auditor and way.
                DynamicObject dyObj = entityList.get(0);
                bankAccountModifyBill.set("modifier", dyObj.getLong("auditor.id"));
                bankAccountModifyBill.set("handler", dyObj.getLong("auditor.id"));
                bankAccountModifyBill.set("acctmodifyway", dyObj.getString("acctmodifyway"));
                // New bills start at bill status "A" and update status "N". The bills under key
                // "2" move to "B" only after workflow has been triggered.
                bankAccountModifyBill.set("billstatus", "A");
                bankAccountModifyBill.set("updatestatus", "N");
                // Entries added to this collection in the loop below become part of the bill,
                // because the collection is obtained from the bill object itself.
                DynamicObjectCollection modifyDetailCollection = bankAccountModifyBill.getDynamicObjectCollection("entryentity");
                bankAccountModifyBill.set("entryentity", modifyDetailCollection);

                // Entry sequence numbers restart at 0 for each bill and increase by one for each
                // row visited.
                int seqNum = 0;
                // 遍历待保存账户变更明细列表
                for (DynamicObject entityData : entityList) {

                    // 变更明细分录
                    DynamicObject modifyDetailEntity = helper.generateEmptyEntryDynamicObject("entryentity");
                    // 基本信息
                    modifyDetailEntity.set("seq", seqNum++);
                    // The reason id and the attachment collection are copied from the caller's
                    // row. The other references below are copied by id.
                    modifyDetailEntity.set("acctmodifyreason", entityData.getLong("acctmodifyreason.id"));
                    modifyDetailEntity.set("attachmentfield", entityData.getDynamicObjectCollection("attachmentfield"));
                    // 薪资档案
                    modifyDetailEntity.set("salaryfilehis", entityData.get("salaryfilehis.id"));
                    // 发放明细
                    long payDetailId = entityData.getLong("paydetail.id");
                    // The whole pay detail object is set here, while caltask, perbankcard and
                    // percontact are set from ids on the same row.
                    modifyDetailEntity.set("paydetail", entityData.getDynamicObject("paydetail"));
                    modifyDetailEntity.set("caltask", entityData.get("paydetail.caltask.id"));
                    // 银行卡信息
                    modifyDetailEntity.set("perbankcard", entityData.get("paydetail.perbankcard.id"));
                    // 人员联系方式
                    modifyDetailEntity.set("percontact", entityData.get("percontact.id"));
                    // 变更方式为3时，设置变更后的银行卡
                    String currModifyWay = entityData.getString("acctmodifyway");
                    // Way "3" needs the card to switch to. It is read from the page cache key
                    // "last" plus the pay detail id, so pay detail 1001 uses "last1001".
                    if ("3".equals(currModifyWay)) {
                        String lastModifyInfoJsonStr = (String) pageCache.get("last" + payDetailId);
                        // 缺少变更后的信息时跳过该明细
                        if (lastModifyInfoJsonStr == null) {
                            // Skipping here also skips the notice-key step and the back-link
                            // below. That pay detail's acctmodifybill is therefore not updated by
                            // this call.
                            continue;
                        }
                        // The selectable property list of hrpi_perbankcard is fetched for every
                        // way-"3" row.
                        String perBankCardProps = SWCHisBaseDataHelper.getSelectProperties("hrpi_perbankcard");
                        Map<String, Object> lastModifyInfoJSONObject = SWCJSONUtils.jsonToMap(lastModifyInfoJsonStr);
                        // The cached value is turned into a string and then parsed. A missing key
                        // becomes "null", and parsing it throws NumberFormatException before any
                        // transaction has started.
                        Long modifyPerBankCardId = Long.parseLong(lastModifyInfoJSONObject.get("perbankcard") + "");
                        // Builds the card object from its id with the selected properties, so the
                        // entry stores a full reference rather than a bare id.
                        DynamicObject perBankCardObject = helper.generateDynamicObject("hrpi_perbankcard", modifyPerBankCardId, perBankCardProps);
                        modifyDetailEntity.set("modifyperbankcard", perBankCardObject);
                    }
                    // 以AuditorId为唯一标识
                    long currAuditor = entityData.getLong("auditor.id");
                    // The person id is read through the salary file on the row. The notice is
                    // addressed to that person.
                    long personId = entityData.getLong("salaryfilehis.person.id");
                    // The way is taken from the bill's first row, not from the current row. Bills
                    // with way "1" produce no notice entries at all.
                    if (!SWCStringUtils.equals(dyObj.getString("acctmodifyway"), "1")) {
                        // Rows with the same person, auditor and original account data produce the
                        // same key, so only the first such pay detail is queued for a notice.
                        String repeatedMsgKey = getRepeatedMsgKey(pageCache, entityData, payDetailId, currAuditor,
                                personId);
                        // A null lookup means the key has not been seen yet. The stored Integer
                        // only marks that the key has been seen.
                        if (calRepeatedMsgMap.get(repeatedMsgKey) == null) {
                            payDetailAndPersonMap.put(payDetailId, personId);
                            calRepeatedMsgMap.put(repeatedMsgKey, 1);
                        }
                    }

                    // 发薪明细号（pk)和对应的变更单号
                    oldPayDetailAndRelatedModifyBillMap.put(payDetailId, id);
                    // The back-link is recorded before the entry is added. If a pay detail appears
                    // twice, the later bill id overwrites the earlier one.
                    modifyDetailCollection.add(modifyDetailEntity);
                }
                // The bill is added even when every row was skipped at the way-"3" check, so it
                // can be saved with no entries.
                acctModifyBillList.add(bankAccountModifyBill);
            }
            acctModifyBillListMap.put(entryEntityGroupMapEntry.getKey(), acctModifyBillList);
        }

        // A null result means saving, direct modification, workflow and status update all
        // succeeded. Otherwise it holds a short error text.
        String errorLevel = genBankAccountModifyBill(helper, acctModifyBillListMap, oldPayDetailAndRelatedModifyBillMap);
        // Notices are sent only on full success, so a rollback or a workflow failure never
        // notifies anyone.
        if(errorLevel==null){
            // 如果有需要，发送变更消息
            sendNoticeIfNotHandedByEmployeeHimself(payDetailAndPersonMap);
        }
        // Returns null or one of "system error" and "work flow generate error", as produced by
        // genBankAccountModifyBill.
        return errorLevel;
    }

    /**
     * Builds "person,auditor,receiver,acrel,account,bank". For example, person 7, auditor 9 and
     * row values R, 3, 6222 and 5 with no cache entry give "7,9,R,3,6222,5".
     */
    private static String getRepeatedMsgKey(IPageCache pageCache, DynamicObject entityData, long payDetailId, long currAuditor, long personId) {
        StringBuilder repeatedMsgKey = new StringBuilder();
        repeatedMsgKey.append(personId).append(',')
                .append(currAuditor).append(',');

        // The "first" plus pay detail id cache entry holds a JSON snapshot of the account fields.
        // When present, it is used in place of the row's current values.
        String firstModifyInfoJsonStr = (String) pageCache.get("first" + payDetailId);

        if (firstModifyInfoJsonStr != null) {
            Map<String, Object> firstModifyInfoJson = SWCJSONUtils.jsonToMap(firstModifyInfoJsonStr);
            // Values from the JSON map are appended through String.valueOf, so a missing key
            // appears as "null" in the key and still compares consistently.
            repeatedMsgKey.append(firstModifyInfoJson.get("receivername")).append(',')
                    .append(firstModifyInfoJson.get("payrollacrel")).append(',')
                    .append(firstModifyInfoJson.get("bankaccount")).append(',')
                    .append(firstModifyInfoJson.get("bebank"));
        } else {
            // Without a snapshot, the key uses the row's own values, with reference fields reduced
            // to their ids.
            repeatedMsgKey
                    .append(entityData.getString("receivername")).append(',')
                    .append(entityData.getLong("payrollacrel.id")).append(',')
                    .append(entityData.getString("bankaccount")).append(',')
                    .append(entityData.getLong("bebank.id"));
        }

        // Only the string form is used, as a key for duplicate detection.
        return repeatedMsgKey.toString();
    }


    /**
     * The first phase runs in one new transaction: save the way-"2" bills, apply the way-"3"
     * bills, then link the pay details. Any exception rolls back all three. Workflow and the
     * status change run afterwards, outside that transaction.
     */
    private static String genBankAccountModifyBill(SWCDataServiceHelper helper, Map<String, DynamicObjectCollection> acctModifyBillListMap,
                                                   Map<Long, Long> oldPayDetailAndRelatedModifyBillMap) {
        // Either group may be absent. Every step below accepts null or an empty collection and
        // does nothing for it.
        DynamicObjectCollection billHandledIndirectly = acctModifyBillListMap.get("2");
        DynamicObjectCollection billHandledDirectly = acctModifyBillListMap.get("3");
        // requiresNew gives this phase its own transaction, separate from any transaction the
        // caller already has open.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 生成发薪账户变更单
            genBankAccountModifyBill(helper, billHandledIndirectly);
            // 直接变更银行账户变更单
            handleModifyBillDirectly(billHandledDirectly);

            // Links the pay details of both groups to their new bills, inside the same transaction
            // as the bill writes.
            updateOldPayDetail(oldPayDetailAndRelatedModifyBillMap);
        } catch (Exception e) {
            LOG.error("generate bill of modifying bank account failed", e);
            // Marking for rollback before close discards the saved bills, the direct changes and
            // the pay detail links together.
            txHandle.markRollback();
            // This exits before workflow, so no process is started for bills that were rolled
            // back.
            return "system error";
        } finally {
            // The handle is always closed, on success and on failure.
            txHandle.close();
        }

        try {
            // This runs after the first transaction has closed. A failure here leaves the saved
            // bills in place at status "A" and returns a different error text.
            submitBillToWorkFlow(billHandledIndirectly);
        } catch (Exception e) {
            LOG.error("generate work flow failed after generating bank account bill", e);
            return "work flow generate error";
        }
        // This is the last step; its result (null or "system error") becomes the overall result.
        return updateBillStatusHandledIndirectlyToSubmit(helper, billHandledIndirectly);
    }

    /**
     * Sets status "B" on the in-memory bills and saves them in a separate new transaction. A null
     * or empty group counts as success.
     */
    private static String updateBillStatusHandledIndirectlyToSubmit(SWCDataServiceHelper helper, DynamicObjectCollection billHandledIndirectly) {
        if (billHandledIndirectly == null || billHandledIndirectly.size() == 0) {
            return null;
        }
        for (DynamicObject dynamicObject : billHandledIndirectly) {
            // The objects changed here are the same instances saved earlier, so they already carry
            // their ids.
            dynamicObject.set("billstatus", "B");
        }
        TXHandle txHandle = TX.requiresNew();
        try {
            // A failed save rolls back only this status change; the bills and their workflow
            // processes stay as they are.
            helper.save(billHandledIndirectly);
        } catch (Exception e) {
            LOG.error("modify modifying bank account bill status failed", e);
            txHandle.markRollback();
            return "system error";
        } finally {
            txHandle.close();
        }
        return null;
    }

    private static void handleModifyBillDirectly(DynamicObjectCollection billHandledDirectly) {
        // Passes the way-"3" bills as an array to
        // BankAccountModifyServiceHelper.bankAccountModify; helper.save is not called for them
        // here. A null or empty group is skipped.
        Optional.ofNullable(billHandledDirectly).filter(list -> list.size() > 0)
                .ifPresent(list -> BankAccountModifyServiceHelper.bankAccountModify(list.toArray(new DynamicObject[0])));

    }

    private static void genBankAccountModifyBill(SWCDataServiceHelper helper, DynamicObjectCollection billHandledIndirectly) {
        // Saves the way-"2" bills through the shared helper. A null or empty group is skipped.
        Optional.ofNullable(billHandledIndirectly).filter(list -> list.size() > 0)
                .ifPresent(helper::save);
    }

    private static void submitBillToWorkFlow(DynamicObjectCollection billHandledIndirectly) {
        // A null or empty group returns without calling the workflow service.
        if (billHandledIndirectly == null || billHandledIndirectly.size() == 0) {
            return;
        }
        for (DynamicObject acctModifyBill : billHandledIndirectly) {
            // 走流程
            long billId = acctModifyBill.getLong("id");
            // Triggers the "submit" process once per bill, passing the id as a string. An
            // exception partway through leaves the processes for earlier bills in place and is
            // caught by the caller.
            WorkflowServiceHelper.tryTriggerProcess(billId + "", "submit", "hsas_acctmodifybill", null);
        }
    }


    /**
     * The map holds pay detail ids from both groups, each mapped to its new bill id.
     */
    private static void updateOldPayDetail(Map<Long, Long> payDetailMapHandledIndirectly) {
        if (payDetailMapHandledIndirectly.size() == 0) {
            return;
        }
        // 更新发放明细的acctmodifybill字段
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Loads every affected pay detail in one query, selecting only the fields needed for the
        // update.
        QFilter filter = new QFilter("id", "in", payDetailMapHandledIndirectly.keySet());
        DynamicObject[] payDetailDyObj = helper.query("id,acctmodifybill", filter.toArray());
        // If none of the pay details are found, no update is issued.
        if (payDetailDyObj.length == 0) {
            return;
        }
        // 将旧的发薪明细对应的变更记录更改掉

        for (DynamicObject payDetailInfo : payDetailDyObj) {
            long payDetailId = payDetailInfo.getLong("id");
            // The new bill id is looked up by the row's own id, so rows not in the map would get
            // null.
            payDetailInfo.set("acctmodifybill", payDetailMapHandledIndirectly.get(payDetailId));
        }

        // Writes the changed acctmodifybill values back, inside the caller's transaction.
        helper.update(payDetailDyObj);
    }

    /**
     * 根据人员id查询人员联系方式，返回 人员id -> 联系方式id
     */
    public static Map<Long, Long> getPerContactMapByPersonIds(List<Long> personIdList) {

        // The "1" = "1" filter always matches, so only the person id list passed to the service
        // limits the rows.
        QFilter filter = new QFilter("1", "=", 1);
        // Calls the hrpi person service remotely for hrpi_percontact rows. Each row comes back as
        // a map with "id" and "person.id" keys.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService(
                "hrpi",
                "IHRPIPersonService",
                "listBatchPropPersonAttachs",
                new Object[]{personIdList, "id,person.id", filter, "hrpi_percontact"});
        // A null or empty reply gives an empty mutable map, so callers can use get without
        // checking for null.
        if (dataList == null || dataList.isEmpty()) {
            return new HashMap<>(16);
        }

        // Sized for one contact per person.
        Map<Long, Long> personContactMap = new HashMap<>(personIdList.size());
        for (Map<String, Object> data : dataList) {
            // If a person has several contact rows, the last one returned overwrites the others.
            // MapUtils.getLong returns null for a missing or non-numeric value.
            personContactMap.put(MapUtils.getLong(data, "person.id"), MapUtils.getLong(data, "id"));
        }
        return personContactMap;
    }

    /**
     * 根据人员id查询对应的用户id，返回 人员id -> 用户id
     */
    public static Map<Long, Long> getUserIdMapByPersonIds(List<Long> personIdList) {
        // The service expects the person ids under the key "person".
        Map<String, List<Long>> idMaps = Collections.singletonMap("person", personIdList);
        // Makes the same remote call as sendNoticeIfNotHandedByEmployeeHimself, but through
        // SWCMServiceUtils.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService(
                "hrpi",
                "IHRPIPersonService",
                "getUserIdByPersonInfo",
                new Object[]{idMaps}
        );
        // A false success flag gives an immutable empty map, so callers look up with getOrDefault.
        if (!(Boolean) result.get("success")) {
            return Collections.emptyMap();
        }

        // "data" maps a person id to a map whose "user" entry holds the linked user id.
        Map<Long, Map<String, Long>> hrToBosUserMap
                = (Map<Long, Map<String, Long>>) result.get("data");
        // Sized for one user per requested person.
        Map<Long, Long> resultMap = Maps.newHashMapWithExpectedSize(personIdList.size());
        for (Map.Entry<Long, Map<String, Long>> entry : hrToBosUserMap.entrySet()) {
            // A person whose entry has no "user" value is mapped to null.
            resultMap.put(entry.getKey(), entry.getValue().get("user"));
        }
        return resultMap;
    }

    /**
     * 如果不是自己变更自己的银行卡，则需要发消息
     */
    private static void sendNoticeIfNotHandedByEmployeeHimself(Map<Long, Long> payDetailAndRelativePersonMap) {

        // 查询当前用户配置的消息模板
        DynamicObject[] msgTmplInfoArr = getMsgTmplInfoArr();
        // With no template configured by the current user, no message is sent and the user-id
        // lookup is skipped.
        if (msgTmplInfoArr == null || msgTmplInfoArr.length == 0) {
            return;
        }

        // The request follows the same shape as getUserIdMapByPersonIds: person ids under the key
        // "person".
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        // Person ids are taken from the map values, so two pay details of the same person put that
        // id in the list twice.
        List<Long> pids = payDetailAndRelativePersonMap.values().stream().collect(Collectors.toList());
        idMaps.put("person", pids);

        // Calls the person service through HRMServiceHelper; the result is read only through its
        // "data" entry.
        @SuppressWarnings("unchecked")
        Map<String, Map<Long, Map<String, Long>>> personBosUserMap
                = (Map<String, Map<Long, Map<String, Long>>>) HRMServiceHelper.invokeHRMPService(
                "hrpi",
                "IHRPIPersonService",
                "getUserIdByPersonInfo",
                new Object[]{idMaps}
        );
        // 获取人员和bos用户对应表
        Map<Long, Map<String, Long>> bosUserIdMap = personBosUserMap.get("data");

        // Filled from the reply to map each person id to its user id.
        Map<Long, Long> personIdsMapUserIds = new HashMap<>(16);
        // If the reply has no data, no message is sent.
        if (bosUserIdMap == null) {
            return;
        }
        // Keeps only the "user" value of each person's entry.
        bosUserIdMap.forEach((personId, userInfo) -> personIdsMapUserIds.put(personId, userInfo.get("user")));

        // Sends one message for every pair of template row and pay detail. For example, 2
        // templates and 3 pay details give 6 messages.
        for (DynamicObject msgTmplInfo : msgTmplInfoArr) {
            // 单个模板
            DynamicObject msgTmpl = msgTmplInfo.getDynamicObject("msgtpl");
            // Returning here ends the whole method, so templates listed after a row without a
            // template reference are not processed.
            if (msgTmpl == null) {
                // Messages already sent for earlier templates stay sent.
                return;
            }
            // 消息渠道
            String channel = msgTmpl.getString("msgchannel");
            // 消息场景
            String scene = msgTmpl.getString("msgscene");
            // 消息内容
            String msgContent = ResManager.loadKDString(
                    "您好，您的银行卡已发起变更。请知悉。",
                    "BankAccountModifyHelper_1",
                    "swc-hsas-business");
            // 存放接受人
            List<Long> receviers = new ArrayList<>(1);
            // Each pay detail gets its own message with a single recipient: the user linked to
            // that pay detail's person.
            for (Map.Entry<Long, Long> entry : payDetailAndRelativePersonMap.entrySet()) {
                // The list is reused across iterations; it is filled with one id and cleared after
                // each send.
                receviers.add(personIdsMapUserIds.get(entry.getValue()));
                // The localized title is loaded on every iteration. It is used both as the title
                // and as the tag.
                String msgTitle = ResManager.loadKDString("银行卡变更通知",
                        "BankAccountModifyHelper_0",
                        "swc-hsas-business");
                // The pay detail id becomes the message's business data id, and the template's
                // channel is the only notify type.
                MessageInfo msgInfo = initMessageInfo(scene, receviers, Collections.singletonList(channel), entry.getKey(),
                        msgTitle, msgContent, msgTitle);
                // Messages are sent one at a time and are not batched.
                MessageCenterServiceHelper.sendMessage(msgInfo);
                // Clearing the list after sending keeps exactly one recipient in each message.
                receviers.clear();
            }
        }
    }

    /**
     * 根据操作人查询消息模板信息
     */
    private static DynamicObject[] getMsgTmplInfoArr() {
        // Template settings are stored per creator, so each user sees only their own
        // configuration.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        // Filters on the current request user, matching the filter used by queryMsgTmpl and
        // deleteNoticeMsgTmpl.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        // 查询消息模板信息
        return helper.query("msgtpl.msgchannel,msgtpl.msgscene,msgtpl.msgtemplate",
                new QFilter[]{filter});

    }

    /**
     * 构造消息实体
     */
    private static MessageInfo initMessageInfo(String scene, List<Long> recievers, List<String> channels,
                                               Long bizDataId, String msgTitle, String msgContent, String msgTag) {
        // 构造消息实体
        MessageInfo msgInfo = new MessageInfo();
        // 设置消息标题
        msgInfo.setTitle(msgTitle);
        // 构造消息内容
        msgInfo.setContent(msgContent);
        // 消息摘要
        msgInfo.setTag(msgTag);
        // 消息接受人
        msgInfo.setUserIds(recievers);
        // 类型 message或者todo message是通知，todo是待办
        msgInfo.setType("message");
        // 业务实体
        msgInfo.setEntityNumber("hsas_paydetail");
        // 业务id，为发放明细id
        msgInfo.setBizDataId(bizDataId);
        // 消息场景
        msgInfo.setTplScene(scene);
        // Joins the channel codes with commas, so ["a","b"] becomes "a,b". A single channel gives
        // the code alone.
        StringJoiner notifyType = new StringJoiner(",");
        for (String channel : channels) {
            notifyType.add(channel);
        }
        // 消息推送渠道
        msgInfo.setNotifyType(notifyType.toString());
        // The returned object is only built here; the caller sends it.
        return msgInfo;
    }

    /**
     * 构建可变更银行卡的发放明细过滤条件，并通过扩展点调整
     */
    public static BankAccountModifyFilterEvent beforeBankAccountModifyFilterEvent() {

        // 支付状态为1
        QFilter payStateFilter = new QFilter("paystate", "=", "1");
        // 银行报盘状态为1或4
        QFilter bankOfferFilter = new QFilter("bankofferstatus", "in", new String[]{"1", "4"});
        // 代发状态为0
        QFilter agencyPayStateFilter = new QFilter("agencypaystate", "=", "0");
        // 挂起状态为1或空
        QFilter onHoldStatusFilter = new QFilter("onholdstatus", "in", new String[]{"1", " "});
        // Keys the preset conditions by their property name, so an extension can replace or remove
        // a condition for one field through the event.
        Map<String, QFilter> fieldFilterMap = new HashMap<>(16);
        // The four presets use different properties, so none of them overwrites another in the
        // map.
        fieldFilterMap.put(payStateFilter.getProperty(), payStateFilter);
        fieldFilterMap.put(bankOfferFilter.getProperty(), bankOfferFilter);
        fieldFilterMap.put(agencyPayStateFilter.getProperty(), agencyPayStateFilter);
        fieldFilterMap.put(onHoldStatusFilter.getProperty(), onHoldStatusFilter);

        // The event holds the map that getPayStateFilter later combines with AND.
        BankAccountModifyFilterEvent filterEvent = new BankAccountModifyFilterEvent(fieldFilterMap);

        // 扩展点，可增加自定义过滤条件
        IBankAccountService extService = new BankAccountServiceImpl();
        // Creates a proxy around the default implementation, bound to the
        // beforeBankAccountModifyFilter extension point.
        HRPluginProxy<IBankAccountService> hrPluginProxy = HRPlugInProxyFactory.create(extService, IBankAccountService.class,
                "kd.sdk.swc.hsas.business.extpoint.paydetail.IBankAccountService#beforeBankAccountModifyFilter", null);
        // Registered extensions get the event and may change its field filters in place. The
        // lambda's return value is not used.
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.beforeBankAccountModifyFilter(filterEvent);
            // The lambda returns null because only the changes to the event matter.
            return null;
        });
        // The returned event is passed to getModifyPerBankCardFilter by queryValidPkIdList and by
        // checkAndBuildModifyPayDetailData.
        return filterEvent;
    }

    /**
     * 查询满足变更银行卡条件的发放明细id
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> pkIdList, BankAccountModifyFilterEvent filterEvent) {
        // Queries pay details through their own helper, with the combined filter list below.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Builds the same filter list that the API path uses, so both paths apply the same
        // eligibility rules.
        List<QFilter> filterList = getModifyPerBankCardFilter(pkIdList, filterEvent);
        // 获取满足条件的发放明细id
        DynamicObject[] pkDyObjArr = helper.query("id", filterList.toArray(new QFilter[0]));
        // Returns rows that carry only "id"; they are not reduced to a set of longs.
        return pkDyObjArr;
    }

    /**
     * Returns the eligibility conditions as a list of QFilters, combined with AND, that pay
     * details must meet to get a card change.
     */
    private static List<QFilter> getModifyPerBankCardFilter(Set<Long> pkIdList, BankAccountModifyFilterEvent filterEvent) {
        // The state filter is optional; null means no condition from the event is added.
        QFilter payStateFilter = getPayStateFilter(filterEvent);
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        // A null state filter is left out of the list rather than added as null.
        if (payStateFilter != null) {
            filterList.add(payStateFilter);
        }
        // Limits the query to the requested pay details.
        QFilter pkIdlFilter = new QFilter("id", "in", pkIdList);
        // 未关联变更单，或变更单状态为E或空
        QFilter billNoFilter = new QFilter("acctmodifybill", "=", 0L);
        // Together with the zero-bill condition, this accepts pay details that either have no bill
        // yet or whose bill status is "E" or blank.
        QFilter billStatusFilter = new QFilter("acctmodifybill.billstatus", "in",
                new String[]{"E", " "});
        // The two bill conditions are joined with OR and added to the list as a single condition.
        QFilter billFilter = billNoFilter.or(billStatusFilter);
        // 未废弃
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        // 需要银行卡
        QFilter isMustBankCardFilter = new QFilter("ismustbankcard", "=", "1");
        // Every element of the list is applied as a separate condition, combined with AND, in the
        // query.
        filterList.add(pkIdlFilter);
        filterList.add(billFilter);
        filterList.add(isMustBankCardFilter);
        filterList.add(abandonedFilter);
        // The list always holds four or five conditions, depending on whether a state filter was
        // built.
        return filterList;
    }

    /**
     * Combines the event's field filters with AND. When isPayFailEffect is set, it adds with OR a
     * preset match for failed payments whose on-hold status is "1" or blank.
     */
    public static QFilter getPayStateFilter(BankAccountModifyFilterEvent filterEvent) {
        // Without an event there is no state condition at all; even the pay-fail preset is not
        // added.
        if (filterEvent == null) {
            return null;
        }
        Map<String, QFilter> fieldFilterMap = filterEvent.getFieldFilterMap();
        QFilter extFilter = null;
        // An empty or null field map leaves extFilter null. The result then depends only on the
        // pay-fail preset.
        if (!CollectionUtils.isEmpty(fieldFilterMap)) {
            for (Map.Entry<String, QFilter> filterEntry : fieldFilterMap.entrySet()) {
                // The first filter starts the chain and each later one is joined with AND. HashMap
                // order does not change the result of an AND chain.
                extFilter = extFilter == null ? filterEntry.getValue() : extFilter.and(filterEntry.getValue());
            }
        }
        // The pay-fail preset uses the code from PayStateEnum.PAYFAIL and not a literal.
        QFilter presetFilterForPayFail = new QFilter("paystate", "=", PayStateEnum.PAYFAIL.getCode());
        // Adds the on-hold condition to the pay-fail preset through QFilter.and.
        presetFilterForPayFail.and("onholdstatus", "in", new String[]{"1", " "});

        QFilter stateFilter;
        // Only with this flag set can failed payments pass in addition to the field filters.
        if (filterEvent.isPayFailEffect()) {

            // With no field filters, the preset alone is used. Otherwise the two are joined with
            // OR.
            stateFilter = extFilter == null ? presetFilterForPayFail : extFilter.or(presetFilterForPayFail);
        } else {
            // Without the flag, the combined field filters are the whole condition. If the map was
            // empty, that is null.
            stateFilter = extFilter;
        }
        // Returns null when the event has no field filters and the pay-fail flag is off.
        return stateFilter;
    }

    /**
     * 当前用户的消息模板数量
     */
    public static int queryMsgTmplCount() {
        // Starts at 0 and counts the current user's rows that reference a template.
        int msgTmplCount = 0;
        DynamicObject[] msgTmplInfoArr = getMsgTmplInfoArr();
        // If the user has no rows, the count is 0.
        if (msgTmplInfoArr == null || msgTmplInfoArr.length == 0) {
            return msgTmplCount;
        }
        for (DynamicObject msgTmplInfo : msgTmplInfoArr) {
            // 单个模板
            DynamicObject msgTmpl = msgTmplInfo.getDynamicObject("msgtpl");
            // Rows without a template reference are not counted, which matches the rows
            // sendNoticeIfNotHandedByEmployeeHimself stops at.
            if (msgTmpl != null) {
                // Counted once for each row that has a template.
                ++msgTmplCount;
            }
        }
        // 返回数量
        return msgTmplCount;
    }

    public static DynamicObject queryMsgTmpl() {
        // Reads the same configuration entity as getMsgTmplInfoArr.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        QFilter userFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        // queryOne returns a single row with only the template id, even if the user has several
        // rows.
        return helper.queryOne("msgtpl.id", userFilter.toArray());
    }

    /**
     * 删除当前用户的消息模板配置
     */
    public static void deleteNoticeMsgTmpl() {
        // Deletion covers only the rows created by the current user.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("creator", "=", currUserId);
        // Loads the rows first, so that the delete call gets the full objects.
        DynamicObject[] dynamicObjectArr = helper.query("id,msgtpl", new QFilter[]{userFilter});
        // Nothing is deleted when the query finds no rows.
        if (dynamicObjectArr != null && dynamicObjectArr.length > 0) {
            helper.delete(dynamicObjectArr);
        }
    }


    /**
     * 查询包含指定发放明细的变更单id
     */
    public static DynamicObjectCollection getBankAccountBillPkIdList(Set<Long> payDetailIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        // A bill matches when any of its entries references the pay detail in either
        // modifypaydetail or paydetail.
        QFilter payDetailFilter = new QFilter("entryentity.modifypaydetail", "in", payDetailIdSet)
                .or(new QFilter("entryentity.paydetail", "in", payDetailIdSet));
        // Returns only bill ids, as a collection; the third argument is passed as null.
        return helper.queryColl("id", payDetailFilter.toArray(), null);
    }


    /**
     * Takes request maps keyed by "payDetailId", "acctModifyWay", "acctModifyReasonId",
     * "handlerId" and "modifyPerBankCardId", and answers with the result of each one.
     */
    public static ApiResult modifyPayDetailBankCard(List<Map<String, Object>> dataList){
        // A null or empty request succeeds with null data; no query is made.
        if(CollectionUtils.isEmpty(dataList)){
            return ApiResult.success(null);
        }

        // <变更方式，<处理人ID，<包含哪些变更明细DTO>>>
        Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable = new HashMap<>(16);

        // Checking, grouping, bill creation and operation logging all happen inside this call. The
        // group table is filled as a side effect.
        Map<Long, ModifySdkResultDTO> resultMap = checkAndBuildModifyPayDetailData(dataList,modifyWayGroupTable);

        // Per-item failures are reported inside the data. A KDBizException thrown during bill
        // generation escapes this method instead.
        JSONObject data = new JSONObject();
        // There is one result per distinct pay detail id, so duplicate request rows share a single
        // entry.
        data.put("resultList",resultMap.values());
        return ApiResult.success(data);

    }

    /**
     * Builds one bill for each modify-way and handler pair, saves it with
     * genBankAccountModifyBill, then copies the bill ids into the successful results.
     */
    private static void dealModifyData(Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable,
                                       Map<Long, ModifySdkResultDTO> resultMap) {
        // 账户变更单批量保存
        int sumSize = modifyWayGroupTable.values().stream()
                .map(Map::size).reduce(0, Integer::sum);
        // Returning here avoids taking ids or opening a transaction when no pair exists.
        if (sumSize == 0) {
            // 没有需要创建的账户变更单时直接返回
            return;
        }

        // The helper is shared with genBankAccountModifyBill and the status update.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        // 单据创建时间
        Date nowDate = new Date();
        // 当前登录用户
        long currUserId = RequestContext.get().getCurrUserId();
        // 变更单集合
        Map<String, DynamicObjectCollection> acctModifyBillListMap = Maps.newHashMapWithExpectedSize(2);
        // 发薪明细和变更单号的关系
        Map<Long, Long> oldPayDetailAndRelatedModifyBillMap = new HashMap<>(16);
        // 发薪明细和人员的关系
        Map<Long, Long> payDetailAndPersonMap = new HashMap<>(16);
        // 计算重复的
        Set<String> calRepeatedSet = new HashSet<>(16);

        // Points to the next unused id in idArr.
        int index = 0;
        // Takes one id per handler group. Empty groups skipped below leave their ids unused.
        long[] idArr = DB.genLongIds("hsas_acctmodifybill", sumSize);
        // Outer keys are the caller's modify ways "1", "2" or "3", not the "2" and "3" bill group
        // keys.
        for (Map.Entry<String, Map<Long, List<ModifyPayDetailDTO>>> entry : modifyWayGroupTable.entrySet()) {
            // The way is stored on the bill and decides its group key further down.
            String modifyWay = entry.getKey();
            // 填充变更单数据
            Map<Long, List<ModifyPayDetailDTO>> handlerMap = entry.getValue();
            // Each handler's list becomes exactly one bill.
            for (Map.Entry<Long, List<ModifyPayDetailDTO>> handlerEntry : handlerMap.entrySet()) {
                //处理人ID
                Long handlerId = handlerEntry.getKey();
                //分录数据
                List<ModifyPayDetailDTO> modifyPayDetails = handlerEntry.getValue();
                // An empty list is skipped before an id is taken, so no empty bill is created.
                if(CollectionUtils.isEmpty(modifyPayDetails)){
                    continue;
                }
                // Takes the next id in the batch; it is also the value linked back to the pay
                // details.
                long id = idArr[index++];
                DynamicObject bankAccountModifyBill = helper.generateEmptyDynamicObject();
                // The number is drawn from the code rule on the still-empty object, one per bill.
                String number = CodeRuleHelper.getNumber(bankAccountModifyBill, null);
                bankAccountModifyBill.set("id", id);
                bankAccountModifyBill.set("billno", number);
                bankAccountModifyBill.set("creator", currUserId);
                bankAccountModifyBill.set("createtime", nowDate);
                // 变更方式 修改人 处理人
                bankAccountModifyBill.set("acctmodifyway", modifyWay);
                // Here the handler comes from the group key, not from a row, so every entry on the
                // bill shares it.
                bankAccountModifyBill.set("modifier", handlerId);
                bankAccountModifyBill.set("handler", handlerId);
                // Starts with the same statuses as the page path: "A" and "N".
                bankAccountModifyBill.set("billstatus", "A");
                bankAccountModifyBill.set("updatestatus", "N");
                // Entries added to this collection are part of the bill object.
                DynamicObjectCollection modifyDetailCollection = bankAccountModifyBill.getDynamicObjectCollection("entryentity");
                bankAccountModifyBill.set("entryentity", modifyDetailCollection);

                // The sequence number is the index in the list. A row skipped for lack of a pay
                // detail leaves a gap in the numbers.
                for(int seqNum = 0;seqNum<modifyPayDetails.size();++seqNum){
                    ModifyPayDetailDTO modifyPayDetail = modifyPayDetails.get(seqNum);
                    DynamicObject payDetail = modifyPayDetail.getPayDetail();
                    // Rows whose pay detail was not loaded are skipped and get neither an entry
                    // nor a back-link.
                    if(payDetail == null){
                        continue;
                    }
                    // The id is read from the loaded pay detail row, which equals the request's
                    // id.
                    Long payDetailId = payDetail.getLong("id");
                    // 变更明细分录
                    DynamicObject modifyDetailEntity = helper.generateEmptyEntryDynamicObject("entryentity");
                    // 基本信息
                    modifyDetailEntity.set("seq", seqNum);
                    // The reason id was already checked against enabled reasons with status "C" in
                    // checkDataMustInput.
                    modifyDetailEntity.set("acctmodifyreason", modifyPayDetail.getAcctModifyReasonId());
                    // Attachment ids are turned into attachment rows by setAttachmentFields; an
                    // empty list adds nothing.
                    setAttachmentFields(modifyDetailEntity, modifyPayDetail.getAttachmentFields());
                    // 薪资档案
                    modifyDetailEntity.set("salaryfilehis", modifyPayDetail.getSalaryFileHis());
                    // 发放明细
                    modifyDetailEntity.set("paydetail", payDetail);
                    // Values from the DTO come from the filtered pay detail in
                    // buildModifyPayDetailData.
                    modifyDetailEntity.set("caltask", modifyPayDetail.getCalTaskId());
                    // 银行卡信息
                    modifyDetailEntity.set("perbankcard", modifyPayDetail.getPerBankcardId());
                    // 人员联系方式
                    modifyDetailEntity.set("percontact",modifyPayDetail.getPerContactId());
                    // 变更后的银行卡
                    modifyDetailEntity.set("modifyperbankcard",modifyPayDetail.getModifyPerBankCard());
                    // 加入变更单分录
                    modifyDetailCollection.add(modifyDetailEntity);

                    // 发薪明细号（pk)和对应的变更单号
                    oldPayDetailAndRelatedModifyBillMap.put(payDetailId, id);
                    // Uses each row's own way here, unlike the page path, which uses the first
                    // row. Way "1" gets no notice.
                    if (!SWCStringUtils.equals(modifyPayDetail.getAcctModifyWay(), "1")) {
                        Long personId = modifyPayDetail.getPersonId();
                        StringBuilder repeatedMsgKey = new StringBuilder();
                        // The key is person, handler and original card id. For example, person 7,
                        // handler 9 and card 5 give "7,9,5".
                        repeatedMsgKey.append(personId).append(',')
                                .append(modifyPayDetail.getHandlerId()).append(',')
                                .append(modifyPayDetail.getPerBankcardId());
                        // Set.add returns true only the first time a key is seen, so repeated keys
                        // queue a single notice.
                        if (calRepeatedSet.add(repeatedMsgKey.toString())) {
                            payDetailAndPersonMap.put(payDetailId, personId);
                        }
                    }
                }

                // 准备最后的save
                String acctModifyKey;
                // Ways "1" and "2" go to group "2", which is saved, submitted to workflow and set
                // to "B". Any other way goes to group "3", which is applied directly.
                if ("1".equals(modifyWay) || "2".equals(modifyWay)) {
                    acctModifyKey = "2";
                } else {
                    acctModifyKey = "3";
                }
                // getOrDefault followed by put creates the collection on first use and then keeps
                // adding to it.
                DynamicObjectCollection acctModifyBillList = acctModifyBillListMap.getOrDefault(acctModifyKey,new DynamicObjectCollection());
                acctModifyBillList.add(bankAccountModifyBill);
                acctModifyBillListMap.put(acctModifyKey,acctModifyBillList);
            }
        }

        // Runs the same save, apply and submit sequence as the page path. Null means success.
        String errorLevel = genBankAccountModifyBill(helper, acctModifyBillListMap, oldPayDetailAndRelatedModifyBillMap);
        if(errorLevel==null){
            // 如果有需要，发送变更消息
            sendNoticeIfNotHandedByEmployeeHimself(payDetailAndPersonMap);

            // Only results that are still successful get a bill id. A pay detail missing from the
            // link map gets 0.
            resultMap.forEach((payDetailId,result)->{
                if(result.getModifySuccess()){
                    Long billId = oldPayDetailAndRelatedModifyBillMap.getOrDefault(payDetailId,0L);
                    result.setModifySuccess(true);
                    result.setAcctModifyBillId(billId);
                }
            });
        }else {
            // A generation failure becomes a KDBizException, which ends the whole API call. The
            // first-phase transaction has already been rolled back or closed by then.
            throw new KDBizException(errorLevel);
        }
    }
    /**
     * The checks run in order: duplicates, eligibility, required fields, same card. Each step
     * skips results that have already failed. Only the survivors are grouped, turned into bills
     * and logged.
     */
    private static Map<Long, ModifySdkResultDTO> checkAndBuildModifyPayDetailData(List<Map<String, Object>> dataList,
                                                                 Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable){
        // 返回结果
        Map<Long, ModifySdkResultDTO> resultMap = new HashMap<>(16);
        // MapUtils.getLong gives null for a missing or non-numeric id, so null can become a result
        // key.
        for(Map<String, Object> modifyData : dataList){
            Long payDetailId = MapUtils.getLong(modifyData,"payDetailId");
            // Every id gets a result on first sight. Later steps read its getModifySuccess flag.
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if(modifySdkResultDTO == null){
               resultMap.put(payDetailId,ModifySdkResultDTO.getInstance(payDetailId,null));
            }else {
                // A second request row with the same id marks the shared result failed with code
                // 40001. Later steps skip it, so neither row is processed.
                modifySdkResultDTO.setModifySuccess(false);
                modifySdkResultDTO.setErrorCode("40001");
                modifySdkResultDTO.setErrorMsg(ResManager.loadKDString("发放明细存在重复数据，无法变更银行卡。","BankAccountModifyHelper_2",
                        "swc-hsas-business"));
            }
        }

        // Collects the ids whose results are still successful, for the eligibility query.
        Set<Long> payDetailIdSet = new HashSet<>(16);
        resultMap.forEach((payDetailId,result)->{
            if(result.getModifySuccess()){
                payDetailIdSet.add(payDetailId);
            }
        });
        // If every row failed, the method returns before any base-data query, bill or log.
        if(payDetailIdSet.isEmpty()){
            return resultMap;
        }
        // 扩展点
        BankAccountModifyFilterEvent filterEvent = beforeBankAccountModifyFilterEvent();
        // Applies the same eligibility filter as queryValidPkIdList, including extension changes,
        // to the remaining ids.
        List<QFilter> filterList = getModifyPerBankCardFilter(payDetailIdSet, filterEvent);
        // 发放明细map
        Map<Long,DynamicObject> payDetailMap =
                getBaseDataMap("hsas_paydetail","id","id,number,salaryfilehis,caltask,perbankcard,abandonedstatus,abandonedres",filterList.toArray(new QFilter[0]));

        // 变更原因
        Map<Long, DynamicObject> acctModifyReasonMap =
                getBaseDataMap("hsbs_acctmodifyreason","id","id",
                        getBaseDataIdQFilter("acctModifyReasonId","id",dataList, resultMap).toArray());
        // 处理人
        Map<Long, DynamicObject> handlerMap =
                getBaseDataMap("bos_user","id","id",
                        getBaseDataIdQFilter("handlerId","id",dataList, resultMap).toArray());

        // Matches requested cards by boid. The resulting map is keyed by boid, not by the row id.
        QFilter modifyPerBankCardFilter = getBaseDataIdQFilter("modifyPerBankCardId","boid",dataList, resultMap);
        // Adds version, data-status and delete-flag conditions to the status "C" and enable "1"
        // conditions from getBaseDataIdQFilter.
        modifyPerBankCardFilter.and(new QFilter("iscurrentversion","=","0"));
        modifyPerBankCardFilter.and(new QFilter("datastatus","=","1"));
        modifyPerBankCardFilter.and(new QFilter("isdelete","=","0"));
        // 修改后的银行卡
        Map<Long, DynamicObject> modifyPerBankCardMap =
                getBaseDataMap("hrpi_perbankcard","boid",
                        "id,person,employee,boid,bankdeposit",modifyPerBankCardFilter.toArray());

        // 校验数据
        checkDataMustInput(dataList, resultMap, acctModifyReasonMap, handlerMap, modifyPerBankCardMap,payDetailMap);

        // filter之后，payDetailMap没有的，肯定是不满足条件
        resultMap.forEach((payDetailId,result)->{
            // A pay detail still successful but missing from the filtered query failed eligibility
            // and gets code 40003. Required-field failures were recorded earlier and keep 40002.
            if(result.getModifySuccess() && payDetailMap.get(payDetailId) == null){
                result.setModifySuccess(false);
                result.setErrorCode("40003");
                // Results that already failed keep their first error code and message.
                result.setErrorMsg(ResManager.loadKDString("发放明细不符合变更条件，无法变更银行卡。" , "BankAccountModifyHelper_3",
                        "swc-hsas-business"));
            }
        });

        // The same-card check runs after eligibility, so it only sees pay details that were
        // loaded.
        checkPerBankCard(dataList,resultMap,payDetailMap,modifyPerBankCardMap);

        // 构建封装数据
        buildModifyPayDetailData(dataList, resultMap, payDetailMap,modifyPerBankCardMap,modifyWayGroupTable);

        // 处理变更数据
        dealModifyData(modifyWayGroupTable, resultMap);

        // 记录操作日志
        resultMap.forEach((payDetailId,result)->{
            // One operation log entry is written for each successful pay detail, after bills have
            // been generated.
            if(result.getModifySuccess()){
                MultiLangEnumBridge enumBridge = new MultiLangEnumBridge(
                        "编号%s，变更银行卡成功",
                        "BankAccountModifyHelper_11",
                        "swc-hsas-business");
                MultiLangEnumBridge enumBridgeOpName =  new MultiLangEnumBridge(
                        "变更银行卡",
                        "BankAccountModifyHelper_10",
                        "swc-hsas-business");
                // Success at this point means the pay detail passed the eligibility check, so its
                // row is in the map and number can be read.
                SWCOpLogServiceHelper.addOpLog("/UHMBBGZQ65X","hsas_paydetail","modifyPayDetailBankCard",enumBridgeOpName,
                        "",enumBridge,new String[]{payDetailMap.get(payDetailId).getString("number")});

            }
        });

        return resultMap;
    }


    /**
     * Fails way-"3" rows whose target card is the one the pay detail already uses.
     */
    private static void checkPerBankCard(List<Map<String, Object>> dataList,
                                         Map<Long, ModifySdkResultDTO> resultMap,
                                         Map<Long, DynamicObject> payDetailMap,
                                         Map<Long, DynamicObject> modifyPerBankCardMap){


        for (Map<String, Object> modifyData : dataList) {

            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            // Rows already failed or without a result are left unchanged.
            if(modifySdkResultDTO==null || !modifySdkResultDTO.getModifySuccess()){
                continue;
            }

            String acctModifyWay = MapUtils.getString(modifyData, "acctModifyWay");
            // Only way "3" names a target card, so other ways are not checked.
            if ("3".equals(acctModifyWay)) {
                DynamicObject perBankCard = modifyPerBankCardMap.get(MapUtils.getLong(modifyData, "modifyPerBankCardId"));
                DynamicObject payDetail = payDetailMap.get(payDetailId);
                // A missing card or pay detail is skipped here; those cases are handled by other
                // checks.
                if(perBankCard == null || payDetail == null){
                    continue;
                }
                Long perBankCardId = perBankCard.getLong("id");
                // Compares the target card's row id, not its boid, with the pay detail's current
                // card id.
                if (perBankCardId.equals(payDetail.getLong("perbankcard.id"))) {
                    // Fails with code 40004, which replaces the success state but no earlier
                    // error.
                    modifySdkResultDTO.setModifySuccess(false);
                    modifySdkResultDTO.setErrorCode("40004");
                    modifySdkResultDTO.setErrorMsg(ResManager.loadKDString("选择的银行卡信息与原银行卡信息一致，无法变更银行卡。",
                            "BankAccountModifyHelper_9",
                            "swc-hsas-business"));
                }
            }
        }
    }


    /**
     * Lists, for each surviving row, the labels of fields that are missing or unusable. A
     * non-empty list fails the row with code 40002.
     */
    private static void checkDataMustInput(List<Map<String, Object>> dataList, Map<Long, ModifySdkResultDTO> resultMap,
                                           Map<Long, DynamicObject> acctModifyReasonMap, Map<Long, DynamicObject> handlerMap,
                                           Map<Long, DynamicObject> modifyPerBankCardMap, Map<Long, DynamicObject> payDetailMap){

        for (Map<String, Object> modifyData : dataList){
            // A fresh list per row, so labels never carry over from one row to the next.
            List<String> errorList = new ArrayList<>(10);

            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            // Rows already failed keep their original error.
            if(modifySdkResultDTO==null || !modifySdkResultDTO.getModifySuccess()){
                continue;
            }

            // The reason must be among the enabled reasons with status "C" loaded for the
            // surviving rows. A missing id also fails this check.
            if(acctModifyReasonMap.get(MapUtils.getLong(modifyData,"acctModifyReasonId")) == null){
                errorList.add(ResManager.loadKDString("变更原因",
                        "BankAccountModifyHelper_4",
                        "swc-hsas-business"));
            }

            String acctModifyWay = MapUtils.getString(modifyData,"acctModifyWay");
            // Ways other than "1", "2" and "3", including a missing way, are reported as an
            // invalid way.
            if(!"1".equals(acctModifyWay) && !"2".equals(acctModifyWay) && !"3".equals(acctModifyWay)){
                errorList.add(ResManager.loadKDString("变更方式",
                        "BankAccountModifyHelper_5",
                        "swc-hsas-business"));
            }

            // A handler is required only for way "2". Way "1" uses the employee's own user and way
            // "3" the current user.
            if("2".equals(acctModifyWay) && handlerMap.get(MapUtils.getLong(modifyData,"handlerId")) == null){
                errorList.add(ResManager.loadKDString("处理人",
                        "BankAccountModifyHelper_6",
                        "swc-hsas-business"));
            }

            // Way "3" needs a target card that was found by boid and belongs to the same
            // employment as the pay detail.
            if("3".equals(acctModifyWay)){
                DynamicObject perBankCard = modifyPerBankCardMap.get(MapUtils.getLong(modifyData,"modifyPerBankCardId"));
                if(perBankCard == null){
                    errorList.add(ResManager.loadKDString("变更后银行卡",
                            "BankAccountModifyHelper_7",
                            "swc-hsas-business"));
                }else {
                    // 修改的银行卡人员须和原发放明细人员一致
                    DynamicObject payDetail = payDetailMap.get(payDetailId);
                    // If the pay detail was not loaded, the employee check is skipped; the
                    // eligibility step fails the row afterwards.
                    if(payDetail != null){
                        Long employeeId = perBankCard.getLong("employee.id");
                        // Compares the card's employee with the employee on the pay detail's
                        // salary file; a mismatch reuses the target-card label.
                        if(!employeeId.equals(payDetail.getLong("salaryfilehis.employee.id"))){
                            errorList.add(ResManager.loadKDString("变更后银行卡",
                                    "BankAccountModifyHelper_7",
                                    "swc-hsas-business"));
                        }
                    }
                }
            }

            if(!errorList.isEmpty()){
                modifySdkResultDTO.setModifySuccess(false);
                modifySdkResultDTO.setErrorCode("40002");
                // Quotes each label and separates them. For example, two labels a and b give “a”
                // 、“b”.
                StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
                errorList.forEach(joiner::add);
                // Inserts the joined labels into the localized message. Locale.ROOT keeps the
                // formatting independent of the server locale.
                modifySdkResultDTO.setErrorMsg(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s字段为空或不可用，无法变更银行卡。","BankAccountModifyHelper_8",
                        "swc-hsas-business"),joiner.toString()));
            }

        }


    }


    private static void buildModifyPayDetailData(List<Map<String, Object>> dataList, Map<Long, ModifySdkResultDTO> resultMap, Map<Long, DynamicObject> payDetailMap,
                                                 Map<Long, DynamicObject> modifyPerBankCardMap, Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable){
        // 人员联系方式
        List<Long> personIdList = payDetailMap.values().stream()
                .map(payDetail -> payDetail.getLong("salaryfilehis.person.id")).distinct().collect(Collectors.toList());
        // Contacts are looked up for the persons of every loaded pay detail, including ones that
        // failed later checks.
        Map<Long, Long> perContactMap = getPerContactMapByPersonIds(personIdList);
        // 变更方式分组
        Map<String,List<ModifyPayDetailDTO>> modifyWayGroupMap = new HashMap<>(16);
        // 封装数据
        for (Map<String, Object> modifyData : dataList) {
            // Only rows whose result is still successful become DTOs; the rest are ignored.
            Long payDetailId = MapUtils.getLong(modifyData,"payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if(modifySdkResultDTO != null && modifySdkResultDTO.getModifySuccess()){
                ModifyPayDetailDTO payDetailDTO = new ModifyPayDetailDTO();
                // The DTO first takes its fields from the request map; the fields set below come
                // from loaded data.
                payDetailDTO.setValueByMap(modifyData);
                // The target card is looked up by boid. Ways other than "3" usually have none, and
                // the field stays unset.
                DynamicObject perBankCard = modifyPerBankCardMap.get(MapUtils.getLong(modifyData, "modifyPerBankCardId"));
                if(perBankCard!=null){
                    payDetailDTO.setModifyPerBankCard(perBankCard);
                }
                DynamicObject payDetail = payDetailMap.get(payDetailId);
                // Pay detail values come from the filtered query, not from the request.
                if(payDetail != null){
                    payDetailDTO.setPayDetail(payDetail);
                    payDetailDTO.setSalaryFileHis(payDetail.getLong("salaryfilehis.id"));
                    payDetailDTO.setPersonId(payDetail.getLong("salaryfilehis.person.id"));
                    payDetailDTO.setCalTaskId(payDetail.getLong("caltask.id"));
                    payDetailDTO.setPerBankcardId(payDetail.getLong("perbankcard.id"));
                    // Can be null when the person has no contact row.
                    payDetailDTO.setPerContactId(perContactMap.get(payDetail.getLong("salaryfilehis.person.id")));
                }
                String acctModifyWay = MapUtils.getString(modifyData, "acctModifyWay");
                // Groups the DTOs by their requested way; getOrDefault plus put creates each list
                // on first use.
                List<ModifyPayDetailDTO> detailList = modifyWayGroupMap.getOrDefault(acctModifyWay, new ArrayList<>(10));
                detailList.add(payDetailDTO);
                modifyWayGroupMap.put(acctModifyWay,detailList);
            }
        }

        List<ModifyPayDetailDTO> modifyPayDetailList;
        // 处理员工id 处理人等无需填写的字段
        modifyPayDetailList = modifyWayGroupMap.get("1");
        if(!CollectionUtils.isEmpty(modifyPayDetailList)){
            Map<Long, Long> userIdMap = getUserIdMapByPersonIds(modifyPayDetailList.stream().map(ModifyPayDetailDTO::getPersonId).collect(Collectors.toList()));
            // Persons without a linked user get handler 0. They are still grouped and billed under
            // that id.
            modifyPayDetailList.forEach(data -> data.setHandlerId(userIdMap.getOrDefault(data.getPersonId(), 0L)));
        }
        // For way "3", the handler is the current request user. Way "2" keeps whatever handler
        // setValueByMap took from the input.
        modifyPayDetailList = modifyWayGroupMap.get("3");
        if(!CollectionUtils.isEmpty(modifyPayDetailList)){
            // 当前登录用户
            long currUserId = RequestContext.get().getCurrUserId();
            modifyPayDetailList.forEach(data -> data.setHandlerId(currUserId));
        }

        // Regroups the DTOs into way, then handler, then list. dealModifyData turns each handler
        // list into one bill.
        modifyWayGroupMap.forEach((modifyWay,detailList)->{
            detailList.forEach(detail->{
                Long handlerId = detail.getHandlerId();
                // The inner map and list are created on first use and put back every time, so
                // repeated handlers end up in one list.
                Map<Long, List<ModifyPayDetailDTO>> handlerMap = modifyWayGroupTable.getOrDefault(modifyWay,new HashMap<>(16));
                List<ModifyPayDetailDTO> modifyPayDetails = handlerMap.getOrDefault(handlerId, new ArrayList<>(10));
                modifyPayDetails.add(detail);
                handlerMap.put(handlerId, modifyPayDetails);
                modifyWayGroupTable.put(modifyWay,handlerMap);
            });
        });

    }


    /**
     * Collects the values of the named request field for rows still successful, for use in an "in"
     * filter on idKey.
     */
    private static QFilter getBaseDataIdQFilter(String field, String idKey, List<Map<String, Object>> dataList,
                                                Map<Long, ModifySdkResultDTO> resultMap){
        Set<Long> idSet = new HashSet<>(16);
        for(Map<String, Object> modifyData : dataList){
            Long payDetailId = MapUtils.getLong(modifyData,"payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if(modifySdkResultDTO != null && modifySdkResultDTO.getModifySuccess()){
                // A row missing the field adds null to the set; no record can match it.
                idSet.add(MapUtils.getLong(modifyData, field));
            }
        }

        // An empty set matches nothing, so the lookup map comes back empty and the rows fail their
        // field check.
        QFilter filter = new QFilter(idKey, "in", idSet);
        // Only records with status "C" and enable "1" can be found, so disabled or unapproved base
        // data counts as missing.
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return filter;
    }


    /**
     * Runs one query and keys the rows by the given field, such as "id" or "boid". Rows with the
     * same key overwrite each other.
     */
    private static Map<Long, DynamicObject> getBaseDataMap(String entityName, String idKey,String selectProperties, QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        // The filters decide what is returned; the map has no entry for a requested id that was
        // not found.
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> mapData = new HashMap<>(16);
        for (DynamicObject data : query) {
            // getLong is read from each row, so every row must carry the key field among the
            // selected properties.
            mapData.put(data.getLong(idKey), data);
        }
        return mapData;
    }

    /**
     * 设置附件字段
     */
    private static void setAttachmentFields(DynamicObject modifyDetailEntity, List<Long> attachmentFields) {
        // A null or empty list leaves the entry's attachment collection unchanged.
        if(CollectionUtils.isEmpty(attachmentFields)){
            return;
        }
        // New rows must use the collection's own row type to be accepted into it.
        DynamicObjectCollection attachmentFieldCol = modifyDetailEntity.getDynamicObjectCollection("attachmentfield");
        DynamicObjectType dynamicObjectType = attachmentFieldCol.getDynamicObjectType();
        // The attachment entity type is used to create reference objects that carry only an id.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_attachment");
        for (Long attachmentFieldId : attachmentFields) {
            DynamicObject instance = new DynamicObject(dynamicObjectType);
            // Each reference object is created empty and given only the attachment id, which is
            // enough to link the existing attachment.
            DynamicObject attachmentField = (DynamicObject)mainEntityType.createInstance();
            attachmentField.set("id",attachmentFieldId);
            // The reference goes into the row's fbasedataid field, and each id adds one row.
            instance.set("fbasedataid", attachmentField);
            attachmentFieldCol.add(instance);
        }
    }


}
