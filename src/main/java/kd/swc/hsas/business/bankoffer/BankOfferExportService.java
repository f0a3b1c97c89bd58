/*
 * Exports pay detail records through bank offer templates. An extension hook may first split the
 * selected people across templates. Then, for each template, the eligible records are marked as
 * exporting, saved, and handed to a BankOfferExportThread on the common export pool. Progress,
 * cancel flags, the background task id, batch ids and error details are kept in the app cache
 * keyed by the record id. Ids that no template exported are turned into error entries afterwards
 * and counted against the progress. checkPayDetailByBankOfferTpl is the only public method and
 * runs the private steps in a fixed order.
 */
package kd.swc.hsas.business.bankoffer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.paydetail.IBankOfferExtService;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEvent;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitResult;
import kd.swc.hsas.business.bankoffer.thread.BankOfferExportThread;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class BankOfferExportService {

    private static final Log logger = LogFactory.getLog(BankOfferExportService.class);

    /**
     * Header field keys that are skipped when Excel header fields are collected, so they are not
     * added as pay detail fields.
     */
    private static final HashSet NOT_PAY_DETAIL_FILED;

    static{
        NOT_PAY_DETAIL_FILED = new LinkedHashSet(16);
        NOT_PAY_DETAIL_FILED.add("totalnum");
        NOT_PAY_DETAIL_FILED.add("exportdate");
    }

    /**
     * Runs the whole export for one record. payDetailIds is changed in place, because exported ids
     * are removed. selectBankList may be cleared and refilled from the split result, so callers
     * should not expect either list to keep its original contents.
     */
    public void checkPayDetailByBankOfferTpl(List<Long> payDetailIds, List<BankOfferSelectTplDTO> selectBankList,
                                             String recordId, IFormView view,
                                             Map<String, Object> customParam) {
        // All state for one run lives in this cache; when no cache exists for the record, the
        // method returns without doing anything and shows no message.
        ISWCAppCache iSWCAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        if (iSWCAppCache == null){
            return;
        }
        // The extension gets a read-only view of the ids and reports back by filling the event's
        // split flag, split results and per-id error map, which the steps below read.
        BankOfferExportSplitEvent exportSplitEvent = new BankOfferExportSplitEvent(Collections.unmodifiableList(payDetailIds));
        beforeBankOfferSplit(exportSplitEvent);

        Map<Long, String> payDetailErrorMap = exportSplitEvent.getPayDetailErrorMap();
        // 报盘人员总数
        int totalNum = payDetailIds.size();

        // 参与报盘的模板map
        Map<Long, DynamicObject> bankOfferTplMap = buildBankOfferTplMap(exportSplitEvent, selectBankList);
        // 每一个模板对应的人员列表
        Map<String, List<Long>> dataSourceMap = new HashMap<>(selectBankList.size());
        // The template map must be built first, because split validation looks up each split
        // template in it. On success selectBankList is replaced by one entry per split result, and
        // dataSourceMap holds each entry's id list.
        boolean isSpilt = buildBankOfferSelectTpl(exportSplitEvent, payDetailIds, bankOfferTplMap, selectBankList,
                dataSourceMap);
        // 拆分异常
        if (!isSpilt) {
            view.showErrorNotification(ResManager
                    .loadKDString("处理异常，请联系系统管理员。", "BankOfferExportService_4",
                            "swc-hsas-business", new Object[0]));
            return;
        }
        StringBuilder bankOfferTplName = new StringBuilder();
        // Template names are appended with no separator between them.
        selectBankList.forEach(bank -> bankOfferTplName.append(bank.getBankOfferTplName()));
        //创建后台任务
        createBaskgroundTask(iSWCAppCache, view, bankOfferTplName.toString(), customParam);

        List<Long> payDetailEnableAllIds = new ArrayList<>(10);
        Set<Long> calPersonAllIds = new HashSet<>(10);
        List<String> batchIdIds = new ArrayList<>(selectBankList.size());
        //初始值给false
        iSWCAppCache.put(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.FALSE);
        iSWCAppCache.put(String.format(Locale.ROOT, "isProgressBall_%s", recordId), Boolean.FALSE);
        //开始进度条
        setBankOfferStartProgressInfo(recordId, totalNum);

        // Templates run in list order. A template missing from the map, whose query returns no
        // rows, or whose export throws is skipped, and its people stay in payDetailIds.
        for (BankOfferSelectTplDTO selectBank : selectBankList) {
            Long bankOfferTplId = selectBank.getBankOfferTplId();
            DynamicObject bankOfferTpl = bankOfferTplMap.get(bankOfferTplId);
            if (bankOfferTpl == null) {
                logger.info("bankOfferTpl is null : {}", bankOfferTplId);
                continue;
            }

            Set<String> fileTableHeadSet = getFileTableHeadValue(bankOfferTpl);
            List<BankOfferExportFiledDTO> exportFileDTO = getExportFileDTO(bankOfferTpl);
            List<Long> payDetailEnableIds = new ArrayList<>(10);
            Set<Long> calPersonIds = new HashSet<>(10);
            // Without a split every entry maps to the same payDetailIds list, so the removeAll
            // below shrinks it and a later template only queries people that earlier templates did
            // not export.
            List<Long> payDetailDataList = dataSourceMap.get(selectBank.getId());
            // Narrows the ids to rows matching this template's bank category and account rules.
            DynamicObject[] dynamicObjects = getPayDetailValueByIds(payDetailDataList,
                    selectBank.getBankCgSettingId(),
                    selectBank.getNoAcctExport(),
                    selectBank.getMul());
            // 可报盘人员
            if (dynamicObjects == null ||dynamicObjects.length == 0) {
                continue;
            }
            // The status change is made in memory here and saved in exportPayDetailData before the
            // thread is submitted.
            setPayDetailBankOfferStatus(dynamicObjects, payDetailEnableIds, calPersonIds);
            try {
                // Each template run gets its own random batch id, collected into batchIdIds for
                // the cache.
                String batchId = UUID.randomUUID().toString();
                BankOfferBatchExportDTO bankOfferBatch = new BankOfferBatchExportDTO(recordId,
                        batchId,payDetailEnableIds);
                exportPayDetailData(bankOfferBatch, fileTableHeadSet, bankOfferTpl,selectBank, exportFileDTO, dynamicObjects);
                // Exported ids are removed so that, after the loop, payDetailIds holds exactly the
                // people who were never exported; the removal follows the export call, so a
                // failed batch is reported below with them.
                payDetailIds.removeAll(payDetailEnableIds);
                payDetailEnableAllIds.addAll(payDetailEnableIds);
                calPersonAllIds.addAll(calPersonIds);
                batchIdIds.add(batchId);
            } catch (Exception e) {
                // The failure is only logged so the remaining templates still run.
                logger.info("bankOffer export fail {}",e.getMessage());
            }
        }

        // Every id still here was never exported; each gets an error entry built from its pay
        // detail row.
        if (!payDetailIds.isEmpty()){
            List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(payDetailIds.size());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            DynamicObject[] query = helper.query(String.join(",", BankOfferHelper.getPayDetailErrorFieldList()),
                    new QFilter[]{new QFilter("id", "in", payDetailIds)});
            for (DynamicObject payDetail : query) {
                // With an extension error map, the per-id reason is used, or "" for ids the map
                // lacks. Otherwise the bank check is told whether any selected template allows
                // export without an account.
                if (payDetailErrorMap != null) {
                    BankOfferHelper.isSplitProxyError(payDetailErrorMap.getOrDefault(payDetail.getLong("id"), ""),
                            payDetail, errorDTOS);
                } else {
                    BankOfferHelper.isNotSamePayBank(selectBankList.stream().anyMatch(BankOfferSelectTplDTO::getNoAcctExport),
                            payDetail, errorDTOS);
                }
            }
            // The error list is stored as JSON under a fixed key inside this record's cache.
            iSWCAppCache.put("bankOfferExportError", JSON.toJSONString(errorDTOS));
            // 没有一个人可以报盘
            if (payDetailIds.size() == totalNum){
                //结束条
                setBankOfferStopProgressInfo(recordId, totalNum);
                return;
            }
            // 不能报盘人员导致进度条更新
            BankOfferHelper.updateBankOfferProgressInfo(iSWCAppCache, recordId, payDetailIds.size(), payDetailIds.size());
        }
        // Reached only when at least one person was exported or nobody was left unexported; the
        // calpersonid values are already deduplicated by the set.
        iSWCAppCache.put("SWC_BANKOFFER_BATCH_IDS",batchIdIds);
        iSWCAppCache.put("calPayDetailEnableList", payDetailEnableAllIds);
        iSWCAppCache.put("calTableIds", calPersonAllIds);
    }

    /**
     * 创建后台任务
     */
    private void createBaskgroundTask(ISWCAppCache iSWCAppCache, IFormView view, String bankOfferTplName,
                                      Map<String, Object> customParam) {
        //后台任务名称
        StringBuilder name = new StringBuilder(
                ResManager.loadKDString("导出报盘", "BankOfferExportService_3", "swc-hsas-business", new Object[0]));
        // E.g. templates "A" and "B" give the localized title followed by "(AB)".
        name.append("(");
        name.append(bankOfferTplName);
        name.append(")");
        //创建后台任务
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
                "swc_hsas_paydetailbankoffer", name.toString(), true, view.getPageId(), customParam);
        // The created task id is kept under "platformTaskInfo" in the record cache.
        iSWCAppCache.put("platformTaskInfo", floatingTaskId);
    }

    /**
     * Builds a plugin proxy with BankOfferServiceImpl as default, whose hook does nothing, and
     * calls the extension's beforeBankOfferSplit. The lambda returns null because the hook is
     * void; its output is read from the event.
     */
    private void beforeBankOfferSplit(BankOfferExportSplitEvent event) {
        HRPluginProxy<IBankOfferExtService> hrPluginProxy = HRPlugInProxyFactory.create(new BankOfferServiceImpl(),
                IBankOfferExtService.class,
                "kd.sdk.swc.hsas.business.extpoint.paydetail.IBankOfferExtService#beforeBankOfferSplit", null);

        hrPluginProxy.callReplaceIfPresent(service -> {
            service.beforeBankOfferSplit(event);
            return null;
        });
    }

    /**
     * Split success decides which templates load: those named by the split results, or those the
     * user selected; a null flag counts as no split. A null result list gives an empty map, and
     * buildBankOfferSelectTpl then returns false.
     */
    private Map<Long, DynamicObject> buildBankOfferTplMap(BankOfferExportSplitEvent event, List<BankOfferSelectTplDTO> selectBankList) {
        Boolean successSplit = event.getSuccessSplit();
        if (successSplit != null && successSplit) {
            // 拆分成功
            List<BankOfferExportSplitResult> splitResultList = event.getExportSplitResultList();
            if (splitResultList == null) {
                return new HashMap<>(16);
            }
            return getBankOfferTplMap(splitResultList.stream()
                    .map(BankOfferExportSplitResult::getBankOfferTplId).collect(Collectors.toList()));
        } else {
            return getBankOfferTplMap(selectBankList.stream()
                    .map(BankOfferSelectTplDTO::getBankOfferTplId)
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Returns false on null results, a result with null ids or ids outside payDetailIds, or a
     * template missing from the map. A split also passes only if the counts add up: e.g. 10 ids
     * split 4 and 3 with 3 in the error map gives 10 and passes, but 2 errors gives 9 and fails.
     */
    private boolean buildBankOfferSelectTpl(BankOfferExportSplitEvent event, List<Long> payDetailIds,
                                            Map<Long, DynamicObject> bankOfferTplMap,
                                            List<BankOfferSelectTplDTO> selectBankList,
                                            Map<String, List<Long>> dataSourceMap) {
        Boolean successSplit = event.getSuccessSplit();
        if (successSplit != null && successSplit) {
            logger.info("successSplit is true");
            // 拆分成功
            selectBankList.clear();
            List<BankOfferExportSplitResult> splitResultList = event.getExportSplitResultList();
            if (splitResultList == null) {
                return false;
            }
            // 拆分人员总数与接口需要的人员总数相等
            int totalSplitNum = 0;
            for (BankOfferExportSplitResult splitResult : splitResultList) {
                List<Long> splitPayDetailIdList = splitResult.getSplitPayDetailIdList();
                if (splitPayDetailIdList == null || !payDetailIds.containsAll(splitPayDetailIdList)) {
                    return false;
                }
                Long bankOfferTplId = splitResult.getBankOfferTplId();
                DynamicObject tplData = bankOfferTplMap.get(bankOfferTplId);
                if (tplData == null) {
                    return false;
                }
                totalSplitNum += splitPayDetailIdList.size();
                // 向下层传递报盘模板的版本id
                BankOfferSelectTplDTO selectTpl = new BankOfferSelectTplDTO(splitResult.getBankCgSettingId(),
                        "",
                        splitResult.getBankOfferDesc(),
                        bankOfferTplId, tplData.getLong("sourcevid"),
                        tplData.getString("name"), "",
                        Boolean.TRUE, Boolean.FALSE);
                selectBankList.add(selectTpl);
                // Keys the id list by the new entry's id so the export loop can find it.
                dataSourceMap.put(selectTpl.getId(),splitPayDetailIdList);
            }
            Map<Long, String> payDetailErrorMap = event.getPayDetailErrorMap();
            if (payDetailErrorMap != null){
                totalSplitNum += payDetailErrorMap.size();
            }
            return payDetailIds.size() == totalSplitNum;
        } else {
            // Without a split each template gets the full list; an empty selection returns false.
            selectBankList.forEach(bank -> dataSourceMap.put(bank.getId(),payDetailIds));
            return !selectBankList.isEmpty();
        }
    }

    /**
     * Loads template header and entry fields in one query, mapped by id. Ids not found are absent
     * from the map, and the export loop logs and skips them.
     */
    private Map<Long, DynamicObject> getBankOfferTplMap(List<Long> tplIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertpl");
        QFilter filter = new QFilter("id", "in", tplIds);
        String prop = "id,name,sourcevid,filetype,filename,txthead,isshowhead,"
                +"isshowseq,isempty,headtype,subheadcontent,fieldshowtype,"
                +"alignment,collocation,selectfield,limitcontent,limitline,"
                +"limitamount,separateways,separator,fixlength,fieldname,"
                +"fieldsource,fieldvalue,fieldselect,fieldlength,fixway,"
                +"fixcontent,isshowthousandth,isnull,currencyid,fieldquerytable";
        DynamicObject[] bankOfferTplArray = helper.query(prop,
                new QFilter[]{filter});
        Map<Long, DynamicObject> bankOfferTplMap = new HashMap<>(bankOfferTplArray.length);
        for (DynamicObject bankOfferTpl : bankOfferTplArray) {
            bankOfferTplMap.put(bankOfferTpl.getLong("id"), bankOfferTpl);
        }
        return bankOfferTplMap;
    }

    /**
     * Saves before submitting so the rows already hold the exporting status when the thread
     * starts. The current request context is captured on this thread and passed in. Any failure is
     * rethrown wrapped and caught in the export loop.
     */
    private void exportPayDetailData(BankOfferBatchExportDTO bankOfferBatch,
                                     Set<String> fileTableHeadSet,
                                     DynamicObject bankOfferTpl,
                                     BankOfferSelectTplDTO selectTpl,
                                     List<BankOfferExportFiledDTO> exportFileDTO,
                                     DynamicObject[] dynamicObjects) throws Exception {
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            helper.update(dynamicObjects);
            SWCThreadPoolFactory.getCommonExportThreadpool().execute(
                    new BankOfferExportThread(fileTableHeadSet, bankOfferBatch, bankOfferTpl,
                            RequestContext.get(),selectTpl, exportFileDTO));
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * 组装DTO，给导出处理用
     */
    private List<BankOfferExportFiledDTO> getExportFileDTO(DynamicObject bankOfferTpl) {
        // Builds one DTO per detail entry row in row order, with seq counting up from 0.
        DynamicObjectCollection detailCollection = bankOfferTpl.getDynamicObjectCollection("detailent");
        List<BankOfferExportFiledDTO> bankOfferExportFiledDTOS = new ArrayList<>(detailCollection.size());
        Map<String, String> detailFieldToNameMap = BankOfferHelper.getPayDetailFieldMap();
        // Custom names are looked up only for rows whose source is "4", using their fieldselect
        // values.
        Map<String, String> customNameMap = BankOfferHelper.getCustomNameMap(
                detailCollection.stream()
                        .filter(data -> "4".equals(data.getString("fieldsource")))
                        .map(data -> data.getLong("fieldselect")).collect(Collectors.toList()));
        int seq = 0;
        for (DynamicObject detail : detailCollection) {
            String fieldSelect = detail.getString("fieldselect");
            String fieldName = detail.getString("fieldname");
            String fieldSource = detail.getString("fieldsource");
            String fieldValue = "";
            // "1" uses the typed constant, "2" the pay detail field name map and "4" the custom
            // name map. Other sources keep "", and a key missing from either map gives null.
            if ("1".equals(fieldSource)) {
                fieldValue = detail.getString("fieldvalue");
            } else if ("2".equals(fieldSource)) {
                fieldValue = detailFieldToNameMap.get(fieldSelect);
            } else if ("4".equals(fieldSource)) {
                fieldValue = customNameMap.get(fieldSelect);
            }
            int fieldLength = detail.getInt("fieldlength");
            // 固定靠左靠右
            String fixWay = detail.getString("fixway");
            // 固定填充内容
            String fixContent = detail.getString("fixcontent");
            // 是否使用千分位
            Boolean isShowThousandth = detail.getBoolean("isshowthousandth");
            // 空值是否报错
            Boolean isNull = detail.getBoolean("isnull");
            // Each DTO gets its own AtomicInteger starting at 0.
            BankOfferExportFiledDTO dto = new BankOfferExportFiledDTO(fieldName,
                    fieldSource, fieldValue, fieldSelect, fieldLength, fixWay,
                    fixContent, isShowThousandth, isNull, new AtomicInteger(0));
            dto.setSeq(seq++);
            dto.setId(detail.getLong("id"));
            dto.setFieldQueryTable(detail.getString("fieldquerytable"));
            bankOfferExportFiledDTOS.add(dto);
        }
        return bankOfferExportFiledDTOS;
    }

    /**
     * 开始进度条
     */
    private void setBankOfferStartProgressInfo(String recordId, int totalNum) {
        // E.g. totalNum 8 gives total 8, remain 8 and zero for success, fail and finish.
        BankOfferProgressInfo progress = new BankOfferProgressInfo();
        // 0-开始
        progress.setStatus(0);
        progress.setTotal(totalNum);
        progress.setSuccess(0);
        progress.setFail(0);
        progress.setFinish(0);
        progress.setRemain(totalNum);
        SWCAppCache.get(String.format(Locale.ROOT,
                "SWC_BANKOFFER_%s", recordId)).put("cache_bankreport_key", progress);
    }

    private void setBankOfferStopProgressInfo(String recordId, int totalNum) {
        BankOfferProgressInfo progress = new BankOfferProgressInfo();
        // Status 2 marks everyone failed and finished, e.g. totalNum 8 gives fail 8, finish 8,
        // remain 0.
        progress.setStatus(2);
        progress.setTotal(totalNum);
        progress.setSuccess(0);
        progress.setFail(totalNum);
        progress.setFinish(totalNum);
        progress.setRemain(0);
        SWCAppCache.get(String.format(Locale.ROOT,
                "SWC_BANKOFFER_%s", recordId)).put("cache_bankreport_key", progress);
    }

    /**
     * 获取文件的头部数据，主要关注报问字模板
     */
    private Set<String> getFileTableHeadValue(DynamicObject bankOfferTpl) {
        // Collects the field keys the export must load: those that extractMessage finds in the
        // file name, plus header fields when the header is shown.
        String fileName = bankOfferTpl.getString("filename");
        Set<String> fileNameSet = new HashSet<>(16);
        BankOfferHelper.extractMessage(fileName, fileNameSet,null);

        boolean isShowHead = bankOfferTpl.getBoolean("isshowhead");
        if (!isShowHead) { // 不展示文件头，直接返回
            return fileNameSet;
        }
        String fileType = bankOfferTpl.getString("filetype");
        // filetype "1" reads the Excel title rows; any other value parses the text header.
        if ("1".equals(fileType)) {
            getTableHeadValueByExcel(bankOfferTpl, fileNameSet);
        } else {
            String txtHead = bankOfferTpl.getString("txthead");
            getTableHeadValueByTxt(txtHead, fileNameSet);
        }
        return fileNameSet;
    }

    private void getTableHeadValueByExcel(DynamicObject bankOfferTpl, Set<String> fileNameSet) {
        DynamicObjectCollection excelCollection = bankOfferTpl.getDynamicObjectCollection("exceltitleent");
        for (DynamicObject excelObj : excelCollection) {
            boolean isEmpty = excelObj.getBoolean("isempty");
            if (isEmpty) {
                continue;
            }
            DynamicObjectCollection excelHeads = excelObj.getDynamicObjectCollection("headcontententity");
            for (DynamicObject excelHead : excelHeads) {
                String headType = excelHead.getString("headtype");
                // 取报表字段才需要对比
                if ("1".equals(headType)) {
                    String selectField = excelHead.getString("selectfield");
                    // totalnum and exportdate are excluded before conversion, while the payamount
                    // check runs on the converted key.
                    if (!NOT_PAY_DETAIL_FILED.contains(selectField)){
                        selectField = BankOfferHelper.getBaseDataValue(selectField);
                        fileNameSet.add(selectField);

                        // An amount field also needs the currency and salary item keys.
                        if ("payamount".equals(selectField)){
                            fileNameSet.add("paycurrency");
                            fileNameSet.add("salaryitem");
                        }
                    }
                }
            }
        }
    }

    private void getTableHeadValueByTxt(String textHead, Set<String> fileNameSet) {
        BankOfferHelper.extractMessage(textHead, fileNameSet,null);
    }

    /**
     * Without no-account export, rows need a non-zero bank category and bank. In multi mode with
     * no-account export, only rows where either is 0 remain, and a non-zero bankCgSettingId pins
     * the category. E.g. multi mode, no-account export off and setting 5 give category != 0, bank
     * != 0 and category = 5.
     */
    private DynamicObject[] getPayDetailValueByIds(List<Long> payDetailIds,
                                                   Long bankCgSettingId,
                                                   Boolean isNoAcctExport,
                                                   Boolean isMul) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailIds);
        // 排除没有收款银行账号的人员
        if (!isNoAcctExport){
            filter.and(new QFilter("agentpaybank.bank_cate.id","!=",0L));
            filter.and(new QFilter("agentpaybank.id","!=",0L));
        }
        if (!isMul) {
            return helper.query("bankofferstatus,calpersonid", new QFilter[]{filter});
        } else {
            if (isNoAcctExport){
                filter.and(new QFilter("agentpaybank.bank_cate.id","=",0L).
                        or(new QFilter("agentpaybank.id","=",0L)));
            }
            if (bankCgSettingId != 0){
                filter.and(new QFilter("agentpaybank.bank_cate.id","=",bankCgSettingId));
            }
            return helper.query("bankofferstatus,calpersonid", new QFilter[]{filter});
        }
    }

    private void setPayDetailBankOfferStatus(DynamicObject[] payDetails,
                                             List<Long> payDetailEnableIds,
                                             Set<Long> calTableIds) {
        // Each row is marked EXPORTING in memory, its id goes to the list in row order, and its
        // calpersonid goes to the set.
        for (DynamicObject dynamicObject : payDetails) {
            Long calPkid = dynamicObject.getLong("calpersonid");
            calTableIds.add(calPkid);
            dynamicObject.set("bankofferstatus", BankOfferEnum.EXPORTING.getCode());
            long id = dynamicObject.getLong("id");
            payDetailEnableIds.add(id);
        }
    }
}
