/*
 * Runs a bank-offer export as three ordered steps on one shared DataPackage. First, field values
 * for the selected pay-detail ids are fetched through one source strategy per field source. Next,
 * the ids are split into batches by row count or amount and checked for a single file-name value
 * per batch; the batches are then saved as EXPORTING records and handed to a thread pool. Each
 * pool task resolves the file name and url, stops if the record's cancel flag is set in the app
 * cache, and otherwise marks its batch, pay details and calculation pay state as exported in a new
 * transaction. The DataPackage carries tables from getExportData to assembleExportData, and the
 * ResultPackage carries batches to dealExportData, so the steps only work in that order.
 */
package kd.swc.hsas.business.bankoffer;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.bankoffer.exportsource.BaseExportSource;
import kd.swc.hsas.business.bankoffer.exportsource.BlankExportSource;
import kd.swc.hsas.business.bankoffer.exportsource.CustomExportSource;
import kd.swc.hsas.business.bankoffer.exportsource.FieldExportSource;
import kd.swc.hsas.business.bankoffer.exportsource.FixedExportSource;
import kd.swc.hsas.business.bankoffer.exportsource.SeqExportSource;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.ResultPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 导出服务公共类，通过策略方式导出，派生类定义实现逻辑
 */

public abstract class BaseExportService implements IExportService {

    protected static final Log log = LogFactory.getLog(BaseExportService.class);

    /**
     * 线程池
     */
    private static final ExecutorService EXPORT_PAYDETAILEXPORT_POOL = ThreadPools.newExecutorService("EXPORT_PAYDETAILEXPORT_POOL", 4);

    // 数据包根对象
    private DataPackage dataPackage;

    // 结果包
    private ResultPackage resultPackage;

    /**
     * Keeps the caller's DataPackage, which the steps both read and write (tables, limit sequence,
     * error list), and starts an empty ResultPackage that assembleExportData fills.
     */
    public BaseExportService(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
        this.resultPackage = new ResultPackage();
    }

    /**
     * 导出总入口
     */
    public final void handleExport() {
        // Runs the three IExportService steps in the order their data needs; an exception in any
        // step ends the run, so the later steps are skipped.
        try {
            getExportData();
            assembleExportData();
            dealExportData();
        } catch (Exception e) {
            log.error("export error :", e);
            String message = e.getMessage();
            // Messages over 100 characters are cut to their first 100, so a 250-character message
            // passes characters 0 to 99; a null message is passed on as null. The default
            // exceptionResultDeal does nothing, so in the base class the error is only logged.
            exceptionResultDeal(message != null && message.length() > 100 ? message.substring(0, 100) : message);
        }
    }

    protected DataPackage getDataPackage() {
        return dataPackage;
    }

    /**
     * 处理导出异常信息
     *
     * @param errorMsg 异常信息
     */
    public void exceptionResultDeal(String errorMsg) {
    }

    /**
     * 子类作后续处理使用
     *
     * @param dataList        数据list
     * @param exportFiledCopy 数据字段格式
     */
    public void assembleExportDataAfter(List<List<Object>> dataList, List<BankOfferExportFiledDTO> exportFiledCopy) {

    }

    /**
     * 导出excel数据操作
     *
     * @param payDetailIdList 收款明细id
     * @param exportFiledCopy 文件格式
     * @param dataTable       执行数据
     * @return 填充好的文件数据
     */
    public List<List<Object>> getDataList(List<Long> payDetailIdList, List<BankOfferExportFiledDTO> exportFiledCopy, HashBasedTable<Long, Integer, Object> dataTable) {
        // The default yields no rows, so unless a subclass overrides it each batch carries an
        // empty data list.
        List<List<Object>> dataList = new ArrayList<>(10);
        return dataList;
    }

    public List<BaseBankOfferBatchExportThread> dealExportDataBefore(List<BankOfferSplitBatchDTO> splitBatchDTOList) {
        // The default returns no threads, so dealExportData submits nothing to the pool unless a
        // subclass builds one BaseBankOfferBatchExportThread per batch.
        return new ArrayList<>(10);
    }


    /**
     * 进行数据填充
     */
    @Override
    public void getExportData() {

        BankOfferBatchExportDTO batchExport = dataPackage.getBatchExport();
        List<BankOfferExportFiledDTO> exportFiledList = dataPackage.getExportFiledDTO();
        DynamicObject bankOfferTpl = dataPackage.getBankOfferTpl();
        Set<String> fileTableHeadSet = dataPackage.getFileTableHeadSet();
        List<Long> payDetailIds = batchExport.getIds();

        // 根据数据来源分组处理
        Map<String, List<BankOfferExportFiledDTO>> soyrceFiledMap = exportFiledList.stream()
                .collect(Collectors.groupingBy(BankOfferExportFiledDTO::getFieldSource, Collectors.toList()));

        // 结果包
        BankOfferFetchResultDTO fetchResult = new BankOfferFetchResultDTO(payDetailIds);

        // Every field group gets a fresh strategy instance, and all strategies write into the same
        // fetchResult built over the full id list. A field whose getFieldSource is null makes
        // groupingBy throw, which handleExport catches.
        soyrceFiledMap.forEach((source, filedList) -> {
            // 根据不同数据来源选择不同策略
            BaseExportSource exportSource = getExportSource(source);
            exportSource.setBankOfferTpl(bankOfferTpl);
            exportSource.setFileHeadSet(fileTableHeadSet);
            exportSource.getExportData(fetchResult, filedList);
        });

        // 获取数据结果
        Map<Long, BankOfferExportErrorDTO> exportErrorMap = fetchResult.getExportErrorMap();
        HashBasedTable<Long, Integer, Object> dataTable = fetchResult.getDataTable();

        // 异常数据处理
        List<BankOfferExportErrorDTO> exportErrorDTOS = batchExport.getExportErrorDTOS();
        // Errors found while fetching join the batch export's own error list, which
        // assembleExportData then uses to drop those ids.
        exportErrorDTOS.addAll(exportErrorMap.values());
        batchExport.setExportErrorDTOS(exportErrorDTOS);

        // The head and data tables and the limit sequence are stored for assembleExportData;
        // dealExportData clears both tables once the batches are handed off.
        dataPackage.setHeadTable(fetchResult.getHeadTable());
        dataPackage.setDataTable(dataTable);

        // 设置额度序号
        dataPackage.setLimitSeq(fetchResult.getLimitSeq());
        dataPackage.setFiledDataTypeTable(fetchResult.getFiledDataTypeTable());
    }

    /**
     * 组装待导出数据，用于后续生成文件使用
     */
    @Override
    public void assembleExportData() {
        BankOfferBatchExportDTO batchExport = dataPackage.getBatchExport();
        List<Long> payDetailIds = batchExport.getIds();

        //异常数据移除
        List<BankOfferExportErrorDTO> errorDTOS = batchExport.getExportErrorDTOS();
        errorDTOS.forEach(exportError -> {
            Long id = exportError.getId();
            // Because id is a Long, List.remove(Object) is chosen, removing the first equal
            // element rather than an index; this edits batchExport's id list in place.
            payDetailIds.remove(id);
        });

        String recordId = batchExport.getRecordId();

        //拆分批次
        List<BankOfferSplitBatchDTO> splitBatchList = new ArrayList<>(10);
        // With no ids left, no batch is created, but the error info, cache entry and progress
        // below are still written, and an empty batch list is stored.
        if (!payDetailIds.isEmpty()) {

            HashBasedTable<Long, Integer, Object> dataTable = dataPackage.getDataTable();
            Integer limitSeq = dataPackage.getLimitSeq();
            List<List<Long>> spiltIdList = groupData(payDetailIds, dataTable, limitSeq);
            // 获取数据结果
            HashBasedTable<Long, String, Object> headTable = dataPackage.getHeadTable();
            // 组装数据
            for (List<Long> splitPayDetailIds : spiltIdList) {
                // A null result means the split had more than one value for a naming field; its
                // ids were moved to the error list and the split is skipped.
                BankOfferSplitBatchDTO splitBatch = checkUnique(splitPayDetailIds, headTable);
                if (splitBatch != null) {
                    // Each batch receives its own list built from cloneThis results instead of the
                    // package's shared field list, and that list is stored on the batch with its
                    // rows.
                    List<BankOfferExportFiledDTO> exportFiledCopy = dataPackage.getExportFiledDTO()
                            .stream().map(BankOfferExportFiledDTO::cloneThis).collect(Collectors.toList());
                    List<List<Object>> dataList = getDataList(splitPayDetailIds, exportFiledCopy, dataTable);
                    // 若有需要后续操作，交由子类实现
                    assembleExportDataAfter(dataList, exportFiledCopy);
                    splitBatch.setDataList(dataList);
                    splitBatch.setExportFiledDTOList(exportFiledCopy);
                    splitBatchList.add(splitBatch);
                }
            }

            // 保存至中间表
            if (!splitBatchList.isEmpty()) {
                // One id is generated per kept batch and assigned in list order, so the DTO at
                // index i and the record saveExportPayDetail saves for it share batchIds[i]. The
                // worker later updates the record through this id.
                long[] batchIds = DB.genLongIds("hsas_bankofferrrec", splitBatchList.size());
                for (int index = 0; index < splitBatchList.size(); index++) {
                    BankOfferSplitBatchDTO splitBatch = splitBatchList.get(index);
                    splitBatch.setBatchId(batchIds[index]);
                }
                saveExportPayDetail(batchIds, recordId, RequestContext.get().getCurrUserId(), splitBatchList);
            }

        }
        BankOfferHelper.setErrorPayDetailInfo(batchExport.getExportErrorDTOS());
        // The cache region is keyed by record id and the entry by batch-export id.
        // BaseBankOfferBatchExportThread.run reads the cancel flag from the same region and
        // re-puts this entry after adding its url.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        cache.put(String.format(Locale.ROOT, "SWC_BANKOFFER_BATCH_%s", batchExport.getId()), batchExport);
        // Progress is reported with the error count as both arguments, e.g. 3 rejected ids give
        // (3, 3).
        BankOfferHelper.updateBankOfferProgressInfo(cache, recordId, batchExport.getExportErrorDTOS().size(),
                batchExport.getExportErrorDTOS().size());

        log.info("finish num : {}", batchExport.getExportErrorDTOS().size());

        // dealExportData reads this list; it is empty when every id was rejected or no split
        // passed checkUnique.
        resultPackage.setSplitBatchDTOList(splitBatchList);
    }

    /**
     * 处理导出excel数据
     */
    @Override
    public void dealExportData() {
        List<BankOfferSplitBatchDTO> splitBatchDTOList = resultPackage.getSplitBatchDTOList();
        List<BaseBankOfferBatchExportThread> exportThreadList = dealExportDataBefore(splitBatchDTOList);
        // Tasks run on the shared pool and this method returns without waiting for them, so
        // handleExport can finish before any batch is processed.
        exportThreadList.forEach(EXPORT_PAYDETAILEXPORT_POOL::submit);
        // The tasks do not read these tables: each batch already carries its own data list and
        // name map built from them.
        dataPackage.getDataTable().clear();
        dataPackage.getHeadTable().clear();
    }

    /**
     * 子线程，默认文件导出实现类，子类要实现其他类型则重写
     */
    public class BaseBankOfferBatchExportThread implements Runnable {

        /**
         * run installs a copy of this context on the pool thread before any work, and
         * insertBankOfferLog reads the current user from it.
         */
        private RequestContext requestContext;
        protected BankOfferSplitBatchDTO splitBatch;
        protected BankOfferBatchExportDTO dto;
        protected DynamicObject bankOfferTpl;
        protected BankOfferSelectTplDTO selectTpl;
        protected List<BankOfferExportFiledDTO> exportFileDTO;
        protected String fileExportName;

        public BaseBankOfferBatchExportThread(RequestContext requestContext,
                                              BankOfferSplitBatchDTO splitBatch, BankOfferBatchExportDTO dto,
                                              DynamicObject bankOfferTpl, BankOfferSelectTplDTO selectTpl) {
            this.splitBatch = splitBatch;
            this.dto = dto;
            this.bankOfferTpl = bankOfferTpl;
            this.requestContext = requestContext;
            this.selectTpl = selectTpl;
            // This is the per-batch field list stored on the batch by assembleExportData.
            this.exportFileDTO = splitBatch.getExportFiledDTOList();
        }

        @Override
        public void run() {
            String recordId = dto.getRecordId();
            RequestContext.copyAndSet(requestContext);
            try {
                // 获取导出文件名
                getExportFileName();
                // 获取导出路径
                String exportUrl = getExportUrl();
                ISWCAppCache cache = SWCAppCache.get(
                        String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
                // The flag is read under key isCancel_<recordId> in the record's cache region.
                Boolean isCancel = (Boolean) cache.get(String.format(Locale.ROOT, "isCancel_%s", recordId),
                        Boolean.class);
                // When cancelled, the task returns before adding a url, updating progress or
                // touching the database, so the batch record stays EXPORTING.
                if (isCancel) {

                    return;
                }

                dto.addUrl(exportUrl);
                // Re-putting dto replaces the cached entry so that it includes the new url.
                cache.put(String.format(Locale.ROOT, "SWC_BANKOFFER_BATCH_%s", dto.getId()), dto);
                int totalNum = splitBatch.getDataList().size();
                // Progress gets the batch row count and zero errors.
                BankOfferHelper.updateBankOfferProgressInfo(cache, recordId, totalNum, 0);
                // errorNum is 0 here, so inverseExportData writes a log row whenever the batch has
                // at least one row.
                inverseExportData(exportUrl, totalNum, 0);
            } catch (Exception exception) {
                // Failures are only logged; the batch record then stays as saveExportPayDetail
                // saved it.
                log.error("export error :", exception);
            }
        }

        void getExportFileName() {
            Map<String, String> filedNameMap = splitBatch.getFiledNameMap();
            String fileName = bankOfferTpl.getString("filename");
            // Placeholders in the template's filename are filled from the batch name map built by
            // getErrorField and getNameMap; an empty result becomes a single space.
            fileExportName = BankOfferHelper.extractMessage(fileName, null, filedNameMap);
            fileExportName = SWCStringUtils.isEmpty(fileExportName) ? " " : fileExportName;
        }

        public String getExportUrl() throws Exception {
            // The default url is empty; subclasses override it to return the url that is cached
            // and logged for the batch. Any exception it throws is caught in run.
            return "";
        }

        /**
         * 反向写数据
         *
         * @param exportUrl 导出路径
         * @param totalNum  总数
         * @param errorNum  异常数
         */
        private void inverseExportData(String exportUrl, int totalNum, int errorNum) {
            // All writes below share one new transaction, so a failure in any of them rolls back
            // the others; close runs in finally whether or not rollback was marked.
            TXHandle txHandle = TX.requiresNew();
            try {
                // 1.修改上传批次状态
                Long batchId = splitBatch.getBatchId();
                updateBankOfferRec(batchId);
                // 2.报盘日志
                Long bankOfferLogId = 0L;
                // With 12 rows and 0 errors, successNum is 12 and a log row is written. With 0
                // rows the log id stays 0 and the pay details are linked to 0.
                int successNum = totalNum - errorNum;
                if (successNum > 0) {
                    bankOfferLogId = insertBankOfferLog(exportUrl, successNum, batchId);
                }
                // 3.更新报盘状态
                Set<Long> calPersonIds = new HashSet<>(16);
                List<Long> payDetailIds = splitBatch.getPayDetailIdList();
                updatePayDetailBankOfferStatus(payDetailIds, bankOfferLogId, calPersonIds);
                AgencyPayWriteBackService service = new AgencyPayWriteBackService();
                // The calculation-person ids collected while updating pay details drive the
                // pay-state write-back.
                service.updateCaltablePayState(calPersonIds);
                log.info("finish num :" + payDetailIds.size());
            } catch (Exception e) {
                txHandle.markRollback();
                // The exception is not rethrown, so run carries on as if the batch succeeded even
                // after a rollback.
                log.info("save export data fail" + e.getMessage());
            } finally {
                txHandle.close();
            }
        }

        /**
         * 更新上传批次状态(已成功)
         *
         * @param batchId 批次id
         */
        private void updateBankOfferRec(Long batchId) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
            String selectProperties = "id,reportstatus,modifytime";
            QFilter filter = new QFilter("id", "=", batchId);
            DynamicObject dynamicObject = helper.queryOne(selectProperties, new QFilter[]{filter});
            if (dynamicObject != null) {
                // Moves the record saved as EXPORTING by saveExportPayDetail to EXPORTED and
                // stamps the modify time.
                dynamicObject.set("reportstatus", BankOfferEnum.EXPORTED.getCode());
                dynamicObject.set("modifytime", new Date());
            }
            helper.updateOne(dynamicObject);
        }

        /**
         * 插入日志
         *
         * @param url        导出路径
         * @param dataAmount 导出数
         * @param batchId    批次id
         * @return 日志id
         */
        private Long insertBankOfferLog(String url, int dataAmount, Long batchId) {
            Date date = new Date();
            long userId = RequestContext.get().getCurrUserId();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
            DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
            // The number comes from the code rule for the empty log object; the bank category,
            // template and description come from the selected-template DTO.
            String number = CodeRuleHelper.getNumber(dynamicObject, null);
            dynamicObject.set("number", number);
            dynamicObject.set("bankcgsetting", selectTpl.getBankCgSettingId());
            dynamicObject.set("bankoffertpl", selectTpl.getBankOfferTplVId());
            dynamicObject.set("dataamount", dataAmount);
            dynamicObject.set("bankofferdesc", selectTpl.getBankOfferDesc());
            dynamicObject.set("isfailure", Boolean.FALSE);
            dynamicObject.set("bankofferurl", url);
            dynamicObject.set("bankofferrrec", batchId);
            dynamicObject.set("createtime", date);
            dynamicObject.set("modifytime", date);
            dynamicObject.set("creator", userId);
            dynamicObject.set("modifier", userId);
            helper.saveOne(dynamicObject);
            // The id is read after saveOne and returned so the batch's pay details can be linked
            // to this log.
            return dynamicObject.getLong("id");
        }

        /**
         * 更新收款明细
         *
         * @param payDetailIds 收款明细id
         * @param logId        日志id
         * @param calPersonIds 核算人员id
         */
        private void updatePayDetailBankOfferStatus(List<Long> payDetailIds, Long logId, Set<Long> calPersonIds) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            String selectProperties = "id,bankofferstatus,bankoffertimes,bankofferlog,calpersonid,paystate";
            QFilter filter = new QFilter("id", "in", payDetailIds);
            DynamicObject[] query = helper.query(selectProperties, new QFilter[]{filter});
            for (DynamicObject dynamicObject : query) {
                dynamicObject.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());
                dynamicObject.set("bankofferlog", logId);
                // Increments the export count, e.g. a detail exported twice before goes from 2 to
                // 3, and resets pay state to UNPAY on every export.
                dynamicObject.set("bankoffertimes", dynamicObject.getInt("bankoffertimes") + 1);
                dynamicObject.set("paystate", PayStateEnum.UNPAY.getCode());
                // Using a Set keeps each calculation person once, even when several of its details
                // are in the batch.
                calPersonIds.add(dynamicObject.getLong("calpersonid"));
            }
            helper.update(query);
        }
    }

    /**
     * 获取不同类型的导出数据源
     *
     * @param source 数据源类型
     * @return 导出策略
     */
    private BaseExportSource getExportSource(String source) {
        BaseExportSource baseExportSource;

        // Source codes 1 to 4 choose FixedExportSource, FieldExportSource, SeqExportSource and
        // CustomExportSource. Code 5 and any other value fall back to BlankExportSource, so an
        // unknown source yields a blank strategy rather than an error.
        switch (source) {
            case "1": {

                baseExportSource = new FixedExportSource();
                break;
            }
            case "2": {

                baseExportSource = new FieldExportSource();
                break;
            }
            case "3": {

                baseExportSource = new SeqExportSource();
                break;
            }
            case "4": {

                baseExportSource = new CustomExportSource();
                break;
            }
            // 空字段
            case "5": {

                baseExportSource = new BlankExportSource();
                break;
            }
            default: {

                baseExportSource = new BlankExportSource();
                break;
            }
        }

        return baseExportSource;
    }

    private List<List<Long>> groupData(List<Long> payDetailIds, HashBasedTable<Long, Integer, Object> dataTable, Integer limitSeq) {
        DynamicObject bankOfferTpl = dataPackage.getBankOfferTpl();
        String limitContent = bankOfferTpl.getString("limitcontent");
        List<List<Long>> splitPayDetailIdList = new ArrayList<>(10);
        // limitcontent 1 splits by row count using limitline, 3 by summed amount using
        // limitamount, and any other value keeps all ids in one batch. No branch modifies
        // payDetailIds.
        if ("1".equals(limitContent)) {
            // 行数
            int limitLine = bankOfferTpl.getInt("limitline");
            splitPayDetailIdList = SWCListUtils.split(new ArrayList<>(payDetailIds), limitLine);
        } else if ("3".equals(limitContent)) {
            // 金额
            BigDecimal limitAmount = bankOfferTpl.getBigDecimal("limitamount");
            splitPayDetailIdList = listSplitByAmount(dataTable, payDetailIds, limitAmount, limitSeq);
        } else {
            // 不分离
            splitPayDetailIdList.add(new ArrayList<>(payDetailIds));
        }

        return splitPayDetailIdList;
    }

    private List<List<Long>> listSplitByAmount(HashBasedTable<Long, Integer, Object> dataTable, List<Long> payDetailIds, BigDecimal limitAmount, Integer limitSeq) {
        List<List<Long>> splitPayDetailIdList = new ArrayList<>(10);
        List<Long> splitList = new ArrayList<>(10);
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (Long payDetailId : payDetailIds) {
            // Amounts are read from the data-table column at limitSeq and must be BigDecimal; a
            // missing cell counts as zero.
            BigDecimal payAmount = (BigDecimal) dataTable.get(payDetailId, limitSeq);
            payAmount = payAmount != null ? payAmount : BigDecimal.ZERO;
            totalAmount = totalAmount.add(payAmount);
            // With limit 100 and amounts 40, 60, 30, 120, 50, the batches are: [40, 60], closed at
            // exactly 100; [30], closed when 120 would pass the limit; [120], closed when 50 would
            // pass it; and [50], added after the loop.
            if (limitAmount.compareTo(totalAmount) > 0) {
                splitList.add(payDetailId);
            } else if (limitAmount.compareTo(totalAmount) == 0) {
                splitList.add(payDetailId);
                // A copy is stored so that clearing splitList for the next batch leaves the closed
                // batch intact.
                List<Long> splitListCopy = new ArrayList<>(splitList.size());
                splitListCopy.addAll(splitList);
                splitList.clear();
                totalAmount = BigDecimal.ZERO;
                splitPayDetailIdList.add(splitListCopy);
            } else {
                // When the very first id of a batch already exceeds the limit, the open list is
                // empty, so no batch is closed and the id then starts its own batch; a single
                // amount larger than the limit is never split further.
                List<Long> splitListCopy = new ArrayList<>(splitList.size());
                splitListCopy.addAll(splitList);
                if (!splitList.isEmpty()) {
                    splitPayDetailIdList.add(splitListCopy);
                }
                splitList.clear();
                // The total restarts at the current amount because this id opens the next batch.
                totalAmount = payAmount;
                splitList.add(payDetailId);
            }
        }
        if (splitList.size() > 0) {
            // The last open batch is added as it is, since splitList is not reused after the loop.
            splitPayDetailIdList.add(splitList);
        }

        return splitPayDetailIdList;
    }

    /**
     * 检查命名字段在同文件内是否唯一
     * 若不唯一--不生成该批次,并添加异常信息
     */
    private BankOfferSplitBatchDTO checkUnique(List<Long> splitPayDetailIds, HashBasedTable<Long, String, Object> headTable) {
        BankOfferBatchExportDTO batchExport = dataPackage.getBatchExport();
        Set<String> errorFields = new HashSet<>(16);
        Map<String, String> filedNameMap = getErrorField(splitPayDetailIds, headTable, errorFields);
        List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(splitPayDetailIds.size());
        // isSameFileName receives the fields with conflicting values and fills errorDTOS for the
        // split ids; when it returns true, those errors join the batch export's list and the batch
        // is dropped.
        if (BankOfferHelper.isSameFileName(new ArrayList<>(errorFields), splitPayDetailIds, errorDTOS)) {
            List<BankOfferExportErrorDTO> exportErrorDTOS = batchExport.getExportErrorDTOS();
            exportErrorDTOS.addAll(errorDTOS);
            batchExport.setExportErrorDTOS(exportErrorDTOS);
            return null;
        }
        // The batch id is left null here and set after DB.genLongIds in assembleExportData.
        return new BankOfferSplitBatchDTO(splitPayDetailIds, null, filedNameMap);
    }

    /**
     * 获取命名变量,避免重复获取
     */
    private Map<String, String> getErrorField(List<Long> payDetailIds, HashBasedTable<Long, String, Object> headTable, Set<String> errorFields) {

        Map<String, String> mapFileName = new HashMap<>(16);
        Map<String, Set<Object>> map = new HashMap<>(16);

        BigDecimal totalAmount = BigDecimal.ZERO;
        for (Long payDetailId : payDetailIds) {
            Map<String, Object> nameMap = headTable.row(payDetailId);
            for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
                String entryKey = entry.getKey();
                Object entryValue = entry.getValue();
                // payamount is summed instead of checked for uniqueness, and its values must be
                // BigDecimal.
                if ("payamount".equals(entryKey)) {
                    // 累计总金额
                    totalAmount = totalAmount.add((BigDecimal) entryValue);
                    continue;
                }
                Set<Object> valueSet = map.getOrDefault(entryKey, new HashSet<>());
                // Collection stops once a key has two distinct non-empty values, which is enough
                // to show it is not unique: values A, A, B, C give {A, B}, and C is skipped.
                if (valueSet.size() <= 1) {
                    // Empty strings are not collected, so a key whose values are all empty ends
                    // with an empty set.
                    if (SWCStringUtils.isNotEmpty(entryValue.toString())) {
                        valueSet.add(entryValue);
                    }
                    map.put(entryKey, valueSet);
                }
            }
        }
        // 确定命名字段都是当前文件唯一,否则记为异常字段
        map.forEach((key, value) -> {
            // Keys with two values become error fields, keys with no value map to an empty name,
            // and keys with one value map to that value's string.
            if (value.size() > 1) {
                errorFields.add(key);
            } else if (value.isEmpty()) {
                mapFileName.put(key, "");
            } else {
                mapFileName.put(key, value.iterator().next().toString());
            }
        });
        // Derived placeholders are added only when no field conflicts, which also skips the
        // bank-category query for rejected batches.
        if (errorFields.isEmpty()) {
            getNameMap(mapFileName, payDetailIds, totalAmount);
        }

        return mapFileName;
    }

    /**
     * 根据占位符获取文件名称
     */
    private void getNameMap(Map<String, String> mapFileName, List<Long> payDetailIds, BigDecimal totalAmount) {

        // Counts and totals describe this batch only: 3 ids give totalnum "3", and toPlainString
        // writes the sum without an exponent, e.g. 1.5E+3 as "1500".
        mapFileName.put("exportdate", SWCInteDateTimeUtil.formateDate(new Date()));
        mapFileName.put("totalnum", String.valueOf(payDetailIds.size()));
        mapFileName.put("country", mapFileName.get("caltask.country"));
        mapFileName.put("bankcgsettingid", mapFileName.get("agentpaybank.bank_cate"));
        mapFileName.put("totalamount", totalAmount.toPlainString());
        mapFileName.put("bankcgsettingnum", getBankCate(mapFileName.get("agentpaybank.bank_cate.type_code")));
        mapFileName.put("paysubjecthisnum", mapFileName.get("paysubjecthis.number"));
        mapFileName.put("agentpaybank", mapFileName.get("agentpaybank.union_number"));
    }

    /**
     * 获取银行大类
     *
     * @param id id
     */
    private String getBankCate(String id) {
        // An empty or null value returns an empty string without a query; otherwise the value must
        // parse as a long and is matched against id in bd_bankcgsetting.
        if (SWCStringUtils.isEmpty(id)) {
            return "";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_bankcgsetting");
        String selectProperties = "id,type_code";
        QFilter filter = new QFilter("id", "=", Long.parseLong(id));
        DynamicObject dynamicObject = helper.queryOne(selectProperties, new QFilter[]{filter});
        return dynamicObject.getString("type_code");
    }

    /**
     * 保存导出数据中间表
     *
     * @param batchIds          批次id
     * @param recordId          记录id
     * @param userId            用户id
     * @param splitBatchDTOList 分批结果
     */
    private void saveExportPayDetail(long[] batchIds, final String recordId, Long userId,
                                     List<BankOfferSplitBatchDTO> splitBatchDTOList) {
        SWCDataServiceHelper exportRecordHelper = new SWCDataServiceHelper("hsas_bankofferrrec");
        Date nowDate = new Date();
        DynamicObjectCollection exportBatchCollection = new DynamicObjectCollection();
        int idNum = 0;
        // 一个批次对应一个明细
        for (BankOfferSplitBatchDTO splitBatchDTO : splitBatchDTOList) {
            // Ids are taken in the order assembleExportData assigned them to the DTOs, keeping
            // each saved record aligned with its DTO's batch id.
            long id = batchIds[idNum++];
            DynamicObject exportRecord = exportRecordHelper.generateEmptyDynamicObject();
            // Records start as EXPORTING; the worker's updateBankOfferRec later moves them to
            // EXPORTED.
            exportRecord.set("reportstatus", BankOfferEnum.EXPORTING.getCode());
            exportRecord.set("reportoperation", recordId);
            exportRecord.set("createtime", nowDate);
            exportRecord.set("modifytime", nowDate);
            exportRecord.set("creator", userId);
            exportRecord.set("modifier", userId);
            exportRecord.set("id", id);
            DynamicObjectCollection exportRecordCollection = exportRecord.getDynamicObjectCollection("entryentity");
            // 获取单据体集合，即分录集合
            exportRecord.set("entryentity", exportRecordCollection);
            // 分录序号
            List<Long> payDetailIdList = splitBatchDTO.getPayDetailIdList();
            for (int num = 0; num < payDetailIdList.size(); num++) {
                Long payDetailId = payDetailIdList.get(num);
                DynamicObject payEntryDynamicObject = exportRecordHelper.generateEmptyEntryDynamicObject("entryentity");
                // Entry seq starts at 0 and follows the batch's id order.
                payEntryDynamicObject.set("seq", num);
                payEntryDynamicObject.set("paydetail", payDetailId);
                exportRecordCollection.add(num, payEntryDynamicObject);
            }
            exportBatchCollection.add(exportRecord);
        }
        // All batch records and their entries are saved in one call.
        exportRecordHelper.save(exportBatchCollection);
    }

}
