/*
 * Exports salary calculation results to a single-sheet Excel workbook in the background. It
 * handles two datasets: calculation detail records via mutiThreadExport and calculation message
 * records via exportCalMessageData. Each export starts one outer async task that writes the header
 * row and then submits one task per page to the shared export pool. The page tasks share the
 * sheet, a lock and the caller's CountDownLatch: each fetches its page without the lock, writes
 * its rows under the lock, counts down and publishes progress to the page cache and task cache.
 * When the latch reaches zero within ten minutes, flushAll widens the columns, writes the file and
 * publishes the download URL.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 计算明细表_导出到EXCEL文件
 */
public class CalDetailExportHelper {
    private static final Log logger = LogFactory.getLog(CalDetailExportHelper.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call, so the localized header
     * and status labels are looked up under this project.
     */
    private static final String SYSTEM_NAME = "swc-hsas-business";
    /**
     * 内容开始的行
     */
    private static final int CONTENT_ROW_START_LINE =  1;
    /**
     * Cache key prefixes; each is concatenated with the download task id so that concurrent
     * exports on one view keep separate progress and completed-row entries.
     */
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";

    /**
     * 获取计算消息报表导出的表头
     * @return key-字段标识，value-字段表头名称
     */
    public Map<String, String> getCalMessageExportHeaders(){
        // Insertion order of this LinkedHashMap becomes the column order, and its keys must match
        // the map keys produced by getCalMessageData, or the cells come out empty.
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("filenumber", ResManager.loadKDString("档案编号","CalDetailExportHelper_1", SYSTEM_NAME));
        headerMap.put("name", ResManager.loadKDString("姓名","CalDetailExportHelper_2", SYSTEM_NAME));
        headerMap.put("empnumber", ResManager.loadKDString("工号","CalDetailExportHelper_3", SYSTEM_NAME));
        headerMap.put("formula", ResManager.loadKDString("计算公式","CalDetailExportHelper_21", SYSTEM_NAME));
        headerMap.put("message", ResManager.loadKDString("消息文本","CalDetailExportHelper_22", SYSTEM_NAME));

        return headerMap;
    }

    /**
     * 获取计算明细报表导出的表头
     *
     * @return key-字段标识，value-字段表头名称
     */
    public Map<String, String> getExportHeaders() {

        // Keys here must equal the keys filled by getExportData; createContentColumn looks values
        // up by these keys, and the insertion order fixes the column order.
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("salaryfilenumber", ResManager.loadKDString("档案编号","CalDetailExportHelper_1", SYSTEM_NAME));
        headerMap.put("salaryfileemployeeshowname", ResManager.loadKDString("姓名","CalDetailExportHelper_2", SYSTEM_NAME));
        headerMap.put("salaryfileemployeeempnumber", ResManager.loadKDString("工号","CalDetailExportHelper_3", SYSTEM_NAME));
        headerMap.put("calstatus", ResManager.loadKDString("计算状态","CalDetailExportHelper_4", SYSTEM_NAME));
        headerMap.put("failtype", ResManager.loadKDString("失败类型","CalDetailExportHelper_5", SYSTEM_NAME));
        headerMap.put("errorelement", ResManager.loadKDString("出错元素","CalDetailExportHelper_6", SYSTEM_NAME));
        headerMap.put("failmsg", ResManager.loadKDString("失败原因","CalDetailExportHelper_7", SYSTEM_NAME));
        return headerMap;
    }

    /**
     * Exports calculation detail rows. Returns at once; all the work runs on pool threads. The
     * latch's count must not exceed totalPages, because each page task counts down exactly once
     * and the file is only written when the count reaches zero.
     */
    public void mutiThreadExport(final RequestContext ctx, final String fileName, final Map<String, String> headers, final int totalPages,
                                 final QFilter[] filters, CountDownLatch countDownLatch, final IFormView view, final int totalElements, final String downLoadTaskId) {
        // One progress object shared by every page task and by flushAll, so the task cache always
        // receives the same instance for this export.
        final CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            // The request context is per thread, so the context captured on the caller's thread is
            // copied onto each pool thread before it queries data.
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info("starting export data: {}", stopWatch.toString());
            // Try-with-resources closes the workbook after flushAll has written it, or after a
            // timeout or error without writing anything.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                // -1 keeps every row in memory. Page tasks finish in any order, and a streaming
                // window would flush rows to disk and refuse later writes to lower row indexes.
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                write2ExportHead(sheet, headers);
                // Serializes writes to the sheet, whose row creation is not synchronized. Page
                // queries still run in parallel because the lock is taken only after the data is
                // loaded.
                ReentrantLock lock = new ReentrantLock();
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    final int currentPage = pageIndex;
                    SWCThreadPoolFactory.getCommonExportThreadpool().execute(()->{
                        try {
                            RequestContext.copyAndSet(ctx);
                            // Pages are zero-based, so page 0 returns the first PAGE_SIZE records
                            // in archive-number order.
                            List<Map<String, Object>> data = getExportData(filters, currentPage, CalTableExportProgressConstants.PAGE_SIZE);
                            lock.lock();
                            // Row 0 holds the header, so page p starts at row p*PAGE_SIZE+1. For
                            // example, page 2 starts at 2*PAGE_SIZE+1, which keeps the pages
                            // contiguous regardless of finish order.
                            createContentColumn(sheet, currentPage * CalTableExportProgressConstants.PAGE_SIZE + 1, data, headers);
                        } catch (Exception e) {
                            logger.error("CalTableExportPlugin.doExportAll.error. ", e);
                        }finally {
                            // If loading the page throws before lock() runs, the thread does not
                            // hold the lock. Calling unlock then would throw
                            // IllegalMonitorStateException, so it is guarded.
                            if (lock.isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                            // Counted down in finally, so a failed page still advances the latch
                            // and the export can complete, leaving that page's rows unwritten.
                            countDownLatch.countDown();
                            SWCPageCache pageCache = new SWCPageCache(view);
                            // Completed pages as a percentage. With a latch of 4 and totalPages 4,
                            // after three countdowns the count is 1, giving (4-1)*100/4 = 75.0.
                            double percent = ((totalPages - countDownLatch.getCount()) * 100.0) / totalPages;
                            final double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                            long complete = 0L;
                            // Small exports report all rows as complete on the first finished
                            // page. Larger ones count whole pages, so the figure is always a
                            // multiple of PAGE_SIZE.
                            if (totalElements < 100) {
                                complete = (long) totalElements;
                            } else {
                                complete = (totalPages - countDownLatch.getCount()) * CalTableExportProgressConstants.PAGE_SIZE;
                            }
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();
                            // Mirrors the same progress and completed count into the task cache
                            // keyed by the download task id. The long is narrowed to int here.
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int)complete, downLoadTaskId);
                        }
                    });

                }
                // Waits on the outer thread. If the latch does not reach zero within ten minutes,
                // await returns false, no file is written and no URL is published.
                if (countDownLatch.await(10, TimeUnit.MINUTES)) {
                    flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements, view);
                }

            } catch (Exception e) {
                logger.error(e);
            }
        });
    }

    /**
     * Finalizes the sheet and publishes the result. It runs only after the latch reached zero, so
     * the computed percent is normally 100 and the URL is stored.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalElements, IFormView view) throws IOException {
        // Only the size of this list is used, to know how many columns to widen.
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        // 设置列宽
        for (int i = 0; i < headList.size(); i++) {
            // getColumnWidth returns the sheet default when no width was set. Multiplying by 4
            // widens every header column to fit longer text.
            int columnWidth = sheet.getColumnWidth(i);
            // 重新设置列宽，加宽展示
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        // Writes the workbook out and returns the download URL that the page reads from the cache.
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        // 将下载地址和进度写入页面缓存
        SWCPageCache pageCache = new SWCPageCache(view);
        Double percent;
        // Guards the division. With zero pages no page task ran, the export holds only the header
        // row and counts as finished.
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            percent = ((totalPages - countDownLatch.getCount()) * 100.0) / totalPages;
        }
        // The URL and final counts are stored only when every page has counted down. Otherwise the
        // page cache keeps the last per-page progress.
        if (percent.intValue() >= 100){
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put("progress" + downLoadTaskId, percent);
            pageCache.put("complete" + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }

        // Rounded to two decimals with banker's rounding, matching the per-page progress values;
        // the completed count is reported as totalElements.
        final double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * 创建表格主体数据
     * @param sheet sheet
     * @param beginIndex 从那一行开始写入
     * @param exportDataList 表格数据
     * @param headMap 表头
     */
    private void createContentColumn(SXSSFSheet sheet, Integer beginIndex,
        List<Map<String, Object>> exportDataList, Map<String, String> headMap) {

        // An empty page writes nothing, leaving its reserved row range blank.
        if(exportDataList.isEmpty()) {
            return;
        }

        // Row rowIndex takes list element rowIndex-beginIndex. For example, with beginIndex 1 the
        // third record lands in row 3.
        for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex ++) {
            // 创建一行，rowIndex用于标记当前是第几行
            SXSSFRow contentRow =  sheet.createRow(rowIndex);

            Map<String, Object> exportDataMap = null;
            exportDataMap = exportDataList.get(rowIndex - beginIndex);

            int columnIndex = 0;
            // Cells follow the header map's iteration order, so column i always matches header
            // cell i written by write2ExportHead.
            for (Map.Entry<String, String> entry : headMap.entrySet()) {
                // 创建一格(columnIndex为当前行中的格子索引)
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = entry.getKey();
                Object value = exportDataMap.get(key);
                // 有字典的字段
                if (SWCStringUtils.equals(key, "calstatus") || SWCStringUtils.equals(key,
                    "failtype")) {
                    // Status and failure type are stored as codes and are replaced by their
                    // localized labels before writing.
                    value = getCalStatus(key, value);
                }
                // Every cell is written as text, including codes and numbers, so getCellType
                // always yields STRING here.
                String dataType = "text";
                parseCellValue(columnCell, value, dataType);
                columnCell.setCellType(getCellType(dataType));
                columnIndex++;
            }
        }
    }

    /**
     * Maps a calstatus or failtype code to its label by comparing string forms, so both "1" and
     * the integer 1 match. Any other key or unmatched code yields an empty string.
     */
    private String getCalStatus(String key, Object value) {
        String retStr = "";
        if (SWCStringUtils.equals(key, "calstatus")){
            // String.valueOf(null) gives "null", which matches no code, so a missing status
            // becomes an empty cell.
            String strVal = String.valueOf(value);
            if (SWCStringUtils.equals(strVal,"1")){
                retStr = ResManager.loadKDString("成功", "CalDetailExportHelper_8", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"2")){
                retStr = ResManager.loadKDString("失败", "CalDetailExportHelper_9", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"3")){
                retStr = ResManager.loadKDString("终止", "CalDetailExportHelper_10", SYSTEM_NAME);
            }
        }else if (SWCStringUtils.equals(key, "failtype")){
            String strVal = String.valueOf(value);
            if (SWCStringUtils.equals(strVal,"1")){
                retStr = ResManager.loadKDString("解析失败", "CalDetailExportHelper_11", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"2")){
                retStr = ResManager.loadKDString("取数失败", "CalDetailExportHelper_12", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"3")){
                retStr = ResManager.loadKDString("计算失败","CalDetailExportHelper_13",SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"4")){
                retStr = ResManager.loadKDString("保存失败", "CalDetailExportHelper_14", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"5")){
                retStr = ResManager.loadKDString("校验失败", "CalDetailExportHelper_15", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"6")){
                retStr = ResManager.loadKDString("推送个税失败", "CalDetailExportHelper_16", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"7")){
                retStr = ResManager.loadKDString("计算个税失败", "CalDetailExportHelper_17", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"8")){
                retStr = ResManager.loadKDString("拉取个税失败", "CalDetailExportHelper_18", SYSTEM_NAME);
            }else if (SWCStringUtils.equals(strVal,"9")){
                retStr = ResManager.loadKDString("计算回滚失败", "CalDetailExportHelper_19", SYSTEM_NAME);
            }
        }
        return retStr;
    }

    /**
     * 根据数据类型获取单元格类型
     */
    public static CellType getCellType(String dataType) {
        // Only "num" and "amount" produce NUMERIC. Empty, "date" and any unknown type fall back to
        // STRING.
        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        }
        if (SWCStringUtils.equals(dataType, "num")) {
            return CellType.NUMERIC;
        }
        if (SWCStringUtils.equals(dataType, "date")) {
            return CellType.STRING;
        }
        if (SWCStringUtils.equals(dataType, "amount")) {
            return CellType.NUMERIC;
        }
        return CellType.STRING;
    }

    /**
     * 写入单元格的值，仅处理文本类型
     */
    public static void parseCellValue(SXSSFCell cell, Object value, String dataType) {
        // Any other dataType leaves the cell unset. For text, a null value is written as an empty
        // string rather than left blank.
        if (SWCStringUtils.equals(dataType, "text")) {
            cell.setCellValue(value == null ? "" : value.toString());
        }
    }

    /**
     * 分页查询计算消息数据
     *
     * @param filters 过滤条件
     * @param currentPage 开始页
     * @param pageSize    每页页大小
     * @return 表格数据集合
     */
    private List<Map<String, Object>> getCalMessageData(QFilter[] filters, int currentPage, int pageSize) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        // index is loaded only to order messages within one salary file. It is not copied into the
        // row map.
        String field = "salaryfile.number, salaryfile.employee.showname, salaryfile.employee.empnumber, formula.name, "
                + "message,index";
        // Sorting by file number, then message index, keeps each person's messages together and
        // stable across pages, so the paged loads neither skip nor repeat records.
        String orderBy = "salaryfile.number asc,index asc";
        DynamicObject[] calMessageArray =
                BusinessDataServiceHelper.load("hsas_calmessage", field, filters, orderBy, currentPage, pageSize);

        Map<String,Object> tempMap = null;
        // The keys set here are the ones getCalMessageExportHeaders declares; a header key absent
        // from this map produces an empty cell.
        for (DynamicObject obj: calMessageArray) {
            tempMap = new LinkedHashMap<>(16);
            tempMap.put("filenumber", obj.getString("salaryfile.number"));
            tempMap.put("name", obj.getString("salaryfile.employee.showname"));
            tempMap.put("empnumber", obj.getString("salaryfile.employee.empnumber"));
            tempMap.put("formula", obj.getString("formula.name"));
            tempMap.put("message", obj.getString("message"));
            dataList.add(tempMap);
        }
        return dataList;
    }

    /**
     * 分页查询计算明细数据
     *
     * @param filters     过滤条件
     * @param currentPage 开始页
     * @param pageSize    每页页大小
     * @return 表格数据集合
     */
    private List<Map<String, Object>> getExportData(QFilter[] filters, int currentPage, int pageSize) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        // Dotted paths read through the salary file reference to the employee, and the results are
        // flattened into map keys without dots.
        String field =
                "salaryfile.number, salaryfile.employee.showname, salaryfile.employee.empnumber, calstatus, failtype, "
                        + "errorelement, failmsg";
        // A fixed sort order is needed because each page task queries independently. Without it,
        // offset paging could return overlapping pages.
        String orderBy = "salaryfile.number asc";
        DynamicObject[] coll =
                BusinessDataServiceHelper.load("hsas_caldetail", field, filters, orderBy, currentPage, pageSize);
        Map<String, Object> valueMap;
        int size = coll.length;
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = coll[i];
            valueMap = new LinkedHashMap<>(16);
            valueMap.put("salaryfilenumber", dataObj.get("salaryfile.number"));
            valueMap.put("salaryfileemployeeshowname", dataObj.get("salaryfile.employee.showname"));
            valueMap.put("salaryfileemployeeempnumber", dataObj.get("salaryfile.employee.empnumber"));
            valueMap.put("calstatus", dataObj.get("calstatus"));
            valueMap.put("failtype", dataObj.get("failtype"));
            valueMap.put("errorelement", dataObj.get("errorelement"));
            valueMap.put("failmsg", dataObj.get("failmsg"));
            dataList.add(valueMap);
        }
        return dataList;
    }

    /**
     * 写头部
     *
     * @param sheet   sheet
     * @param headMap 表头
     */
    private Sheet write2ExportHead(SXSSFSheet sheet, Map<String, String> headMap) {

        // Row 0 is reserved for the header; data rows start at 1.
        int row = 0;
        // 创建一行 (row表示) 表头
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFWorkbook wb = sheet.getWorkbook();

        int index = 0;

        for (Map.Entry<String, String> entry : headMap.entrySet()) {
            // 创建单元格 (index为单元格)
            SXSSFCell cell = headRow.createCell(index);
            String headString = entry.getValue();
            cell.setCellValue(headString);
            // A new style object is created for each header cell, so the workbook gains one style
            // per column.
            CellStyle headColumnStyle = getHeadColumnStyle(wb);
            cell.setCellStyle(headColumnStyle);
            index++;
        }
        return sheet;
    }

    /**
     * Builds the header style: thin borders on all sides, a solid 25-percent grey fill, and text
     * centered both ways.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // 设置前景填充颜色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        // 设置填充样式
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 水平居中
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // The hidden flag takes effect in Excel only when the sheet is protected.
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Same pipeline as mutiThreadExport, but for calculation messages. Headers and filters come
     * from the dto, and each page task loads rows with getCalMessageData.
     */
    public void exportCalMessageData(final String fileName, CalDetailExportDto dto, final int totalPages, CountDownLatch countDownLatch,
                                     final IFormView view, final int totalElements, final String downLoadTaskId) {
        logger.info("exportCalMessageData start");
        // Captured here on the calling thread, because RequestContext.get would not return this
        // request's context inside the pool threads.
        final RequestContext ctx = RequestContext.get();
        final Map<String, String> headers = dto.getHeaders();
        final QFilter[] filters = dto.getFilters();
        final CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info("starting exportCalMessageData : {}", stopWatch.toString());
            try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                write2ExportHead(sheet, headers);
                ReentrantLock lock = new ReentrantLock();
                // One task per page. With totalPages 0 none are submitted, and the await returns
                // immediately only if the caller's latch also started at zero.
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    final int currentPage = pageIndex;
                    SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
                        try {
                            RequestContext.copyAndSet(ctx);
                            // The fetch runs outside the lock so that page queries overlap, and
                            // only the sheet writes below are serialized.
                            List<Map<String, Object>> data = getCalMessageData(filters, currentPage, CalTableExportProgressConstants.PAGE_SIZE);
                            lock.lock();
                            createContentColumn(sheet, currentPage * CalTableExportProgressConstants.PAGE_SIZE + 1, data, headers);
                        } catch (Exception e) {
                            logger.error("exportCalMessageData getCalMessageData error. ", e);
                        } finally {
                            if (lock.isHeldByCurrentThread()) {
                                lock.unlock();
                            }
                            countDownLatch.countDown();
                            SWCPageCache pageCache = new SWCPageCache(view);
                            double percent = ((totalPages - countDownLatch.getCount()) * 100.0) / totalPages;
                            final double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                            long complete = 0L;
                            // Below 100 elements the full total is reported after any page;
                            // otherwise the count grows by PAGE_SIZE per finished page.
                            if (totalElements < 100) {
                                complete = (long)totalElements;
                            } else {
                                complete = (totalPages - countDownLatch.getCount()) * CalTableExportProgressConstants.PAGE_SIZE;
                            }
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int)complete, downLoadTaskId);
                        }
                    });

                }
                // Same ten-minute bound as the detail export; on timeout the workbook is closed
                // without a file or URL.
                if (countDownLatch.await(10, TimeUnit.MINUTES)) {
                    flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements, view);
                }
            } catch (Exception e) {
                logger.error("exportCalMessageData error", e);
            }
        });
    }
}
