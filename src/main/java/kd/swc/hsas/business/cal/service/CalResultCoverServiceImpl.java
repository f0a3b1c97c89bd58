/*
 * Implements the import, template and recalculation steps of result cover.
 * doSaveImportResultCoverData validates each imported row, queues cover values and log rows,
 * groups persons by calblock, then merges the accepted persons into a pending recalculation list.
 * That list lives in an application cache per task, keyed by cover type; removeCacheDataByIdList
 * and addNewPersonData edit it. doSaveAndReCal and doOnlySave later run on the save executor, read
 * the list and remove it. exportExcelTemplate writes the task row, the head row and one column per
 * coverable item, plus a description sheet.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.thread.CalItemOperateLogSaveTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 结果覆盖服务：覆盖类型 2 为计算结果覆盖（备注列后每列一个薪酬项目），其它为分段结果覆盖
 * （每行一个薪酬项目、分段开始日期、分段结束日期、覆盖值、备注）。
 * 导入行校验后保存覆盖值与操作日志，需重算的核算名单记在应用缓存中，保存后按计算分块发起重算。
 */
public class CalResultCoverServiceImpl extends ResultCoverService {

    private static final Log LOGGER = LogFactory.getLog(CalResultCoverServiceImpl.class);

    private static final String COVER_TYPE_RESULT = "2";

    private static final int HEAD_ROW = 2;

    private static final int ITEM_COL = 3;

    private final CalResultCoverService coverService = new CalResultCoverService();

    @Override
    public void doSaveAndReCal(String versionNo, boolean taxCalEnable, Long taskId, String coverType, String calType) {
        // The request context is captured on the calling thread and copied into the worker, so the
        // data service calls in the task run under the same context.
        RequestContext ctx = RequestContext.get();
        saveImportDataExecutorService.submit(() -> {
            RequestContext.copyAndSet(ctx);
            List<Long> personIdList = getNeedRecalPersonIdList(taskId, coverType);
            Map<String, List<Long>> calBlockMap = new HashMap<>(4);
            if (!personIdList.isEmpty()) {
                QFilter filter = new QFilter("caltask", "=", taskId);
                filter.and("calperson", "in", personIdList);
                // Persons are grouped by the calblock of their stored cover rows, each person once
                // per block; e.g. a person with covers in blocks A and B appears in both lists.
                for (DynamicObject row : new SWCDataServiceHelper(getCoverEntity(coverType))
                        .queryOriginalCollection("calperson,calblock", new QFilter[] {filter})) {
                    List<Long> ids = calBlockMap.computeIfAbsent(row.getString("calblock"), key -> new ArrayList<>(10));
                    if (!ids.contains(row.getLong("calperson"))) {
                        ids.add(row.getLong("calperson"));
                    }
                }
            }
            LOGGER.info("doSaveAndReCal taskId={}, calType={}, calBlockMap={}", taskId, calType, calBlockMap);
            doReCal(versionNo, calBlockMap, taskId);
            // The cache entry is removed only after doReCal returns, so the list stays readable
            // while recalculation starts; if doReCal throws, the entry remains.
            getRecalCache(taskId).remove(coverType);
        });
    }

    @Override
    public void doOnlySave(boolean taxCalEnable, String coverType, Long taskId, String versionNo) {
        saveImportDataExecutorService.submit(() -> {
            // Nothing is recalculated here; the pending persons are only logged before their cache
            // entry is dropped.
            LOGGER.info("doOnlySave taskId={}, persons left uncalculated={}", taskId,
                    getNeedRecalPersonIdList(taskId, coverType));
            getRecalCache(taskId).remove(coverType);
        });
    }

    @Override
    public void removeCacheDataByIdList(String versionNo, Long taskId, String coverType, List<String> fileNumberList) {
        List<Long> personIdList = getNeedRecalPersonIdList(taskId, coverType);
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("filenumber", "in", fileNumberList);
        // Persons matched by file number within the task are dropped from the pending list and the
        // shorter list is written back; unknown file numbers change nothing.
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id",
                new QFilter[] {filter})) {
            personIdList.remove(Long.valueOf(person.getLong("id")));
        }
        getRecalCache(taskId).put(coverType, personIdList);
    }

    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String coverType) {
        // The LinkedHashSet merges the new ids into the cached ones without duplicates and keeps
        // first-seen order.
        Set<Long> ids = new LinkedHashSet<>(getNeedRecalPersonIdList(taskId, coverType));
        ids.addAll(personIdList);
        getRecalCache(taskId).put(coverType, new ArrayList<>(ids));
    }

    @Override
    public void saveOpLogData(List<String> logDataList, Long taskId, String coverType) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calitemoperatelog");
        Date now = new Date();
        for (String content : logDataList) {
            DynamicObject log = helper.generateEmptyDynamicObject();
            log.set("caltask", taskId);
            log.set("covertype", coverType);
            log.set("opcontent", content);
            log.set("creator", RequestContext.get().getCurrUserId());
            log.set("createtime", now);
            logs.add(log);
        }
        // The rows go to the log executor, so this method returns before they are stored.
        saveLogExecutorService.submit(new CalItemOperateLogSaveTask(logs));
    }

    @Override
    public void exportExcelTemplate(IFormView view, Boolean taxCalEnable) {
        // caltaskid must be present as a Long in the show parameters, or the cast fails.
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("caltaskid");
        DynamicObject task = coverService.getCalTaskInfo(taskId);
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            SXSSFSheet sheet = wb.createSheet(task.getString("name"));
            Map<String, String> descInfo = new HashMap<>(2);
            descInfo.put("taskName", task.getString("name"));
            // The template is always written as cover type "2", so item titles sit after the
            // remark column.
            writeTaskInfoRow(false, sheet, descInfo, true, COVER_TYPE_RESULT);
            writeExportHeadRow(sheet, COVER_TYPE_RESULT);
            SXSSFRow headRow = sheet.getRow(HEAD_ROW);
            // Item columns start at ITEM_COL + 1, the same column doSaveImportResultCoverData
            // reads result cover values from.
            int col = ITEM_COL + 1;
            for (Map<String, String> item : coverService.getTaskRuleSalaryItemInfo(taskId).values()) {
                // Only items with allowresultcover "1" get a column; col ends one past the last
                // item column and is passed on as the column count for widths.
                if ("1".equals(item.get("allowresultcover"))) {
                    headRow.createCell(col++).setCellValue(item.get("itemname"));
                }
            }
            setSheetColumnWidth(sheet, col);
            createCalResultCoverDescSheet(wb, taxCalEnable, taskId);
            flushAllAndDownload(wb, task.getString("name"), view);
        } catch (Exception e) {
            LOGGER.error("exportExcelTemplate error", e);
        }
    }

    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataList, Long taskId) {
        // At least HEAD_ROW + 1 rows are needed, because the titles are read from the third row.
        if (dataList == null || dataList.size() <= HEAD_ROW) {
            return false;
        }
        Map<Integer, String> titleMap = dataList.get(HEAD_ROW);
        String fileNumberTitle = ResManager.loadKDString("档案编号", "ResultCoverService_25", systemType, new Object[0]);
        // Valid when the first title contains the file number label and no item title repeats.
        return titleMap.get(0) != null && titleMap.get(0).contains(fileNumberTitle) && !checkItemDuplicate(titleMap);
    }

    @Override
    public void doSaveImportResultCoverData(int colCount, List<Long> needReCalList, int dataIndex,
            Map<String, Map<String, String>> taskPersonMap, Map<Integer, String> columnIndexMap,
            List<Map<Integer, String>> dataList, Long taskId, List<DynamicObject> dataQueue,
            List<Map<String, String>> errDataList, List<DynamicObject> logDataList,
            Map<Long, List<Long>> personIdListCalblockMap, Boolean taxCalEnable) {
        // The layout is told from the titles: a remark title at ITEM_COL means result cover "2";
        // anything else is treated as segment cover "1".
        String coverType = isResultCoverTemplate(columnIndexMap) ? COVER_TYPE_RESULT : "1";
        Map<String, Map<String, String>> itemInfoMap = coverService.getTaskRuleSalaryItemInfo(taskId);
        // Declare status is collected only when tax calculation is on; otherwise the map is empty.
        Map<Long, String> declareStatusMap = getDeclareStatusMap(taskPersonMap, taxCalEnable);
        SWCDataServiceHelper coverHelper = new SWCDataServiceHelper(getCoverEntity(coverType));
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (int rowIndex = dataIndex; rowIndex < dataList.size(); rowIndex++) {
            Map<Integer, String> row = dataList.get(rowIndex);
            String fileNumber = row.get(0);
            // Rows that checkPerson rejects are skipped and produce no covers.
            if (!checkPerson(declareStatusMap, needReCalList, rowIndex, fileNumber, row.get(1), row.get(2), taskPersonMap,
                    errDataList, taxCalEnable)) {
                continue;
            }
            // After checkPerson passes, the file number is expected in taskPersonMap with a
            // numeric id.
            long personId = Long.parseLong(taskPersonMap.get(fileNumber).get("id"));
            List<DynamicObject> rowCovers = new ArrayList<>(colCount);
            String errMsg = null;
            // Result cover walks every item column from ITEM_COL + 1; segment cover starts at
            // ITEM_COL and leaves after one value, since the whole row is one item. The loop stops
            // at the first error.
            for (int col = COVER_TYPE_RESULT.equals(coverType) ? ITEM_COL + 1 : ITEM_COL; col < colCount
                    && errMsg == null; col++) {
                // Segment layout: item name at column 3, start date at 4, end date at 5, value at
                // 6; columns 0 to 2 go to checkPerson.
                String itemName = COVER_TYPE_RESULT.equals(coverType) ? columnIndexMap.get(col) : row.get(ITEM_COL);
                String value = COVER_TYPE_RESULT.equals(coverType) ? row.get(col) : row.get(ITEM_COL + 3);
                // An empty value adds no cover and no error; in segment mode this leaves the row
                // with no covers.
                if (SWCStringUtils.isEmpty(value)) {
                    continue;
                }
                Map<String, String> item = itemInfoMap.get(itemName);
                errMsg = checkValue(item, itemName, value);
                // Segment dates are checked only once the value itself passes.
                if (errMsg == null && !COVER_TYPE_RESULT.equals(coverType)) {
                    errMsg = checkSegmentDate(row.get(ITEM_COL + 1), row.get(ITEM_COL + 2));
                }
                if (errMsg == null) {
                    DynamicObject cover = coverHelper.generateEmptyDynamicObject();
                    cover.set("caltask", taskId);
                    cover.set("calperson", personId);
                    cover.set("salaryitem", Long.valueOf(item.get("itemid")));
                    // calblock comes from the rule item info, not from the file.
                    cover.set("calblock", item.get("calblock"));
                    cover.set("itemvalue", value);
                    if (!COVER_TYPE_RESULT.equals(coverType)) {
                        cover.set("startdate", parseDate(row.get(ITEM_COL + 1)));
                        cover.set("enddate", parseDate(row.get(ITEM_COL + 2)));
                    }
                    cover.set("creator", userId);
                    cover.set("createtime", now);
                    rowCovers.add(cover);
                }
                if (!COVER_TYPE_RESULT.equals(coverType)) {
                    break;
                }
            }
            // One bad value rejects the whole row: none of its covers are queued and the person
            // leaves needReCalList, even if other columns were valid.
            if (errMsg != null) {
                errDataList.add(assembleErrMap(rowIndex, false, fileNumber, errMsg));
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                continue;
            }
            for (DynamicObject cover : rowCovers) {
                dataQueue.add(cover);
                DynamicObject log = logHelper.generateEmptyDynamicObject();
                log.set("caltask", taskId);
                log.set("calperson", personId);
                log.set("salaryitem", cover.get("salaryitem"));
                log.set("itemvalue", cover.get("itemvalue"));
                log.set("covertype", coverType);
                log.set("creator", userId);
                log.set("createtime", now);
                logDataList.add(log);
                // Persons are grouped under their block id, each once; an empty calblock is filed
                // under 0, and a non-numeric calblock throws NumberFormatException.
                List<Long> blockPersons = personIdListCalblockMap.computeIfAbsent(
                        Long.valueOf(SWCStringUtils.isEmpty(cover.getString("calblock")) ? "0" : cover.getString("calblock")),
                        key -> new ArrayList<>(10));
                if (!blockPersons.contains(personId)) {
                    blockPersons.add(personId);
                }
            }
        }
        // Covers and logs are saved once after the loop, including any entries the caller had
        // already put in dataQueue and logDataList.
        if (!dataQueue.isEmpty()) {
            saveImportData(dataQueue, coverType);
            saveResultCoverOpLogData(logDataList);
        }
        // Accepted persons are merged into the cached pending list even when no cover was saved.
        addNewPersonData(needReCalList, taskId, coverType);
    }

    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String coverType) {
        // Each cached element is converted through its text form to Long, so Integer or String ids
        // are accepted; a missing entry yields an empty mutable list.
        List<?> ids = getRecalCache(taskId).get(coverType, List.class);
        List<Long> personIdList = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                personIdList.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return personIdList;
    }

    @Override
    public SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxCalEnable, Long taskId) {
        SXSSFSheet sheet = wb.createSheet(ResManager.loadKDString("覆盖后处理策略", "CalResultCoverServiceImpl_0",
                systemType, new Object[0]));
        writeDescSheet(sheet, taxCalEnable, 0);
        setDescSheetColumnWidth(sheet);
        return sheet;
    }

    @Override
    public boolean checkItemDuplicate(Map<Integer, String> titleMap) {
        Set<String> titles = new HashSet<>(titleMap.size());
        for (Map.Entry<Integer, String> title : titleMap.entrySet()) {
            // Only titles right of ITEM_COL are compared; empty titles are ignored and the first
            // repeated name returns true.
            if (title.getKey() > ITEM_COL && SWCStringUtils.isNotEmpty(title.getValue()) && !titles.add(title.getValue())) {
                return true;
            }
        }
        return false;
    }

    private String checkValue(Map<String, String> item, String itemName, String value) {
        // A null item means the name is not in the rule's item map.
        if (item == null || !"1".equals(item.get("allowresultcover"))) {
            return String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目“%s”不在计算规则中或不允许覆盖。",
                    "CalResultCoverServiceImpl_1", systemType, new Object[0]), itemName);
        }
        String dataType = item.get("datatype");
        try {
            // Amounts and numbers must parse as BigDecimal after trimming and dates must parse
            // with SWCDateTimeUtils; other types are not checked. Only a message is produced, and
            // the value is stored untrimmed.
            if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)
                    || SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                new BigDecimal(value.trim());
            } else if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                SWCDateTimeUtils.parseDate(value);
            }
        } catch (NumberFormatException | ParseException e) {
            return String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目“%s”的覆盖值“%s”格式不正确。",
                    "CalResultCoverServiceImpl_2", systemType, new Object[0]), itemName, value);
        }
        return null;
    }

    private String checkSegmentDate(String startText, String endText) {
        for (String text : new String[] {startText, endText}) {
            // Empty dates pass; only non-empty text that fails to parse is rejected, and the first
            // failing text is named.
            if (SWCStringUtils.isNotEmpty(text) && parseDate(text) == null) {
                return String.format(Locale.ROOT, ResManager.loadKDString("分段日期“%s”格式不正确。",
                        "CalResultCoverServiceImpl_3", systemType, new Object[0]), text);
            }
        }
        return null;
    }

    private Map<Long, String> getDeclareStatusMap(Map<String, Map<String, String>> taskPersonMap, Boolean taxCalEnable) {
        Map<Long, String> declareStatusMap = new HashMap<>(16);
        if (Boolean.TRUE.equals(taxCalEnable)) {
            for (Map<String, String> person : taskPersonMap.values()) {
                declareStatusMap.put(Long.valueOf(person.get("id")), person.get("taxlocked"));
            }
        }
        return declareStatusMap;
    }

    private boolean isResultCoverTemplate(Map<Integer, String> columnIndexMap) {
        return SWCStringUtils.equals(columnIndexMap.get(ITEM_COL),
                ResManager.loadKDString("备注", "ResultCoverService_34", systemType, new Object[0]));
    }

    /**
     * A parse failure returns null instead of throwing, which checkSegmentDate relies on to detect
     * bad dates.
     */
    private Date parseDate(String text) {
        try {
            return SWCDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String getCoverEntity(String coverType) {
        // Type "2" maps to result cover data, every other type to segment cover data.
        return COVER_TYPE_RESULT.equals(coverType) ? "hsas_calresultcoverdata" : "hsas_proratecoverdata";
    }

    private static ISWCAppCache getRecalCache(Long taskId) {
        // One cache per task; entries inside are keyed by cover type, so the two cover types keep
        // separate pending lists for the same task.
        return SWCAppCache.get(String.format(Locale.ROOT, "hsas_resultcover_recal_%s", taskId));
    }
}
