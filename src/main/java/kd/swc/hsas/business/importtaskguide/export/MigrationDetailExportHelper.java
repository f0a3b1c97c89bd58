/*
 * Exports migration pre-check error details to an Excel workbook, page by page in parallel, and
 * reports progress through the page cache. mutiThreadExport starts one background task that writes
 * the header row, then submits one pool job per page of 100 ids. Each job queries its rows with
 * getExportData and, under a shared lock, writes them at a fixed row offset with
 * createContentColumn. Every finished job counts down the caller's latch and publishes the percent
 * and completed count under the download task id. If all pages finish within ten minutes, flushAll
 * widens the columns, writes the file and stores its url.
 */
package kd.swc.hsas.business.importtaskguide.export;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.MigrationFailTypeEnum;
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
 *  一体化迁移预校验报错明细多线程导出
 */
public class MigrationDetailExportHelper {

    protected final static Log logger = LogFactory.getLog(MigrationDetailExportHelper.class);

    /**
     * Resource project id passed to ResManager when loading the localized header titles.
     */
    private static final String SYSTEM_NAME = "swc-hsas-business";

    /**
     *  内容从第二行开始
     */
    private static final int CONTENT_ROW_START_LINE = 1;

    /**
     * 缓存key-下载进度大小
     */
    private static final String PROGRESS = "progress";

    /**
     * 缓存key-下载数量大小
     */
    private static final String COMPLETE = "complete";

    /**
     * 分页大小
     */
    private static final Integer PAGE_SIZE = 100;

    /**
     * Code-to-description dictionaries filled once in the static block below and used to translate
     * the failmsg and failtype cells; if two enum constants share a code, the later one wins.
     */
    private static Map<String, String> failMsgMap = new HashMap<>(ImportTaskFailMsgEnum.values().length);
    private static Map<String, String> failTypeMap = new HashMap<>(MigrationFailTypeEnum.values().length);

    static {
        // 初始化字典
        for(ImportTaskFailMsgEnum importTaskFailMsgEnum : ImportTaskFailMsgEnum.values()){
            failMsgMap.put(importTaskFailMsgEnum.getCode(), importTaskFailMsgEnum.getDesc());
        }
        for(MigrationFailTypeEnum migrationFailTypeEnum : MigrationFailTypeEnum.values()){
            failTypeMap.put(migrationFailTypeEnum.getCode(), migrationFailTypeEnum.getDesc());
        }
    }

    /**
     * Keys are entity field names that getExportData reads and createContentColumn looks up, so
     * every key must be among the queried fields; values are the localized column titles.
     */
    public Map<String, String> getExportHeaders() {
        // LinkedHashMap确保导出的excel表头顺序一致.
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("caltaskname", ResManager.loadKDString("核算任务", "MigrationDetailExportHelper_0", SYSTEM_NAME, new Object[0]));
        headerMap.put("salaryfilenumber", ResManager.loadKDString("档案编号", "MigrationDetailExportHelper_1", SYSTEM_NAME, new Object[0]));
        headerMap.put("name", ResManager.loadKDString("姓名", "MigrationDetailExportHelper_2", SYSTEM_NAME, new Object[0]));
        headerMap.put("failtype", ResManager.loadKDString("失败类型", "MigrationDetailExportHelper_3", SYSTEM_NAME, new Object[0]));
        headerMap.put("errorelement", ResManager.loadKDString("出错元素", "MigrationDetailExportHelper_4", SYSTEM_NAME, new Object[0]));
        headerMap.put("failmsg", ResManager.loadKDString("失败原因", "MigrationDetailExportHelper_5", SYSTEM_NAME, new Object[0]));
        return headerMap;
    }

    /**
     * Returns at once; the work runs on a pool thread. The progress math assumes countDownLatch
     * starts at totalPages and that verifyDetailList holds at least totalElements ids, since pages
     * are cut from it with subList.
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers , int totalPages, CountDownLatch countDownLatch, IFormView view, int totalElements,
                                        String downLoadTaskId, List<Long> verifyDetailList) {
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        //利用kd.bos.threads.ThreadPools执行异步主任务线程
        ThreadPools.executeOnce("MIGRATION_EXPORT_EXCEL_POOL_ASYNC", () -> {
            // Pool threads do not inherit the caller's request context, so it is copied in here
            // and again inside each page job.
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info("starting export data: {}", stopWatch.toString());

            try (SXSSFWorkbook wb = new SXSSFWorkbook(100)) { // 内存中保留 100 行，超过的刷新到磁盘。
                SXSSFSheet sheet = wb.createSheet();
                //保留所有行,漫游访问
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                write2ExportHead(sheet, null, null, headers);
                // SXSSF sheets are not safe for concurrent writes, so this lock serializes row
                // creation while the queries run in parallel.
                Lock lock = new ReentrantLock();
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    final int currentPage = pageIndex;
                    SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
                        boolean hasLock = false;
                        try {
                            RequestContext.copyAndSet(ctx);
                            QFilter[] filters = new QFilter[]{};
                            // Example with totalElements 250: page 2 gives startIndex 200 and
                            // endIndex 300, clipped to 250, so it queries 50 ids and writes them
                            // from row 201, after the header row.
                            int startIndex = currentPage * PAGE_SIZE;
                            int endIndex = currentPage * PAGE_SIZE + PAGE_SIZE;
                            if (endIndex > totalElements){
                                endIndex = totalElements;
                            }
                            filters = new QFilter[] {new QFilter("id", "in", verifyDetailList.subList(startIndex, endIndex))};
                            List<Map<String, Object>> data = getExportData(filters, headers);
                            // hasLock records whether the lock was taken, so the finally block
                            // unlocks only in that case, such as when a query fails before this
                            // line.
                            lock.lock();
                            hasLock = true;
                            // 处理数据
                            createContentColumn(sheet, currentPage * PAGE_SIZE + CONTENT_ROW_START_LINE, data, headers);
                        } catch (Exception e) {
                            // A failed page is only logged; its rows stay empty, but the finally
                            // block still counts it down so the await below is not held up.
                            logger.error("VerifyReportPlugin.doExportAll.error. ", e);
                        } finally {
                            if (hasLock) {
                                lock.unlock();
                            }
                            countDownLatch.countDown();
                            SWCPageCache pageCache = new SWCPageCache(view);
                            // Example with 3 pages after 2 have finished: (3 - 1) * 100 / 3 =
                            // 66.666..., which HALF_EVEN rounding at two decimals turns into
                            // 66.67.
                            double percent = (totalPages - countDownLatch.getCount()) * 100d / totalPages;
                            double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                            long complete = 0;
                            // With fewer than 100 elements there is one page, so the full count is
                            // reported; otherwise completed pages times 100 is capped at
                            // totalElements, for example 3 pages of 250 gives 300, which is capped
                            // to 250.
                            if (totalElements < PAGE_SIZE) {
                                complete = totalElements;
                            } else {
                                complete = (totalPages - countDownLatch.getCount()) * PAGE_SIZE;
                                if (complete > totalElements) {
                                    complete = totalElements;
                                }
                            }
                            // Both keys carry the download task id so that concurrent exports on
                            // the same view do not overwrite each other's progress.
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            pageCache.saveChanges();
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete, downLoadTaskId);
                        }
                    });
                }
                // flushAll runs only if every page has counted down within ten minutes; on timeout
                // no file is written, and the workbook is closed when the try block ends.
                if (countDownLatch.await(10L, TimeUnit.MINUTES)) {
                    flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements, view);
                }
            } catch (Exception e) {
                logger.error(e);
            }
        });

    }

    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalElements, IFormView view) throws IOException {
        // Only the header count is used here: each exported column is widened to four times its
        // current width.
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }

        // The string returned by writeFile is stored in the cache and on progressInfo below.
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(view);
        Double percent;
        // Guards the division when there are no pages, so an empty export still reports 100
        // percent.
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100d / totalPages;
        }
        // The url is published only once every page has counted down; the task info below is still
        // updated in either case, with totalElements as the completed count.
        if (percent.intValue() >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) totalElements, downLoadTaskId);
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * 创建内容行
     * @param sheet       sheet
     * @param beginIndex  开始行
     * @param exportDataList 数据
     * @param headMap     表头
     */
    private void createContentColumn(SXSSFSheet sheet, Integer beginIndex, List<Map<String, Object>> exportDataList, Map<String, String> headMap){
        // An empty page creates no rows, which leaves a gap of blank rows in the sheet at that
        // page's offset.
        if(exportDataList.isEmpty()){//如果为空
            return;
        }
        //rIndex的基准为beginIndex,而不是从0开始
        for(int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++){
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            //此处的index为exportDataList的真实坐标
            Map<String,Object> exportDataMap = null;
            exportDataMap = exportDataList.get(rowIndex - beginIndex);
            int columnIndex = 0;
            // Cells follow the header map order, so a column's index matches its header cell in
            // row 0.
            for(Map.Entry<String, String> entry : headMap.entrySet()){
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = entry.getKey();
                Object value = exportDataMap.get(key);

                // 对失败原因与失败类型做翻译
                if(SWCStringUtils.equals(key, "failtype")){
                    // A code missing from the dictionary, or a null value, becomes null and is
                    // written as an empty string by parseCellValue.
                    value = failTypeMap.get(value);
                }
                if(SWCStringUtils.equals(key, "failmsg")){
                    value = failMsgMap.get(value);
                }
                // 文本类型
                String dataType = "text";
                parseCellValue(columnCell, value, dataType);
                columnCell.setCellType(getCellType(dataType));
                columnIndex++;
            }
        }
    }

    /**
     *  按数据类型返回单元格类型
     */
    public static CellType getCellType(String dataType) {
        // Only "num" and "amount" map to NUMERIC; an empty type, "date" and any other value map to
        // STRING.
        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "num")) {
            return CellType.NUMERIC;
        } else if (SWCStringUtils.equals(dataType, "date")) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            return CellType.NUMERIC;
        } else {
            return CellType.STRING;
        }
    }

    /**
     * Only the "text" type is handled, writing null as an empty string; any other type leaves the
     * cell without a value.
     */
    public static void parseCellValue(SXSSFCell cell, Object value, String dataType) {
        if (SWCStringUtils.equals(dataType, "text")) {
            cell.setCellValue(value == null ? "" : value.toString());
        }
    }

    /**
     * @description 获取导出的数据集
     * @param filters 过滤器
     * @param headers 头部列
     * @return 导出数据
     */
    private List<Map<String, Object>> getExportData(QFilter[] filters, Map<String, String> headers) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Fixed field list for the hsas_verifydetail query; a header key outside this list would
        // be read from an object that lacks that field.
        String fields = "caltaskname,salaryfilenumber,name,failtype,errorelement,failmsg";
        SWCDataServiceHelper verifyDetailHelper = new SWCDataServiceHelper("hsas_verifydetail");
        DynamicObjectCollection verifyDetails = verifyDetailHelper.queryOriginalCollection(fields, filters);
        for (DynamicObject verifyDetail : verifyDetails) {
            Map<String,Object> valueMap = new LinkedHashMap<>(16);
            // Values are copied in header key order, so each map has one entry per column.
            for(String key : headers.keySet()){
                valueMap.put(key,verifyDetail.get(key));
            }
            dataList.add(valueMap);
        }
        return dataList;
    }

    /**
     * Writes the header titles into row 0, which is why content starts at CONTENT_ROW_START_LINE.
     */
    private Sheet write2ExportHead(SXSSFSheet sheet, String pageKey, String pageName, Map<String, String> headMap) {
        int row = 0;
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFWorkbook wb = sheet.getWorkbook();
        int i = 0;
        for(Map.Entry<String, String> entry : headMap.entrySet()){
            SXSSFCell cell = headRow.createCell(i);
            String headString = entry.getValue();
            cell.setCellValue(headString);
            // 表头样式
            CellStyle headColumnStyle = getHeadColumnStyle(wb);
            cell.setCellStyle(headColumnStyle);
            i++;
        }
        return sheet;
    }

    /**
     * Header style with thin borders on all four sides, a solid 25 percent grey fill, centered
     * text, and the hidden flag set.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);//下边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);//边框样式
        headColumnStyle.setBorderTop(BorderStyle.THIN);//上边框
        headColumnStyle.setBorderLeft(BorderStyle.THIN);//左边框
        headColumnStyle.setBorderRight(BorderStyle.THIN);//右边框

        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);//水平对齐方式居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);// 垂直居中
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }
}
