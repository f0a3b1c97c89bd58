/*
 * Validates the rows of an uploaded migration workbook and saves them as temporary payroll data
 * under one import task. parseAndCheckExcelData reads the attachment at url and checks the header
 * against the template's preset columns. It then registers a background progress task, hands the
 * rows to a pool thread, and returns the row count and a cache key straight away. On that thread
 * importData splits the rows into batches of 500. For each batch, checkImportData checks the rows
 * one by one, then runs database lookups that remove failing rows from passDataRowMap, and
 * saveData writes the remaining rows in a transaction of their own. Errors collected across all
 * batches become an error workbook, and progress and cancellation pass through app caches keyed by
 * the cache key.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 历史数据迁移-实现导入
 */
public class ImportTaskGuideImportService {

    private static final Log logger = LogFactory.getLog(ImportTaskGuideImportService.class);

    /**
     * Import task that saved rows are attached to and whose count saveData raises; it is also used
     * to load the template's column list.
     */
    private Long importTaskId;
    /**
     * Migration template id; its startline and endline decide which sheet rows are read, and its
     * columns supply both the preset columns and the custom item columns.
     */
    private Long migrationtplId;
    /**
     * Location of the uploaded workbook in the attachment file service, opened by readExcelData.
     */
    private String url;

    /**
     * Only stores the three values; nothing is read until parseAndCheckExcelData runs.
     */
    public ImportTaskGuideImportService(String url, Long importTaskId, Long migrationtplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationtplId = migrationtplId;
    }

    /**
     * Runs on the caller's thread up to the hand-off. It rejects a missing header or a changed
     * template with KDBizException. It returns an errorMsg entry when no data row was found, or
     * totalCount and cacheKey once the asynchronous import has started. Later progress reads and
     * cancellation use that cacheKey.
     */
    public Map<String, String> parseAndCheckExcelData(final String writeTaskType, final Long orgId, final String pageId, final String importTaskName) {
        Map<String, String> resultMap = new HashMap<>(5);
        List<Map<Integer, String>> dataHeadList = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRowList = Lists.newArrayListWithCapacity(10);

        // Only id, startline and endline are loaded; migrationTplData is also handed to the
        // worker, which uses startline again when building the error file.
        DynamicObject migrationTplData = ImportTaskUtils.getMigrationTplData(migrationtplId, "id,startline,endline", null);
        logger.info("readExcelData begin");
        // The header row is startline minus 2 and data rows run up to endline minus 1. For
        // startline 3 and endline 102 the header is row 1 and rows 2 to 101 are data; rows whose
        // data map is empty are skipped.
        readExcelData(dataHeadList, dataRowList, migrationTplData.getInt("startline") - 2, migrationTplData.getInt("endline") - 1);
        logger.info("readExcelData end");
        // Without a header row no column can be matched, so the whole import stops here with an
        // exception.
        if (dataHeadList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有找到对应的列标题。", "ImportTaskGuideImportService_0", "swc-hsas-business", new Object[0]));
        }
        // An empty data range is reported through the result map instead of an exception, and no
        // background task is created.
        if (dataRowList.size() == 0) {
            resultMap.put("errorMsg", ResManager.loadKDString("未解析到有效数据，请录入数据后再试。"
                    , "ImportTaskGuideImportService_17", "swc-hsas-business", new Object[0]));
            return resultMap;
        }

        // 校验模板数据
        Set<String> errDataList = new HashSet<>(16);
        // The column list holds both preset columns (itemType 0) and custom item columns; only the
        // presets take part in the header check.
        List<Map<String, String>> columnList = ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);

        // 获取模板自带导入列-映射关系
        Map<Integer, PresetItemEnum> tplFixItemMap = this.getTplFixItemMap(columnList);

        // 校验模板，列是否符合要求
        this.checkExcelTemplate(dataHeadList, errDataList, tplFixItemMap);
        // Missing or renamed preset columns are collected in a set, so each name appears once. All
        // of them are joined with 、 into one message; two missing columns A and B give A、B.
        if (errDataList.size() > 0) {
            String msg = ResManager.loadKDString("模板列名“{0}”不能删除。", "ImportTaskGuideImportService_1", "swc-hsas-business", new Object[0]);
            String errorMsg = SWCListUtils.join(errDataList, "、");
            throw new KDBizException(MessageFormat.format(msg, errorMsg));
        }

        // 缓存收集
        final String cacheKey = UUID.randomUUID().toString();
        // totalCount counts every data row read, including rows that will later fail validation.
        resultMap.put("totalCount", String.valueOf(dataRowList.size()));
        resultMap.put("cacheKey", cacheKey);
        //创建进度条对象
        Map<String, Object> params = new HashMap<>(16);
        // The %s placeholder is filled with the import task name; Locale.ROOT keeps the formatting
        // independent of the server locale.
        String name = ResManager.loadKDString("历史数据迁移任务数据导入-%s", "ImportTaskGuideImportService_10", "swc-hsas-business", new Object[0]);
        name = String.format(Locale.ROOT, name, importTaskName);
        // 参数缓存
        params.put("importTaskId", this.importTaskId);
        params.put("verifyId", cacheKey);
        params.put("totalCount", dataRowList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "22");
        //进度条后台任务ID
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_importtaskguide_import", name, true, pageId, params);
        // The entry is keyed by bggroud_taskid_ plus the cacheKey and holds bgTaskId and
        // totalCount for this import.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", cacheKey));
        appCache.put("bgTaskId", bgTaskId);
        appCache.put("totalCount", dataRowList.size());

        // 检验并保存到数据库
        RequestContext ctx = RequestContext.get();
        // The request context is captured on the calling thread and copied into the pool thread,
        // because saveData and the permission lookups read the current user from RequestContext
        // there.
        ThreadPools.executeOnce("IMPORTTASK_IMPORT_IN_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            logger.info("parseAndCheckExcelData ,tranceId={}", ctx.getTraceId());
            // Runs the whole check-and-save pipeline. Its outcome shows only through the progress
            // updates and the error file, since resultMap has already been returned.
            importData(dataHeadList, dataRowList, migrationTplData, cacheKey, writeTaskType, orgId, tplFixItemMap);
        });
        return resultMap;
    }

    /**
     * Worker-side driver: it checks and saves the rows batch by batch, then, if any row failed,
     * builds an error workbook and publishes its URL through a progress update. checkImportData
     * handles exceptions within a batch, so one failing batch does not stop the following ones.
     */
    private void importData(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList, DynamicObject migrationTplData, String cacheKey, String writeTaskType, Long orgId, Map<Integer, PresetItemEnum> tplFixItemMap) {
        logger.info("importData begin,importTaskId={}", this.importTaskId);
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        ImportTaskGuideExportService service = new ImportTaskGuideExportService();

        // A cancellation recorded before the worker starts skips all work, so nothing is saved and
        // no progress is posted.
        if (isCancel(cacheKey)) {
            return;
        }
        // Key 11 is the preset work start date column. Whether the template has it decides if
        // column 11 is parsed and if employee records are matched by start date.
        boolean hasWorkStartDate = tplFixItemMap.containsKey(11);
        // 收集工资项目对应的列信息
        Map<Integer, List<Map<String, String>>> columnIndexMap = getColumnIndexMap();

        // 对数据进行分批检查
        int defaultSize = 500;
        List<List<Map<Integer, String>>> splitDataList = SWCListUtils.split(dataRowList, defaultSize);
        int lineIndex = 0;
        List<Map<Integer, String>> tempList = null;
        int size = splitDataList.size();
        // Cancellation is not checked here between batches; checkImportData checks it just before
        // saving each batch.
        for (int index = 0; index < size; index++) {
            tempList = splitDataList.get(index);
            // lineIndex is the zero-based position of the batch's first row in dataRowList, index
            // times 500, so the third batch (index 2) starts at 1000. Error positions from every
            // batch therefore refer to the same full row list.
            lineIndex = index * defaultSize;
            // 数据检验
            this.checkImportData(tempList, errDataList, columnIndexMap, lineIndex, cacheKey, writeTaskType, orgId, hasWorkStartDate);
        }

        // A cancellation during the batches suppresses the error file, while batches saved before
        // it stay committed.
        if (isCancel(cacheKey)) {
            return;
        }

        // 如果有错误数据，生成excel
        if (errDataList.size() > 0) {
            // Receives every row, not only the failed ones, together with the header row index
            // startline minus 2, the custom column map and the error entries, whose dataIndex
            // values are positions in dataRowList.
            String fileUrl = service.getImportErrorExcelFile(dataHeadList, dataRowList, errDataList, migrationTplData.getInt("startline") - 2, writeTaskType, columnIndexMap, hasWorkStartDate);
            // The batches have already reported their counts, so this call passes 0 and 0 and only
            // supplies the error file URL.
            ImportTaskUtils.updateImportDataProgress(0, 0, cacheKey, fileUrl);
        }
        logger.info("importData end,importTaskId={}", this.importTaskId);
    }

    /**
     * 是否已取消
     *
     * @param cacheKey
     * @return
     */
    private Boolean isCancel(String cacheKey) {
        // 判断是否已取消
        String key = String.format(Locale.ROOT, "import_cache_%s", cacheKey);
        // The flag sits in the import_cache_ region for this cacheKey under isCancel_ plus the
        // cacheKey; a missing entry counts as not cancelled.
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean isCancel = (Boolean) appCache.get(String.format(Locale.ROOT, "isCancel_%s", cacheKey), Boolean.class);
        if (isCancel != null && isCancel) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 保存数据
     *
     * @param passDataRowMap 通过校验的数据
     * @param columnIndexMap 工资项目
     */
    private void saveData(Map<Integer, Map<Integer, Object>> passDataRowMap, Map<Integer, List<Map<String, String>>> columnIndexMap, final String writeTaskType, Map<String, DynamicObject> adminOrgMap, boolean hasWorkStartDate) {
        // 没有一条数据通过，直接返回
        if (passDataRowMap == null || passDataRowMap.size() == 0) {
            // An empty batch also skips the transaction, so the task's status and count stay as
            // they are.
            return;
        }

        // 保存数据
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Rows become hsas_temporarydata entities, and their itementry child entity receives the
        // custom item values built by ImportTaskUtils.getItemEntryList.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
        EntityType entryType = (EntityType) type.getAllEntities().get("itementry");
        DynamicObject temporary = null;
        Map<Integer, Object> rowMap = null;
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            // One new entity per surviving row, in passDataRowMap iteration order, which for a
            // HashMap need not follow the sheet order.
            temporary = (DynamicObject) type.createInstance();
            rowMap = entry.getValue();

            temporary.set("datastatus", "0");
            // The row map is read by a different helper per task type: history imports also pass
            // adminOrgMap and the work start date flag, while other types pass only the row map.
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                ImportTaskUtils.setTemporaryValueForHisDataImoport(temporary, rowMap, adminOrgMap, hasWorkStartDate);
            } else {
                ImportTaskUtils.setTemporaryValueForCommon(temporary, rowMap);
            }

            temporary.set("importtask", this.importTaskId);
            // creator and modifier come from the RequestContext copied into this worker thread.
            temporary.set("creator", RequestContext.get().getCurrUserId());
            temporary.set("createtime", new Date());
            temporary.set("modifier", RequestContext.get().getCurrUserId());
            temporary.set("modifytime", new Date());
            temporary.set("itementry", ImportTaskUtils.getItemEntryList(rowMap, columnIndexMap, entryType));
            result.add(temporary);
        }

        // 数据入库
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // requiresNew opens a transaction of its own, so a batch's rows and its count increment
        // commit or roll back together, apart from other batches.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.save(result);
            helper.setEntityName("hsas_importtask");
            // The import task is read inside the same transaction, so the increment builds on its
            // currently stored count.
            DynamicObject importTask = helper.queryOne(this.importTaskId);
            importTask.set("taskstatus", "1");
            importTask.set("modifytime", new Date());
            importTask.set("modifier", RequestContext.get().getCurrUserId());
            // count grows by the number of rows saved in this batch; an existing count of 500 plus
            // 480 new rows gives 980.
            importTask.set("count", importTask.getInt("count") + result.size());
            helper.updateOne(importTask);
        } catch (Exception e) {
            // On any failure the transaction is marked for rollback and the full stack trace
            // becomes the message of a KDBizException, which checkImportData turns into an error
            // on every row of the batch.
            logger.error("save error,", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // Closing in finally ends the transaction on both paths; whether it commits depends on
            // markRollback not having been called.
            txHandle.close();
        }
    }

    /**
     * 校验一个批次的数据
     *
     * @param dataRowList    excel数据
     * @param allErrDataList 所有校验不通过的数据
     * @param columnIndexMap 列信息
     * @param lineIndex      当前行信息
     * @param cacheKey       进度条缓存
     */
    private void checkImportData(List<Map<Integer, String>> dataRowList, List<Map<String, String>> allErrDataList,
                                 Map<Integer, List<Map<String, String>>> columnIndexMap, int lineIndex,
                                 String cacheKey, String writeTaskType, Long orgId, boolean hasWorkStartDate) {
        // Rows that have passed every check so far, keyed by their position in dataRowList. The
        // set-based checks below remove entries, and whatever remains is saved.
        Map<Integer, Map<Integer, Object>> passDataRowMap = new HashMap<>(16);
        // Keeps the batch start, because lineIndex advances per row and the exception path needs
        // the first position again.
        int lineIndexVer = lineIndex;
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        // 算薪组，校验后放入
        Map<String, List<Integer>> payRollGroupMap = new HashMap<>(16);
        // 薪资核算场景，校验后放入
        Map<String, List<Integer>> payRollSceneMap = new HashMap<>(16);
        // 薪资核算任务名称及对应的行索引
        Map<String, List<Integer>> calTaskMap = new HashMap<>(16);
        // Admin org numbers are gathered from every row that has one, even rows that fail.
        // Employee numbers are gathered only from rows whose required fields passed.
        Set<String> adminOrgNumberSet = new HashSet<>(dataRowList.size());
        Set<String> empNumberSet = new HashSet<>(dataRowList.size());
        // successCount and failCount stay 0 unless the batch is saved or fails with an exception,
        // so a cancelled batch posts 0 and 0 in finally.
        int successCount = 0;
        int failCount = 0;
        try {
            // 固定列检验
            Map<Integer, Object> passRowMap = null;
            boolean isSuccess = true;
            // Each row gets a fresh passRowMap of cleaned values keyed by column index. lineIndex
            // must advance on every path so it stays equal to the row's position in dataRowList.
            for (Map<Integer, String> rowMap : dataRowList) {
                passRowMap = new HashMap<>(16);
                if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                    // 检验必填项
                    isSuccess = checkFieldRequriedForHisDataImport(rowMap, errDataList, lineIndex, passRowMap, payRollGroupMap, payRollSceneMap, hasWorkStartDate);
                    // Column 9 holds the admin org number.
                    String adminOrgNumber = rowMap.get(9);
                    if (SWCStringUtils.isNotEmpty(adminOrgNumber)) {
                        adminOrgNumberSet.add(adminOrgNumber);
                    }
                    if (isSuccess) {
                        // Column 6 is the employee number, which is non-empty whenever the
                        // required check passed.
                        empNumberSet.add(rowMap.get(6));
                    }
                } else {
                    // 检验必填项
                    isSuccess = checkFieldRequriedForCommon(rowMap, errDataList, lineIndex, passRowMap, calTaskMap);
                }
                if (!isSuccess) {
                    lineIndex++;
                    continue;
                }

                // 校验所有自定义项的值是否填写正确，并且更改日期格式
                if (!this.checkItemValue(columnIndexMap, passRowMap, errDataList, lineIndex, rowMap)) {
                    // A row that fails an item check stays out of passDataRowMap, but it may
                    // already be listed in the name-keyed maps filled by the required-field check.
                    // The later steps that write ids into rows skip it, because passDataRowMap has
                    // no entry for it.
                    lineIndex++;
                    continue;
                }
                // 记录校验通过的行
                if (isSuccess) {
                    // This is the only place rows enter passDataRowMap.
                    passDataRowMap.put(lineIndex, passRowMap);
                }
                lineIndex++;
            }
            // 校验算薪组
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                // Each history check removes the rows it rejects from passDataRowMap before the
                // next one runs. After the first two checks, the payroll group and scene columns
                // of surviving rows hold ids instead of names.
                checkPayRollGroup(payRollGroupMap, passDataRowMap, errDataList, orgId);
                // 校验薪资核算场景
                checkPayRollScene(payRollSceneMap, passDataRowMap, errDataList);
                // 校验工号是否存在
                checkEmpNumberData(passDataRowMap, errDataList, empNumberSet, hasWorkStartDate);
            }

            // 校验薪资核算任务是否存在,以及算薪组，薪资核算场景的权限
            if (calTaskMap.size() > 0) {
                // calTaskMap is filled only by checkFieldRequriedForCommon, so this check applies
                // to non-history task types.
                checkCalTaskIsExist(calTaskMap, errDataList, passDataRowMap, orgId);
            }

            // 校验挂靠行政组织是否存在
            Map<String, DynamicObject> adminOrgMap = null;
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                // adminOrgMap is built only for history imports and stays null otherwise; saveData
                // passes it on as it is.
                adminOrgMap = getAdminOrgByNumber(adminOrgNumberSet);
                this.checkAdminOrg(adminOrgMap, errDataList, passDataRowMap);
            }

            // 判断是否已取消
            if (isCancel(cacheKey)) {
                // Returning here still runs finally, so this batch's errors are added and a
                // progress update of 0 and 0 is sent, but nothing is saved.
                return;
            }

            // 全部检验完后，将所有通过的，保存到数据库
            this.saveData(passDataRowMap, columnIndexMap, writeTaskType, adminOrgMap, hasWorkStartDate);
            // Rows removed by the lookups count as failures; a 500-row batch with 480 survivors
            // reports 480 and 20. failCount counts rows, while errDataList may hold several
            // entries for one row.
            successCount = passDataRowMap.size();
            failCount = dataRowList.size() - successCount;
        } catch (Exception e) {
            logger.error(e);
            // 任意校验组中出现异常，该批次数据全部校验不通过
            successCount = 0;
            failCount = dataRowList.size();
            // Any exception, from a lookup or from saveData, fails the whole batch. The row-level
            // errors are dropped and each row gets the exception message instead.
            errDataList.clear();
            setErrorData(dataRowList.size(), lineIndexVer, errDataList, e.getMessage());
            return;
        } finally {
            // 记录全部检验不通过的行
            allErrDataList.addAll(errDataList);
            // 更新进度条
            ImportTaskUtils.updateImportDataProgress(successCount, failCount, cacheKey, null);
        }
    }

    /**
     * 检验工号是否存在
     *
     * @param passDataRowMap
     * @param errDataList
     * @param empNumberSet
     */
    private void checkEmpNumberData(Map<Integer, Map<Integer, Object>> passDataRowMap, List<Map<String, String>> errDataList,
                                    Set<String> empNumberSet, boolean hasWorkStartDate) {
        // No lookup is made when every row has already been removed.
        if (passDataRowMap.size() == 0) {
            return;
        }
        String notExistMsg = ResManager.loadKDString("工号不存在。", "ImportTaskGuideImportService_14", "swc-hsas-business", new Object[0]);
        String multipleMsg = ResManager.loadKDString("该工号匹配到多个用工记录，请填写正确的用工开始日期。", "ImportTaskGuideImportService_15", "swc-hsas-business", new Object[0]);
        String noMatchMsg = ResManager.loadKDString("该工号对应的用工记录与所导入的用工开始日期不匹配。", "ImportTaskGuideImportService_16", "swc-hsas-business", new Object[0]);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        // Only current history versions are queried. One employee number can map to several
        // records, each with its own startdate, and grouping by number keeps them all.
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("empnumber,startdate", new QFilter[]{filter});
        Map<String, List<DynamicObject>> empNumberMap = result.stream().collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));

        Map<Integer, Object> rowMap = null;
        List<Integer> errorIndexList = new ArrayList<>(passDataRowMap.size());
        List<DynamicObject> empObjList = null;
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            rowMap = entry.getValue();
            // Column 6 still holds the employee number string, so it matches the grouping key
            // directly.
            empObjList = empNumberMap.get(rowMap.get(6));

            if (SWCListUtils.isEmpty(empObjList)) {
                errDataList.add(assembleErrMap(entry.getKey(), false, notExistMsg));
                errorIndexList.add(entry.getKey());
                continue;
            }

            // Without the work start date column, or with that cell left blank, workStartDate
            // stays null.
            Date workStartDate = null;
            if (hasWorkStartDate) {
                workStartDate = (Date) rowMap.get(11);
            }
            // With one record, a blank date passes and a given date must equal its startdate. With
            // several records, a date is required and must equal one of them; two records and no
            // date give the multiple-records message.
            if (empObjList.size() == 1) {
                if (workStartDate == null) {
                    continue;
                }
                if (!checkIsMatchWorkStartDate(workStartDate, empObjList)) {
                    errDataList.add(assembleErrMap(entry.getKey(), false, noMatchMsg));
                    errorIndexList.add(entry.getKey());
                }
            } else {
                if (workStartDate == null) {
                    errDataList.add(assembleErrMap(entry.getKey(), false, multipleMsg));
                    errorIndexList.add(entry.getKey());
                    continue;
                }
                if (!checkIsMatchWorkStartDate(workStartDate, empObjList)) {
                    errDataList.add(assembleErrMap(entry.getKey(), false, noMatchMsg));
                    errorIndexList.add(entry.getKey());
                }
            }
        }
        // Removal waits until after the loop, because removing from passDataRowMap while iterating
        // its entry set would throw ConcurrentModificationException.
        for (Integer index : errorIndexList) {
            passDataRowMap.remove(index);
        }
    }

    /**
     * 判断用工日期是否在该工号对应的任职记录中
     *
     * @param workStartDate
     * @param empObjList
     * @return
     */
    private boolean checkIsMatchWorkStartDate(Date workStartDate, List<DynamicObject> empObjList) {
        // Returns true at the first record whose startdate SWCDateUtils.isEqual reports equal to
        // the imported date, and false for an empty list or no match.
        boolean isMatch = false;
        for (DynamicObject obj : empObjList) {
            Date startDate = obj.getDate("startdate");
            if (SWCDateUtils.isEqual(workStartDate, startDate)) {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }


    /**
     * Rejects surviving rows whose column 9 admin org number has no entry in adminOrgMap; rows
     * without a number pass. Failing rows are collected first and then reported and removed
     * through addErrorData once iteration ends.
     */
    private void checkAdminOrg(Map<String, DynamicObject> adminOrgMap, List<Map<String, String>> errDataList,
                               Map<Integer, Map<Integer, Object>> passDataRowMap) {
        String errorMsg = ResManager.loadKDString("挂靠行政组织不存在。", "ImportTaskGuideImportService_12", "swc-hsas-business", new Object[0]);
        List<Integer> errorIndexList = new ArrayList<>(passDataRowMap.size());
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            Map<Integer, Object> paramMap = entry.getValue();
            String adminNumber = (String) paramMap.get(9);
            if (SWCStringUtils.isEmpty(adminNumber)) {
                continue;
            }
            DynamicObject adminOrg = adminOrgMap.get(adminNumber);
            if (adminOrg == null) {
                errorIndexList.add(entry.getKey());
            }
        }
        // 处理校验失败的行
        if (!CollectionUtils.isEmpty(errorIndexList)) {
            addErrorData(errorIndexList, errDataList, passDataRowMap, errorMsg);
        }
    }

    /**
     * 校验薪资核算任务、员工工号、姓名、薪资档案编号列是否有填写值，
     * 薪资核算任务按名称存储进calTaskMap内，方便后续的存在和是否有权限的校验
     *
     * @return 校验是否通过
     */
    private boolean checkFieldRequriedForCommon(Map<Integer, String> rowMap, List<Map<String, String>> errDataList, int lineIndex,
                                                Map<Integer, Object> passRowMap, Map<String, List<Integer>> calTaskMap) {
        // Columns 0 to 3 are required in order, and checking stops at the first blank one, so a
        // row gets at most one message here. A row missing both columns 1 and 3 reports only
        // column 1.
        String msg = ResManager.loadKDString("请填写“{0}”。", "ImportTaskGuideImportService_2", "swc-hsas-business", new Object[0]);
        // 1 ’薪资核算任务‘列放在0列
        if (SWCStringUtils.isEmpty(rowMap.get(0))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.CALTASK_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(0, rowMap.get(0));

        // 2 ’员工工号‘列放在1列
        if (SWCStringUtils.isEmpty(rowMap.get(1))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(1, rowMap.get(1));

        // 3 ’姓名‘在2列
        if (SWCStringUtils.isEmpty(rowMap.get(2))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.NAME_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(2, rowMap.get(2));

        // 4 ’薪资档案编号‘在3列
        if (SWCStringUtils.isEmpty(rowMap.get(3))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(3, rowMap.get(3));

        // 将校验通过的薪资核算任务和行信息缓存
        List<Integer> lineIndexList = calTaskMap.get(rowMap.get(0));
        // Rows are grouped by task name so each distinct name is looked up once; two rows naming
        // the same task share one list holding both positions.
        if (lineIndexList == null) {
            lineIndexList = new ArrayList<>(10);
            calTaskMap.put(rowMap.get(0), lineIndexList);
        }
        lineIndexList.add(lineIndex);
        return true;
    }

    /**
     * 校验算薪任务是否存在，并将算薪组、薪资核算场景放进缓存
     *
     * @param calTaskNameMap
     * @param errDataList
     * @param passDataRowMap
     * @param orgId
     */
    private void checkCalTaskIsExist(Map<String, List<Integer>> calTaskNameMap, List<Map<String, String>> errDataList,
                                     Map<Integer, Map<Integer, Object>> passDataRowMap, Long orgId) {
        // Resolves each distinct task name, then rejects unknown names and tasks whose payroll
        // group belongs to an org other than orgId. It then applies the current user's data
        // permission to the groups and scenes of the remaining tasks. Rows that pass get the
        // task's payroll group id under key -1 and its scene id under key -2.
        Map<String, DynamicObject> calTaskMap = getCalTaskByName(calTaskNameMap);
        String taskNotExistMsg = ResManager.loadKDString("薪资核算任务不存在。", "ImportTaskGuideImportService_11", "swc-hsas-business", new Object[0]);
        String orgNotEqualMsg = ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。",
                "ImportTaskGuideImportService_9", "swc-hsas-business", new Object[0]);
        DynamicObject calTask = null;

        Set<Long> payRollGroupIdSet = new HashSet<>(16);
        Set<Long> payRollSceneIdSet = new HashSet<>(16);
        // 校验用的缓存
        Map<String, List<Integer>> checkPassDataMap = new HashMap<>(calTaskNameMap.size());

        // 校验是否存在以及组织是否一致
        for (Map.Entry<String, List<Integer>> entry : calTaskNameMap.entrySet()) {
            calTask = calTaskMap.get(entry.getKey());
            if (null == calTask) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, taskNotExistMsg);
                continue;
            }
            // 核算组和当前算发薪管理组织相等
            if (!SWCObjectUtils.equals(orgId, calTask.getLong("payrollgroup.org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }
            payRollGroupIdSet.add(calTask.getLong("payrollgroup.id"));
            payRollSceneIdSet.add(calTask.getLong("payrollscene.id"));
            checkPassDataMap.put(entry.getKey(), entry.getValue());
        }
        // If every name failed, the permission queries are skipped.
        if (checkPassDataMap.size() == 0) {
            return;
        }

        // 过滤权限
        DynamicObjectCollection payRollData = getHasPermPayRollGroupData(payRollGroupIdSet);
        DynamicObjectCollection paySceneData = getHasPermsPayRollSceneData(payRollSceneIdSet);
        // The sets are replaced by the ids the user may access, so membership below means both
        // found and permitted.
        payRollGroupIdSet = payRollData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        payRollSceneIdSet = paySceneData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        String noPayRollGroupPermMsg = ResManager.loadKDString("您没有该薪资核算组的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_8", "swc-hsas-business", new Object[0]);
        String noPayRollScenePermMsg = ResManager.loadKDString("您没有该薪资核算场景的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_7", "swc-hsas-business", new Object[0]);

        Map<Integer, Object> rowMap = null;
        for (Map.Entry<String, List<Integer>> entry : checkPassDataMap.entrySet()) {
            calTask = calTaskMap.get(entry.getKey());
            if (null == calTask) {
                continue;
            }

            // 校验算薪组是否有权限
            if (!payRollGroupIdSet.contains(calTask.getLong("payrollgroup.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollGroupPermMsg);
                continue;
            }
            // 校验算薪场景是否有权限
            if (!payRollSceneIdSet.contains(calTask.getLong("payrollscene.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollScenePermMsg);
                continue;
            }

            // 补充算薪组和算薪场景
            for (Integer lineIndex : entry.getValue()) {
                // Rows that failed the item check are listed under their task name but are absent
                // from passDataRowMap, so they are skipped.
                rowMap = passDataRowMap.get(lineIndex);
                if (rowMap == null) {
                    continue;
                }
                // Negative keys keep these ids apart from the cell values stored under column
                // indices.
                rowMap.put(-1, calTask.getLong("payrollgroup.id"));
                rowMap.put(-2, calTask.getLong("payrollscene.id"));
            }
        }
    }

    /**
     * 将错误信息添加进缓存，并从校验通过的列表中删除
     *
     * @param lineIndexList
     * @param errDataList
     * @param passDataRowMap
     * @param msg
     */
    private void addErrorData(List<Integer> lineIndexList, List<Map<String, String>> errDataList,
                              Map<Integer, Map<Integer, Object>> passDataRowMap, String msg) {
        // Each listed position gets its own error entry and is dropped from passDataRowMap.
        // Removing a position that is already absent changes nothing, but its error entry is still
        // added.
        for (Integer index : lineIndexList) {
            errDataList.add(assembleErrMap(index, false, msg));
            passDataRowMap.remove(index);
        }
    }

    /**
     * 获取薪资核算任务，按名称
     *
     * @param calTaskMap
     * @return
     */
    private Map<String, DynamicObject> getCalTaskByName(Map<String, List<Integer>> calTaskMap) {
        // Loads by name the calculation tasks together with their payroll group id, scene id and
        // group org id, so one query serves the whole batch.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,payrollgroup.org.id";
        // 算薪任务“名称”存在，且“任务状态”不是已废弃，且“任务类型”是0或1
        QFilter qFilter = new QFilter("name", "in", calTaskMap.keySet());
        qFilter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        qFilter.and("tasktype", "in", new String[]{"0", "1"});
        DynamicObjectCollection calTaskData = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // When several tasks share a name, the merge function keeps the first one returned, so the
        // map holds one task per name.
        return calTaskData.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj, (k1, key2) -> k1));
    }


    /**
     * 获取行政组织对象
     *
     * @param adminOrgNumberSet
     * @return
     */
    private Map<String, DynamicObject> getAdminOrgByNumber(Set<String> adminOrgNumberSet) {
        // An empty number set returns an empty map without a query.
        if (adminOrgNumberSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        QFilter filter = new QFilter("number", "in", adminOrgNumberSet);
        filter.and("status", "=", "C");
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObjectCollection adminOrgs = helper.queryOriginalCollection("id,name,number", new QFilter[]{filter});
        // toMap has no merge function here, so two returned records with the same number would
        // throw IllegalStateException, which checkImportData turns into a batch-wide failure.
        return adminOrgs.stream().collect(Collectors.toMap(adminOrg -> adminOrg.getString("number"), adminOrg -> adminOrg));
    }

    /**
     * 历史数据导入的固定列校验，校验必填列是否有填写值以及日期格式
     *
     * @return 校验是否通过
     */
    private boolean checkFieldRequriedForHisDataImport(Map<Integer, String> rowMap, List<Map<String, String>> errDataList,
                                                       int lineIndex, Map<Integer, Object> passRowMap, Map<String, List<Integer>> payRollGroupMap, Map<String, List<Integer>> payRollSceneMap, boolean hasWorkStartDate) {
        // Checks the preset columns from left to right and stops at the first failure, so each row
        // gets at most one message here. Optional columns are copied only when non-blank, so a
        // blank optional cell leaves no key in passRowMap.
        String msg = ResManager.loadKDString("请填写“{0}”。", "ImportTaskGuideImportService_2", "swc-hsas-business", new Object[0]);
        // 字段0，非必填
        if (SWCStringUtils.isNotEmpty(rowMap.get(0))) {
            passRowMap.put(0, rowMap.get(0));
        }
        // 字段1是算薪组,必填
        if (SWCStringUtils.isEmpty(rowMap.get(1))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.PAYROLLGROUP.getItemName())));
            return false;
        }
        // The row is registered under its payroll group name as soon as column 1 is present,
        // before the later columns are checked, so rows that fail afterwards still appear in
        // payRollGroupMap.
        List<Integer> payRollGroupList = payRollGroupMap.getOrDefault(rowMap.get(1), new ArrayList<>());
        payRollGroupList.add(lineIndex);
        payRollGroupMap.put(rowMap.get(1), payRollGroupList);
        passRowMap.put(1, rowMap.get(1));

        // 字段2是薪资核算场景
        if (SWCStringUtils.isNotEmpty(rowMap.get(2))) {
            // Only non-blank scene names are registered; rows without one keep no column 2 value
            // and are not checked for a scene.
            List<Integer> payRollSceneList = payRollSceneMap.getOrDefault(rowMap.get(2), new ArrayList<>());
            payRollSceneList.add(lineIndex);
            payRollSceneMap.put(rowMap.get(2), payRollSceneList);
            passRowMap.put(2, rowMap.get(2));
        }

        // 字段3是核算周期类型,必填
        if (SWCStringUtils.isEmpty(rowMap.get(3))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.CALPERIOD_TYPE.getImportColumnName())));
            return false;
        }
        passRowMap.put(3, rowMap.get(3));

        // 字段4是核算周期,必填
        if (SWCStringUtils.isEmpty(rowMap.get(4))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.CALPERIOD.getImportColumnName())));
            return false;
        }
        passRowMap.put(4, rowMap.get(4));

        if (SWCStringUtils.isNotEmpty(rowMap.get(5))) {
            // 检验支付日期的时间格式,非必填
            try {
                // The pay date must parse with the pattern yyyy-MM-dd and is stored as a Date; a
                // value that does not parse rejects the row.
                passRowMap.put(5, SWCDateTimeUtils.parseDate(rowMap.get(5), "yyyy-MM-dd"));
            } catch (ParseException e) {
                errDataList.add(assembleErrMap(lineIndex, false, ResManager.loadKDString("支付日期格式错误。", "ImportTaskGuideImportService_3", "swc-hsas-business", new Object[0])));
                return false;
            }
        }

        // 员工工号不能为空
        if (SWCStringUtils.isEmpty(rowMap.get(6))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER.getImportColumnName())));
            return false;
        }
        passRowMap.put(6, rowMap.get(6));

        // 员工姓名不能为空
        if (SWCStringUtils.isEmpty(rowMap.get(7))) {
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, PresetItemEnum.NAME.getImportColumnName())));
            return false;
        }
        passRowMap.put(7, rowMap.get(7));

        // 字段8，非必填
        if (SWCStringUtils.isNotEmpty(rowMap.get(8))) {
            passRowMap.put(8, rowMap.get(8));
        }
        // 挂靠行政组织字段，非必填
        if (SWCStringUtils.isNotEmpty(rowMap.get(9))) {
            passRowMap.put(9, rowMap.get(9));
        }
        // 字段10，非必填
        if (SWCStringUtils.isNotEmpty(rowMap.get(10))) {
            passRowMap.put(10, rowMap.get(10));
        }

        // Column 11 is parsed only when the template has the work start date column, so text in
        // column 11 of other templates is ignored.
        if (hasWorkStartDate && SWCStringUtils.isNotEmpty(rowMap.get(11))) {
            // 检验用工开始日期
            try {
                passRowMap.put(11, SWCDateTimeUtils.parseDate(rowMap.get(11), "yyyy-MM-dd"));
            } catch (ParseException e) {
                errDataList.add(assembleErrMap(lineIndex, false, ResManager.loadKDString("用工开始日期格式错误。", "ImportTaskGuideImportService_13", "swc-hsas-business", new Object[0])));
                return false;
            }
        }
        return true;
    }


    /**
     * 如果存在异常，将异常信息放入错误信息
     *
     * @param size
     * @param lineIndexVer
     * @param errDataList
     * @param errorMsg
     */
    private void setErrorData(int size, int lineIndexVer, List<Map<String, String>> errDataList, String errorMsg) {
        // Adds one error per batch row at consecutive positions from lineIndexVer; a 500-row batch
        // starting at 1000 covers positions 1000 to 1499, all with the same message.
        for (int i = 0; i < size; i++) {
            errDataList.add(assembleErrMap(lineIndexVer, false, errorMsg));
            lineIndexVer++;
        }
    }

    /**
     * 校验薪资核算场景是否存在
     *
     * @param payRollSceneMap  从excel拿到的薪资核算场景
     * @param passDataRowMap   通过列校验的数据
     * @param errDataList      需要返回的错误数据
     */
    private void checkPayRollScene(Map<String, List<Integer>> payRollSceneMap, Map<Integer, Map<Integer, Object>> passDataRowMap,
                                   List<Map<String, String>> errDataList) {
        // There is nothing to check when no row named a scene.
        if (payRollSceneMap.size() == 0) {
            return;
        }
        // Names are resolved to ids, and the ids are then filtered by the user's data permission,
        // with one query each for the whole batch.
        Map<String, Long> nameMap = getPayRollSceneData(payRollSceneMap.keySet());
        String msg = ResManager.loadKDString("薪资核算场景不存在。", "ImportTaskGuideImportService_6", "swc-hsas-business", new Object[0]);
        String noPermMsg = ResManager.loadKDString("您没有该薪资核算场景的数据权限，请检查后重新填写。", "ImportTaskGuideImportService_7", "swc-hsas-business", new Object[0]);
        Set<Long> payRollScenneIdSet = nameMap.values().stream().collect(Collectors.toSet());

        DynamicObjectCollection result = getHasPermsPayRollSceneData(payRollScenneIdSet);
        Set<Long> hasPermIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        Long payRollSceneId = null;
        for (Map.Entry<String, List<Integer>> entry : payRollSceneMap.entrySet()) {
            // 校验薪资核算场景是否存在
            payRollSceneId = nameMap.get(entry.getKey());
            if (payRollSceneId == null) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, msg);
                continue;
            }
            // 校验薪资核算场景是否有权限
            if (!hasPermIdSet.contains(payRollSceneId)) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                continue;
            }

            for (Integer lineIndex : entry.getValue()) {
                Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                if (rowMap != null) {
                    // On success, column 2 is overwritten with the scene id, so the saved row map
                    // carries an id instead of the name.
                    rowMap.put(2, payRollSceneId);
                }
            }
        }
    }

    /**
     * 通过名称查询id
     *
     * @return
     */
    private Map<String, Long> getPayRollSceneData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        String fields = "id,name";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // A duplicate name among the returned records would make toMap throw
        // IllegalStateException, failing the batch in checkImportData.
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    /**
     * 根据权限，过滤出有权限访问的数据
     *
     * @return
     */
    private DynamicObjectCollection getHasPermsPayRollSceneData(Set<Long> payRollScenneIdSet) {
        // The current user's data rule for the payrollscene property of hsas_temporarydata is
        // added to the id filter. When no rule is returned, only the id filter applies.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_temporarydata", "payrollscene", "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollScenneIdSet);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    /**
     * 通过名称查询算薪组
     *
     * @return
     */
    private DynamicObjectCollection getPayRollGroupData(Set<String> nameSet) {
        // org.id is fetched so checkPayRollGroup can compare each group's org with orgId.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        String fields = "id,name,org.id";
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
    }

    /**
     * 根据权限，过滤出有权限访问的数据
     *
     * @return
     */
    private DynamicObjectCollection getHasPermPayRollGroupData(Set<Long> payRollGroupIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Same permission filtering as for scenes, applied to the payrollgroup property.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_temporarydata", "payrollgroup", "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollGroupIdSet);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    /**
     * 校验算薪组
     *
     * @param payRollGroupMap  从excel拿到的算薪组
     * @param passDataRowMap   通过列校验的数据
     * @param errDataList      需要返回的错误数据
     */
    private void checkPayRollGroup(Map<String, List<Integer>> payRollGroupMap, Map<Integer, Map<Integer, Object>> passDataRowMap,
                                   List<Map<String, String>> errDataList, Long orgId) {
        if (payRollGroupMap.size() == 0) {
            return;
        }
        // One query resolves all group names of the batch, and a second query filters their ids by
        // data permission.
        DynamicObjectCollection result = getPayRollGroupData(payRollGroupMap.keySet());
        Set<Long> idSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // As with scenes, a duplicate name among the returned groups would make toMap throw and
        // fail the batch.
        Map<String, DynamicObject> payRollMap = result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj));

        DynamicObject payRollObj = null;
        Long payRollGroupId = null;
        String msg = ResManager.loadKDString("薪资核算组不存在。", "ImportTaskGuideImportService_5", "swc-hsas-business", new Object[0]);
        String noPermMsg = ResManager.loadKDString("您没有该薪资核算组的数据权限，请检查后重新填写。", "ImportTaskGuideImportService_8", "swc-hsas-business", new Object[0]);
        result = getHasPermPayRollGroupData(idSet);
        Set<Long> hasPermIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        String orgNotEqualMsg = ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。","ImportTaskGuideImportService_9", "swc-hsas-business", new Object[0]);
        // Checks run as existence, then permission, then org match with orgId. The first failure
        // decides the message for every row carrying that group name.
        for (Map.Entry<String, List<Integer>> entry : payRollGroupMap.entrySet()) {
            // 核算组不存在
            payRollObj = payRollMap.get(entry.getKey());
            if (payRollObj == null) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, msg);
                continue;
            }

            // 核算组没有权限
            payRollGroupId = payRollObj.getLong("id");
            if (!hasPermIdSet.contains(payRollGroupId)) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                continue;
            }
            // 核算组和当前算发薪管理组织相等
            if (!SWCObjectUtils.equals(orgId, payRollObj.getLong("org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }

            // 补充薪资核算组数据
            for (Integer lineIndex : entry.getValue()) {
                Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                if (rowMap != null) {
                    // Column 1 is replaced with the group id for rows that are still passing.
                    rowMap.put(1, payRollGroupId);
                }
            }
        }
    }


    /**
     * 校验该条数据中自定义项的值是否填写正确
     *
     * @return 校验是否通过
     */
    private boolean checkItemValue(Map<Integer, List<Map<String, String>>> columnIndexMap, Map<Integer, Object> passRowMap,
                                   List<Map<String, String>> errDataList, int lineIndex, Map<Integer, String> rowMap) {
        String itemValue = null;
        String itemName = null;
        // isPass stays false once any item fails, but checking continues, so one row can collect
        // several error entries.
        boolean isPass = true;
        String msg = ResManager.loadKDString("{0}：数据格式填写错误。", "ImportTaskGuideImportService_4", "swc-hsas-business", new Object[0]);
        // Only custom columns are checked; blank cells are skipped and leave no entry in
        // passRowMap.
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            itemValue = rowMap.get(entry.getKey());
            if (SWCStringUtils.isEmpty(itemValue)) {
                continue;
            }

            // 检验是否填写正确
            for (Map<String, String> itemMap : entry.getValue()) {
                // datatypeid must be numeric. A non-numeric value throws NumberFormatException,
                // which fails the whole batch in checkImportData.
                long dataTypeId = Long.parseLong(itemMap.get("datatypeid"));
                itemName = itemMap.get("name");
                // 日期
                if (1050L == dataTypeId) {
                    try {
                        // 对日期进行格式化，去除时分秒
                        itemValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemValue), "yyyy-MM-dd");
                        passRowMap.put(entry.getKey(), itemValue);
                    } catch (ParseException e) {
                        isPass = false;
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                    continue;
                }

                // 金额或数值,仅校验数字即可
                if (1010L == dataTypeId || 1020L == dataTypeId) {
                    try {
                        // A value such as 1.5E3 parses and is stored in plain form as 1500; text
                        // such as 12a fails.
                        BigDecimal value = new BigDecimal(itemValue);
                        passRowMap.put(entry.getKey(), value.toPlainString());
                    } catch (Exception e) {
                        isPass = false;
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                    continue;
                }
                // 文本等对格式没有校验要求的字段，自动通过
                passRowMap.put(entry.getKey(), itemValue);
            }
        }
        return isPass;
    }

    /**
     * 获取excel下标和列信息的映射
     *
     * @return
     */
    private Map<Integer, List<Map<String, String>>> getColumnIndexMap() {
        // Several custom items can share one column index, so each index maps to a list, and
        // checkItemValue checks the cell once per item.
        List<Map<String, String>> columnHeadList = ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);
        Map<Integer, List<Map<String, String>>> columnIndexMap = new HashMap<>(columnHeadList.size());
        List<Map<String, String>> tempMapList = null;
        for (Map<String, String> obj : columnHeadList) {
            // 排除掉模板自带的
            if ("0".equals(obj.get("itemType"))) {
                continue;
            }
            tempMapList = columnIndexMap.get(Integer.valueOf(obj.get("columnIndex")));
            if (tempMapList == null) {
                tempMapList = new ArrayList<>(10);
                columnIndexMap.put(Integer.valueOf(obj.get("columnIndex")), tempMapList);
            }
            tempMapList.add(obj);
        }
        return columnIndexMap;
    }

    /**
     * 校验excel列是否符合要求
     *
     * @param dataHeadList
     * @param errDataList
     * @param tplFixItemMap
     */
    private void checkExcelTemplate(List<Map<Integer, String>> dataHeadList, Set<String> errDataList,
                                    Map<Integer, PresetItemEnum> tplFixItemMap) {
        // Only the first header row is compared. tplFixItemMap is keyed by column index, so a
        // preset column moved to another position also fails.
        Map<Integer, String> dataHeadMap = dataHeadList.get(0);
        String excelName = null;
        // 匹配相应列
        StringBuilder tplName = new StringBuilder();
        for (Map.Entry<Integer, PresetItemEnum> entry : tplFixItemMap.entrySet()) {
            excelName = dataHeadMap.get(entry.getKey());
            if (SWCStringUtils.isEmpty(excelName)) {
                errDataList.add(entry.getValue().getImportColumnName());
                continue;
            }
            // The expected text is the import column name, with an asterisk in front when the item
            // is required. A required item named X must read *X exactly, while the error lists X
            // without the asterisk.
            tplName.setLength(0);
            if (entry.getValue().isRequire()) {
                tplName.append('*');
            }
            tplName.append(entry.getValue().getImportColumnName());
            if (!excelName.equals(tplName.toString())) {
                errDataList.add(entry.getValue().getImportColumnName());
            }
        }

    }

    /**
     * 获取模板自带导入列-映射关系
     * key：列号，从0开始；value：预设项字段枚举类
     *
     * @param columnList
     * @return
     */
    private Map<Integer, PresetItemEnum> getTplFixItemMap(List<Map<String, String>> columnList) {
        Map<Integer, PresetItemEnum> map = new HashMap<>(16);
        Map<Long, PresetItemEnum> presetItemEnumMap = PresetItemEnum.getPresetItemEnumMap();
        PresetItemEnum tempItemEnum = null;
        for (Map<String, String> temp : columnList) {
            // 不是模板自带字段
            if (!"0".equals(temp.get("itemType"))) {
                continue;
            }
            Long itemId = Long.valueOf(temp.get("id"));
            String columnIndexStr = temp.get("columnIndex");
            tempItemEnum = presetItemEnumMap.get(itemId);
            // The item id selects the enum from PresetItemEnum.getPresetItemEnumMap; an id not
            // found there is stored as a null value.
            map.put(Integer.valueOf(columnIndexStr), tempItemEnum);
        }
        return map;
    }

    /**
     * 构建错误信息对象
     *
     * @param dataIndex excel的行号
     * @param isAll     是否所有行都不通过
     * @param msg       错误信息
     * @return
     */
    private Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String msg) {
        // Every call in this class passes isAll as false, so isAll is always 0. dataIndex is the
        // row's position in dataRowList, not its sheet row number.
        Map<String, String> errMap = new HashMap<>(4);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    /**
     * 读取excel数据
     */
    private void readExcelData(final List<Map<Integer, String>> dataHeadList, final List<Map<Integer, String>> dataRowList,
                               int headIndex, int dataEndIndex) throws KDBizException {
        // The stream comes from the attachment file service and is closed by try-with-resources.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            // 设置自定义SheetHandler
            new ExcelReader().read(in, new SheetHandler() {
                // 处理每行数据
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // Rows are streamed one at a time; rows before the header and after
                    // dataEndIndex are ignored but still read.
                    if (row.getRowNum() == headIndex) {
                        dataHeadList.add(row.getData());
                    } else if (row.getRowNum() > headIndex && row.getRowNum() <= dataEndIndex
                            && row.getData().size() > 0) {
                        dataRowList.add(row.getData());
                    }
                }
            });
        } catch (Throwable ex) {
            // Any Throwable, including one raised in the handler, becomes a KDBizException
            // carrying the full stack trace.
            logger.error("parse excel error,", ex);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }

}
