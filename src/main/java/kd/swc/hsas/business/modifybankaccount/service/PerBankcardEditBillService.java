/*
 * Reads and drives personal bank card change bills of entity hsas_perbceditbill. The read methods
 * list or test a person's bills in statuses D, E or C, and load one bill's detail. The write path,
 * abandonAndSubmitNewEditBill, first discards the D-status bills that reference a bank card, then
 * checks for a workflow definition, and then calls generatePersonalBankCardEditBill. That method
 * builds one new bill with a single entry row from a parameter map, uploads its attachments and
 * runs the submit operation. The service keeps no state between calls.
 */
package kd.swc.hsas.business.modifybankaccount.service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.helper.PerBankCardEditBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc: 个人银行卡变更申请单服务类
 */
public class PerBankcardEditBillService {

    /**
     * 根据人员id，查询该人员所有进行中的银行卡变更申请单
     *
     * @param personId
     */
    public DynamicObjectCollection getPerBankCardEditBillByPersonId(Long personId) {
        // For a null or 0 id the result is an empty collection, never null, and no query runs.
        DynamicObjectCollection billCol = new DynamicObjectCollection();
        if (personId == null || personId.longValue() == 0) {
            return billCol;
        }
        String selectFields = "id,billno,billstatus,createtime,edittype";
        // The order of this list is also the sort priority used below.
        List<String> billStatusList = Arrays.asList("D", "E", "C");
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("billstatus", "in", billStatusList));
        DynamicObjectCollection collection =
                PerBankCardEditBillHelper.getEditBillByFilter(selectFields, new QFilter[] { filter }, null);

        // The sort key is the status's index in the list. Bills in C, D and E get 2, 0 and 1, so D
        // bills come first, then E, then C. Within one status the newest createtime comes first.
        Comparator<DynamicObject> billStatusSort = Comparator.comparing(data -> billStatusList.indexOf(data.getString("billstatus")));
        billCol.addAll((Collection<DynamicObject>) collection.stream()
                .sorted(billStatusSort.thenComparing(data -> data.getDate("createtime"), Comparator.reverseOrder()))
                .collect(Collectors.toList()));
        return billCol;
    }

    /**
     * 根据人员id，判断该人员是否有进行中的银行卡变更申请单
     *
     * @param personId
     */
    public boolean havePerBankCardEditBillByPersonId(Long personId) {
        if (personId == null || personId.longValue() == 0) {
            return false;
        }
        // Uses the same three statuses as the list query, so this returns true exactly when that
        // list would be non-empty.
        List<String> billStatusList = Arrays.asList("D", "E", "C");
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("billstatus", "in", billStatusList));
        return PerBankCardEditBillHelper.getHaveEditBillByFilter(new QFilter[] { filter });
    }

    /**
     * 根据表单id，获取该变更申请单详情
     *
     * @param billId
     */
    public DynamicObject getPerBankCardEditBillDetailById(Long billId) {
        String selectFields = "id,billno,failmsg,billstatus,createtime,edittype,entryentity.perbankcard,entryentity.modifybankaccount,entryentity.modifybank,entryentity.modifyreceivername,entryentity.modifyreltype,entryentity.modifycardpurposemul,entryentity.description";
        QFilter filter = new QFilter("id", "=", billId);
        return PerBankCardEditBillHelper.getEditBillDetailByFilter(selectFields, new QFilter[] { filter }, null);
    }

    /**
     * 根据银行卡id，获取该银行卡关联下的单据列表
     *
     * @param perBankCardId
     */
    public DynamicObject[] getPerBankCardEditBillByPerBankCardId(Long perBankCardId) {
        if (perBankCardId == null || perBankCardId.longValue() == 0) {
            return null;
        }
        String selectFields = "id,billstatus,auditstatus";
        // Matches the card through the entry's boid and keeps only status D bills, which are the
        // ones abandonEditBillByPerBankCardId discards.
        QFilter filter = new QFilter("entryentity.perbankcard.boid", "=", perBankCardId);
        filter.and(new QFilter("billstatus", "=", "D"));
        return PerBankCardEditBillHelper.getEditBillDetailArrayByFilter(selectFields, new QFilter[] { filter }, null);
    }

    /**
     * 根据银行卡id，弃用银行卡关联下的单据列表
     *
     * @param perBankCardId
     */
    public OperationResult abandonEditBillByPerBankCardId(Long perBankCardId) {
        OperationResult result = new OperationResult();
        // 根据银行卡boid获取关联的单据列表
        DynamicObject[] billDataArray = getPerBankCardEditBillByPerBankCardId(perBankCardId);
        // A null or empty lookup result counts as success, and the workflow check is skipped.
        if (billDataArray != null && billDataArray.length > 0) {
            // 检查是否有可用的审批流程
            Boolean existProcDef = WorkflowServiceHelper.existProcDefByEntityNumber("hsas_perbceditbill");
            // This check runs only when there is something to discard.
            if (!existProcDef) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("无可用审批流程，操作失败，请联系管理员。",
                        "PerBankcardEditBillService_0", "swc-hsas-business"));
                return result;
            }
            // 放弃
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            // All matched bills are discarded in one operation call, and that call's result is
            // returned as is.
            result = opImpl.localInvokeOperation("discard", billDataArray, operateOption);

        } else {
            result = new OperationResult();
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 根据银行卡boid和id，放弃旧变更申请单，并提交新变更申请单
     *
     * @param param
     */
    public OperationResult abandonAndSubmitNewEditBill(Map<String, Object> param) {
        OperationResult result = new OperationResult();
        // A null map fails without any message.
        if (param == null) {
            result.setSuccess(false);
            return result;
        }
        Map<String, Object> bankcardMap = (Map<String, Object>) param.get("bankcard");
        // A missing key defaults to 0L. getPerBankCardEditBillByPerBankCardId then returns null,
        // abandon reports success, and a new bill is created with nothing discarded. The value
        // must already be a Long for the cast to succeed.
        Long perBankCardId = (Long) bankcardMap.getOrDefault("perbankcard.id", 0L);
        // 放弃旧变更申请单
        OperationResult abandonResult = abandonEditBillByPerBankCardId(perBankCardId);
        if (abandonResult.isSuccess()) {
            // Repeated here because the abandon step skips its own check when no bills matched.
            Boolean existProcDef = WorkflowServiceHelper.existProcDefByEntityNumber("hsas_perbceditbill");
            if (!existProcDef) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("无可用审批流程，操作失败，请联系管理员。",
                        "PerBankcardEditBillService_0", "swc-hsas-business"));
                return result;
            }
            // 新建变更申请单，并提交
            result = generatePersonalBankCardEditBill(param);
            // A failed submit is returned unchanged so its messages reach the caller. On success a
            // fresh result replaces it, and the submit result's details are dropped.
            if (!result.isSuccess()) {
                return result;
            }
            result = new OperationResult();
            result.setSuccess(true);
            return result;
        } else {
            return abandonResult;
        }
    }

    /**
     * 生成个人银行变更单，并提交单据
     *
     * @param param 需要生成字段的map
     */
    public OperationResult generatePersonalBankCardEditBill(Map<String, Object> param) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
        DynamicObject newEditBill = helper.generateEmptyDynamicObject();
        // The bill id comes from the caller rather than being generated here, and the attachments
        // below are filed under this id.
        newEditBill.set("id", param.get("id"));
        Long personId = (Long) param.get("person");
        newEditBill.set("person", param.get("person"));
        newEditBill.set("employee", param.get("employee"));
        // A remote call returns the person's primary employment relation, and only its adminorg_id
        // value is used.
        Map<String, Object> data = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getPrimaryEmpposorgrel", new Object[] { personId });
        newEditBill.set("adminorg", data.get("adminorg_id"));
        newEditBill.set("edittype", param.get("edittype"));
        Date date = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        newEditBill.set("creator", userId);
        newEditBill.set("modifier", userId);
        newEditBill.set("createtime", date);
        newEditBill.set("modifytime", date);
        // The bill starts in status A with audit status B, and the submit operation below moves it
        // on from there.
        newEditBill.set("billstatus", "A");
        newEditBill.set("auditstatus", "B");
        Map<Long, Long> perContactMap = BankAccountModifyHelper.getPerContactMapByPersonIds(Collections.singletonList(personId));
        // The value is null when the person has no entry in the contact map.
        newEditBill.set("percontact", perContactMap.get(personId));
        DynamicObjectCollection entryCol = newEditBill.getDynamicObjectCollection("entryentity");

        Map<String, Object> bankcardMap = (Map<String, Object>) param.get("bankcard");
        buildEditBillEntry(helper, entryCol, bankcardMap);
        // Attachments are stored before submit, under the id read back from the bill, so both
        // share one key.
        buildAttachmentDataFromEdit((List<Map<String, Object>>) bankcardMap.get("attachment"),  newEditBill.getLong("id"));
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");

        return opImpl.localInvokeOperation("submit", new DynamicObject[] { newEditBill }, operateOption);
    }

    private void buildEditBillEntry(SWCDataServiceHelper helper, DynamicObjectCollection entryCol,
                                    Map<String, Object> bankcardMap) {
        // Each bill gets exactly one entry row, with seq 1.
        DynamicObject entry = helper.generateEmptyEntryDynamicObject("entryentity");
        entry.set("seq", 1);
        // Stores the card's vid, whereas getPerBankCardEditBillByPerBankCardId looks bills up by
        // the card's boid.
        entry.set("perbankcard", bankcardMap.get("perbankcard.vid"));
        entry.set("modifybankaccount", bankcardMap.get("bankcardnum"));
        entry.set("modifybank", bankcardMap.get("bankdeposit.id"));
        entry.set("modifyreceivername", bankcardMap.get("username"));
        entry.set("modifyreltype", bankcardMap.get("accountrelation.id"));
        // The return value is ignored because the rows are added into the entry's own collection.
        // A null or empty id list adds nothing.
        getMulBaseDataDyColl(
                entry.getDynamicObjectCollection("modifycardpurposemul"),
                (List<Long>) bankcardMap.get("cardpurpose.id"), "hbss_bankpurpose");
        entry.set("description",  bankcardMap.get("description"));
        entryCol.add(entry);
    }

    private DynamicObjectCollection getMulBaseDataDyColl(DynamicObjectCollection dyColl, List<Long> fieldValueIds,
            String mulBaseDataName) {
        // Returns a new empty collection and leaves dyColl untouched.
        if (CollectionUtils.isEmpty(fieldValueIds)) {
            return new DynamicObjectCollection();
        }
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (Long fieldValueId : fieldValueIds) {
            DynamicObject mulBaseDataDy = new DynamicObject(dynamicObjectType);
            // Each id becomes one row, even when it yields no reference. For ids [3, 0] there are
            // two rows, and the second has a null fbasedataid.
            mulBaseDataDy.set("fbasedataid", this.getDynamicObjectById(mulBaseDataName, fieldValueId));
            dyColl.add(mulBaseDataDy);
        }
        return dyColl;
    }

    private DynamicObject getDynamicObjectById(String entityName, Long id) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // Builds an object holding only the type and primary key, without loading any data in this
        // method.
        return (id == null || id.longValue() == 0) ? null : new DynamicObject(type, id);
    }

    private void buildAttachmentDataFromEdit(List<Map<String, Object>> sourceAttachCol, Long pkId) {
        // A null or empty list means nothing is uploaded.
        if (CollectionUtils.isEmpty(sourceAttachCol)) {
            return;
        }
        // Must run first, because it rewrites the URLs and fields in the same maps that upload
        // receives.
        cacheAttachmentDataFromEdit(sourceAttachCol, pkId);
        AttachmentServiceHelper.upload("hsas_perbceditbill", pkId, "attachmentpanel", sourceAttachCol);
    }

    private void cacheAttachmentDataFromEdit(List<Map<String, Object>> sourceAttachCol, Long pkId) {
        sourceAttachCol.forEach(attach -> {
            // String.valueOf turns a missing url into the text "null". That text is not empty and
            // lacks the temp marker, so it is kept as it is.
            String url = String.valueOf(attach.get("url"));
            String name = String.valueOf(attach.get("name"));
            // Only temp download URLs are copied into permanent file storage; any other URL is
            // kept.
            if (SWCStringUtils.isNotEmpty(url) && url.contains("tempfile/download.do?configKey")) {
                // 临时文件转存到正式文件服务
                url = AttachmentServiceHelper.saveTempToFileService(url, "hsas",
                        "hsas_perbceditbill", pkId, name);
            }
            // The caller's maps are changed in place, so the list passed in holds the rewritten
            // values afterwards.
            attach.put("url", url);
            attach.put("fattachmentpanel", "attachmentpanel");
            attach.put("entityNum", "hsas_perbceditbill");
            attach.put("billPkId", String.valueOf(pkId));
            attach.put("lastModified", System.currentTimeMillis());
            attach.put("status", "success");
            attach.put("client", null);
            setAttachmentData(attach);
        });
    }

    private void setAttachmentData(Map<String, Object> attachmentData) {
        String url = String.valueOf(attachmentData.get("url"));
        // A missing previewurl becomes the text "null" and passes through getRelativePath
        // unchanged.
        String previewUrl = String.valueOf(attachmentData.get("previewurl"));
        attachmentData.put("url", getRelativePath(url));
        attachmentData.put("previewurl", getRelativePath(previewUrl));
    }

    /**
     * Reduces a URL to the decoded value of its path parameter. For example,
     * "x?path=%2F%2Fa%2Fb.png&kdedcba=1" becomes "%2F%2Fa%2Fb.png", then "//a/b.png" after
     * decoding, and finally "/a/b.png".
     */
    private String getRelativePath(String url) {
        if (SWCStringUtils.isEmpty(url)) {
            return url;
        }
        if (url.contains("path=")) {
            int pathStart = url.indexOf("path=");
            // The end marker is searched from pathStart, so an earlier occurrence of it is
            // ignored. Without the marker, everything up to the end of the URL is kept.
            int pathEnd = url.indexOf("&kdedcba", pathStart);
            url = pathEnd >= 0 ? url.substring(pathStart, pathEnd) : url.substring(pathStart);
            if (url.startsWith("path=")) {
                url = url.replaceFirst("path=", "");
            }
        }
        try {
            // URLs without path= are decoded whole. URLDecoder also turns '+' into a space. Every
            // Java runtime supports UTF-8, so the catch below is not reached in practice.
            String decode = URLDecoder.decode(url, "UTF-8");

            // Collapses any run of leading slashes to a single slash.
            while (decode.startsWith("//")) {
                decode = decode.substring(1);
            }
            return decode;
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

}
