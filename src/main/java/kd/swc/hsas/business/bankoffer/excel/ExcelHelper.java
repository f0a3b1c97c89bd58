/*
 * Writes data from a DataProvider into a POI workbook and stores the result. writeData finds or
 * creates each described sheet and hands it to fillSheet, which runs one task per sheet on a
 * shared export pool. Each task writes the header through fillHead, then takes data batches until
 * the provider reports none left and writes them through fillContent, which picks the error layout
 * or the detail layout. A latch counted down once per sheet task lets writeData wait up to five
 * minutes for all of them, and storeFile serializes a finished workbook and then closes it.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.bankoffer.vo.DataBatch;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.GlobalParam;
import kd.swc.hsas.business.bankoffer.vo.HeadCellBar;
import kd.swc.hsas.business.bankoffer.vo.HeadCellInfo;
import kd.swc.hsas.business.bankoffer.vo.SheetInfo;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.business.stream.StreamUtil;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 *
 * excel 帮助类
 *
 */
public class ExcelHelper {


    private ExcelHelper() {}


    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);


    /**
     * 写入数据到excel
     *
     * @param wb            工作薄，旧数据不会被清理
     * @param workbookInfo 工作薄描述信息
     * @param dataProvider
     * @param exportResult  导出的过程结果
     * @param exportFileDTO  自定义导出命名
     * @return  写入后的工作薄，失败时为 null
     */
    public static Workbook writeData(Workbook wb, WorkbookInfo workbookInfo, DataProvider dataProvider, ExportResult exportResult,
                                     List<BankOfferExportFiledDTO> exportFileDTO, boolean isErrorExcel) {
        // The try/finally makes GlobalParam.remove() run on every exit, including the early return
        // for an empty sheet list and the timeout path.
        try {
            List<SheetInfo> sheetInfoList = workbookInfo.getSheetInfoList();
            if (CollectionUtils.isEmpty(sheetInfoList)) {
                LOGGER.error("Sheet of WB {} is empty", workbookInfo.fullName());
                exportResult.setFailue(true);
                return null;
            }
            // There is one count per sheet, and each sheet task counts down in its finally block,
            // so a failed task also releases the wait.
            CountDownLatch latch = new CountDownLatch(sheetInfoList.size());
            Sheet sheet;
            SheetInfo sheetInfo;

            for (int i = 0; i < sheetInfoList.size(); i++) {
                sheetInfo = sheetInfoList.get(i);
                // A sheet that already has this name is reused and written over; otherwise a new
                // sheet is created and then renamed through its index.
                sheet = wb.getSheet(sheetInfo.getName());
                if (sheet == null) {
                    sheet = wb.createSheet();
                    int sheetIndex = wb.getSheetIndex(sheet);
                    wb.setSheetName(sheetIndex, sheetInfo.getName());
                }

                // Keeping every row in memory lets later getRow calls on earlier rows, as in
                // newCell and setWidthAndHeight, still find them, at the cost of holding the whole
                // sheet in memory.
                if (sheet instanceof SXSSFSheet) {
                    // 避免行被自动刷新到磁盘
                    ((SXSSFSheet) sheet).setRandomAccessWindowSize(-1);
                }

                final Sheet finalSheet = sheet;
                fillSheet(dataProvider, exportResult, latch, sheetInfo, finalSheet, exportFileDTO , isErrorExcel);
            }
            try {
                // 总超时时间5分钟
                boolean await = latch.await(5, TimeUnit.MINUTES);
                // The workbook is returned once every sheet task has finished in time, even if a
                // task has set the failure flag on exportResult.
                if (await) {
                    return wb;
                }
                // On a timeout the sheet tasks may still be running and writing into wb; only the
                // failure flag and the null return report it.
                exportResult.setFailue(true);
                return null;
            } catch (Exception ignored) {
                exportResult.setFailue(true);
                LOGGER.error("export error", ignored.getMessage());
            }
            return null;
        } finally {
            GlobalParam.remove();
        }
    }

    /**
     * This submits the sheet's work and returns at once, so the latch is the only signal that the
     * sheet is done.
     */
    private static void fillSheet(DataProvider dataProvider, ExportResult exportResult, CountDownLatch latch, SheetInfo sheetInfo, Sheet finalSheet
            , List<BankOfferExportFiledDTO> exportFileDTO, boolean isErrorExcel) {
        // The request context is read on the calling thread and copied into the pool thread, so
        // the task runs with the caller's context.
        RequestContext ctx = RequestContext.get();
        SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
            // 设置本地线程变量
            RequestContext.copyAndSet(ctx);
            try {
                // This is a per-task cache of number styles keyed by format and scale (see
                // getBodyCellStyle); it belongs to one task, so it is never shared between
                // threads.
                Map<String, CellStyle> bodyCellCustomStyleMap = new HashMap<>(16);
                Map<String, CellStyle> bodyCellStyleMap;
                if (sheetInfo.isNeedFillHead()) {
                    // fillHead creates styles in the shared workbook, so it holds the workbook
                    // lock while other sheet tasks run.
                    synchronized (finalSheet.getWorkbook()) {
                        bodyCellStyleMap = fillHead(finalSheet, sheetInfo);
                    }
                    // When there is no head bar or no content column there is nothing to write, so
                    // the task stops; the finally block still counts down the latch.
                    if (bodyCellStyleMap == null || bodyCellStyleMap.size() == 0) {
                        return;
                    }
                } else {
                    // Without a head fill the body style map is empty, so non-numeric body cells
                    // are written without a style.
                    bodyCellStyleMap = new HashMap<>(0);
                }
                // hasNextData stays true until every page of this key has been completed, so the
                // loop also keeps going while the queue is empty; a null or empty batch makes it
                // sleep 500 ms and poll again.
                while (dataProvider.hasNextData(sheetInfo.getDataKey())) {
                    DataBatch dataBatch = dataProvider.getNextData(sheetInfo.getDataKey());
                    if (dataBatch == null || !dataBatch.hasData()) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (Exception ignored) {
                            //ignored
                        }
                        continue;
                    }
                    RequestContext.copyAndSet(ctx);
                    try {
                        // Rows of a batch start at its startRow plus the sheet's body row; for
                        // example, the third page of 500 rows with body row 2 starts at row 1002.
                        fillContent(finalSheet, sheetInfo, dataBatch.getDataList(), dataBatch.getStartRow() + sheetInfo.getBodyRow(),
                                bodyCellStyleMap, bodyCellCustomStyleMap, exportResult, exportFileDTO, isErrorExcel);
                    } catch (Exception e) {
                        // A failed batch is logged and marks the export as failed.
                        // completeBatch still runs, so the page count keeps falling.
                        exportResult.setFailue(true);
                        LOGGER.error("Error occurs when fillContent", e);
                    } finally {
                        // completeBatch runs whether or not the batch was written, which lets the
                        // page count reach zero so the loop can end.
                        dataProvider.completeBatch(dataBatch);
                    }
                }
            } catch (Exception e) {
                exportResult.setFailue(true);
                LOGGER.error("Error occurs when fillSheet", e);
            } finally {
                latch.countDown();
            }
        });
    }

    /**
     * Writes the header cells and returns a map from each content column's position flag to its
     * body style, or returns null when the sheet has no head bar. The default head and body styles
     * are created once per call and shared by every column that has no special style.
     */
    private static Map<String, CellStyle> fillHead(Sheet sheet, SheetInfo sheetInfo) {
        HeadCellBar headCellBar = sheetInfo.getHeadCellBar();
        if (headCellBar == null) {
            return null;
        }
        int row = sheetInfo.getHeadRow();
        int headSize = headCellBar.size();
        Workbook workbook = sheet.getWorkbook();
        // 生成cellStyle，同层面，同一sheet范围内的cellStyle可以复用，
        CellStyle defaultHeadCellStyle = CellStyleFactory.generateCellStyle(workbook, null, headCellBar.getHeadCellStyleName());
        CellStyle defaultBodyCellStyle = CellStyleFactory.generateCellStyle(sheet.getWorkbook(), null,
                headCellBar.getBodyCellStyleName());
        List<HeadCellInfo> headCellInfoList = headCellBar.getHeadCellInfoList();
        Map<String, CellStyle> result = new HashMap<>(headSize);

        for (HeadCellInfo cellInfo : headCellInfoList) {
            // 存在内容列的情况，
            if (cellInfo.isContent()) {
                if (cellInfo.needBodySpecialStyle()) {
                    CellStyle bodyCellStyle = CellStyleFactory.generateCellStyle(workbook, cellInfo.getBodyStyleParam(),
                            cellInfo.getBodyStyleName(), headCellBar.getBodyCellStyleName());
                    // Both branches set a red foreground colour index before storing the style; in
                    // the else branch this is done on the one shared default instance.
                    bodyCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
                    result.put(cellInfo.getPosFlag(), bodyCellStyle);
                } else {
                    defaultBodyCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
                    result.put(cellInfo.getPosFlag(), defaultBodyCellStyle);
                }
            }
            // When the head is not to be written, the loop still builds body styles for content
            // columns but writes no header cell and sets no size.
            if (!headCellBar.isHeadShouldWritten()) {
                continue;
            }
            // Header rows are offsets from the sheet's head row; newCell swaps rows and columns
            // for a vertical bar.
            int realRow = row + cellInfo.getRowNum();
            CellStyle headCellStyle = defaultHeadCellStyle;

            if (cellInfo.needHeadSpecialStyle()) {
                headCellStyle = CellStyleFactory.generateCellStyle(workbook, cellInfo.getHeadStyleParam(),
                        cellInfo.getHeadStyleName(), headCellBar.getHeadCellStyleName());
            }

            Cell cell = newCell(sheet, realRow, cellInfo.getColNum(), cellInfo.getRowSpan(),
                    cellInfo.getColSpan(), cellInfo, headCellBar.isHorizontal(), headCellStyle);
            String headValueWrapper = cellInfo.getHeadValueWrapper();
            if (StringUtils.isEmpty(headValueWrapper)) {
                // 没有对文本的修饰
                cell.setCellValue(cellInfo.getI18nDesc());
            } else {
                // With a wrapper set, the description is passed through ValueWrapper.wrapWith as a
                // String before it is written.
                cell.setCellValue(ValueWrapper.wrapWith(cellInfo.getI18nDesc(), String.class, headValueWrapper));
            }
            // This runs after newCell has created the row at realRow, which the horizontal height
            // setting reads back.
            setWidthAndHeight(sheet, headCellBar, cellInfo, realRow);
        }
        return result;
    }

    /**
     * This does nothing when there is no head bar or no content column. isErrorExcel selects the
     * layout where each item is a Map of strings; otherwise values are read by property through
     * BaseDataConverter.
     */
    private static void fillContent(Sheet sheet, SheetInfo sheetInfo, List<?> dataList, int baseRow,
                                    Map<String, CellStyle> bodyCellStyleMap, Map<String, CellStyle> bodyCellCustomStyleMap,
                                    ExportResult exportResult, List<BankOfferExportFiledDTO> exportFileDTO, boolean isErrorExcel) {
        HeadCellBar headCellBar = sheetInfo.getHeadCellBar();
        if (null == headCellBar) {
            return;
        }
        List<HeadCellInfo> contentHeadList = headCellBar.getContentHeadCellInfoList();
        if (CollectionUtils.isEmpty(contentHeadList)) {
            return;
        }
        if (isErrorExcel) {
            errorExcelExport(sheet, dataList, baseRow, bodyCellStyleMap, exportResult, headCellBar, contentHeadList);
        } else {
            detailExport(sheet, dataList, baseRow, bodyCellStyleMap, bodyCellCustomStyleMap, exportResult, headCellBar, contentHeadList);
        }
    }

    private static void errorExcelExport(Sheet sheet, List<?> dataList, int baseRow, Map<String, CellStyle> bodyCellStyleMap,
                                         ExportResult exportResult, HeadCellBar headCellBar, List<HeadCellInfo> contentHeadList) {
        int currRow = baseRow;
        int dataSize = dataList.size();
        for (int i = 0; i < dataSize; i++) {
            // Each item must be a Map and each value a String or null, or the casts fail and
            // fillSheet marks the batch as failed.
            Map<String, Object> map = (Map<String, Object>) dataList.get(i);
            for (HeadCellInfo headCellInfo : contentHeadList) {
                int colNum = headCellInfo.getColNum();
                String valueProp = headCellInfo.getValueProp();
                String currValue = (String) map.get(valueProp);
                CellStyle bodyCellStyle = bodyCellStyleMap.get(headCellInfo.getPosFlag());
                // Wrap text is set on the style stored for the "errorMsg" column, and columns with
                // no special style share that same instance.
                if ("errorMsg".equals(valueProp) && bodyCellStyle != null) {
                    bodyCellStyle.setWrapText(true);
                }
                // Body cells always span one row; colSpan comes from the head info, and newCell
                // swaps the two spans for a vertical bar.
                Cell cell = newCell(sheet, currRow, colNum, 1,
                        headCellInfo.getColSpan(), headCellInfo, headCellBar.isHorizontal(), bodyCellStyle);
                cell.setCellValue(currValue);
            }
            currRow++;
            // exportResult counts each data row written.
            exportResult.incrementAndGet();
        }
    }

    /**
     * In a horizontal bar the cell's column gets the width and its row gets the height. In a
     * vertical bar the roles swap: width becomes the height of row colNum, and height becomes the
     * width of column realRow. Values of zero or below are skipped.
     */
    private static void setWidthAndHeight(Sheet sheet, HeadCellBar headCellBar, HeadCellInfo cellInfo, int realRow) {
        int width = cellInfo.getWidth();
        short height = cellInfo.getHeight();
        if (headCellBar.isHorizontal()) {
            // 单位为1/256个字符宽度
            sheet.setColumnWidth(cellInfo.getColNum(), sheet.getColumnWidth(cellInfo.getColNum()) * 2);
            if (width > 0) {
                sheet.setColumnWidth(cellInfo.getColNum(), width);
            }
            if (height > 0) {
                sheet.getRow(realRow).setHeight(height);
            }
        } else {
            if (width > 0) {
                // Row heights are in twips (1/20 point), and width is converted to short with 0 as
                // the fallback; the row at colNum exists because newCell has just created it for
                // this vertical cell.
                sheet.getRow(cellInfo.getColNum())
                        .setHeight(BaseDataConverter.convert(Integer.valueOf(width), Short.class, Short.valueOf((short) 0)).shortValue());
            }
            if (height > 0) {
                // 单位为1/256个字符宽度
                sheet.setColumnWidth(realRow, height);
            }
        }
    }

    /**
     * Writes one row per data item, or one column in a vertical bar, reading each content column's
     * value from the item by that column's property.
     */
    private static void detailExport(Sheet sheet, List<?> dataList, int baseRow, Map<String, CellStyle> bodyCellStyleMap,
                                     Map<String, CellStyle> bodyCellCustomStyleMap, ExportResult exportResult,
                                     HeadCellBar headCellBar, List<HeadCellInfo> contentHeadList) {
        int currRow = baseRow;
        int dataSize = dataList.size();
        for (int i = 0; i < dataSize; i++) {
            Object data = dataList.get(i);
            int index = 0;
            for (HeadCellInfo headCellInfo : contentHeadList) {
                int colNum = headCellInfo.getColNum();
                String valueProp = headCellInfo.getValueProp();
                Object currValue = BaseDataConverter.getValueByProp(data, valueProp);

                // 设置样式
                CellStyle bodyCellStyle = getBodyCellStyle(currValue, sheet, headCellInfo, bodyCellStyleMap, bodyCellCustomStyleMap);

                Cell cell = newCell(sheet, currRow, colNum, 1, headCellInfo.getColSpan(), headCellInfo,
                        headCellBar.isHorizontal(), bodyCellStyle);
                if (currValue instanceof BigDecimal) {
                    // 数值按 double 写入，使单元格保持数值类型
                    cell.setCellValue(((BigDecimal) currValue).doubleValue());
                } else {
                    // A null value is written as an empty text.
                    String payDetailValue = currValue == null ? "" : String.valueOf(currValue);
                    cell.setCellValue(payDetailValue);
                }
                index++;
            }
            currRow++;
            exportResult.incrementAndGet();
        }
    }

    /**
     * BigDecimal values get a number-format style chosen from the column's base format and the
     * value's scale; other values use the column's style from bodyCellStyleMap, which may be null.
     * For example, base "@" and the value 12.50 (scale 2) give the key "0#2" and the format "0.00_
     * ", while scale 0 gives "0_ ". The new style carries only this data format, and each
     * format/scale pair creates one style per sheet task.
     */
    private static CellStyle getBodyCellStyle(Object currValue, Sheet sheet, HeadCellInfo headCellInfo,
                                              Map<String, CellStyle> bodyCellStyleMap, Map<String, CellStyle> bodyCellCustomStyleMap) {
        if (currValue instanceof BigDecimal) {
            String baseFormat =
                    "@".equals(headCellInfo.getBaseFormat())
                            ? "0" : headCellInfo.getBaseFormat();
            StringBuilder keyBuilder = new StringBuilder();
            int scale = ((BigDecimal) currValue).scale();
            keyBuilder.append(baseFormat);
            keyBuilder.append("#");
            keyBuilder.append(scale);

            CellStyle cellStyle = bodyCellCustomStyleMap.get(keyBuilder.toString());
            if (cellStyle == null) {
                StringBuilder sb = new StringBuilder(baseFormat);
                if (scale > 0) {
                    sb.append('.');
                    for (int i = 0; i < scale; i++) {
                        sb.append('0');
                    }
                }
                sb.append("_ ");

                Workbook workbook = sheet.getWorkbook();
                // Other sheet tasks create formats and styles in the same workbook at the same
                // time, so creation holds the workbook lock.
                synchronized (workbook) {
                    DataFormat dataFormat = workbook.createDataFormat();
                    cellStyle = workbook.createCellStyle();
                    cellStyle.setDataFormat(dataFormat.getFormat(sb.toString()));
                }

                bodyCellCustomStyleMap.put(keyBuilder.toString(), cellStyle);
            }

            return cellStyle;
        }

        return bodyCellStyleMap.get(headCellInfo.getPosFlag());
    }

    /**
     * 创建指定位置单元格
     * @param sheet
     * @param rowNum
     * @param colNum
     * @param rowSpan 行跨度
     * @param colSpan 列跨度
     * @param headCellInfo
     * @param horizontal
     * @param cellStyle  只有设置了该参数，才会应用样式
     * @return
     */
    private static Cell newCell(Sheet sheet, int rowNum, int colNum, int rowSpan, int colSpan, HeadCellInfo headCellInfo,
                                boolean horizontal, CellStyle cellStyle) {
        // For a vertical bar, the row and column indexes and their spans are swapped; for example,
        // row 3, column 1 and colSpan 2 become row 1, column 3 and rowSpan 2.
        if (!horizontal) {
            int temp = rowNum;
            rowNum = colNum;
            colNum = temp;

            temp = rowSpan;
            rowSpan = colSpan;
            colSpan = temp;
        }

        // Existing rows and cells are reused, so a position written twice keeps a single cell.
        Row row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }

        Cell cell = row.getCell(colNum);
        if (cell == null) {
            cell = row.createCell(colNum);
        }

        // Without a style no merged region is added, even when a span is larger than one.
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
            // 增加单元格合并时的样式设置
            if (rowSpan > 1 || colSpan > 1) {
                // For example, row 1, column 3 and rowSpan 2 give the range rows 1–2, column 3.
                CellRangeAddress region = new CellRangeAddress(rowNum, rowNum + rowSpan - 1, colNum, colNum + colSpan - 1);
                sheet.addMergedRegion(region);
                setRangeStyle(region, cellStyle, sheet);
            }
        }
        return cell;
    }

    /**
     * Copies the style's four borders and their colours onto every cell of the merged region,
     * since the style itself is set only on its first cell.
     */
    private static void setRangeStyle(CellRangeAddress region, CellStyle cellStyle, Sheet sheet) {
        RegionUtil.setBorderBottom(cellStyle.getBorderBottom(), region, sheet);
        RegionUtil.setBorderTop(cellStyle.getBorderTop(), region, sheet);
        RegionUtil.setBorderLeft(cellStyle.getBorderLeft(), region, sheet);
        RegionUtil.setBorderRight(cellStyle.getBorderRight(), region, sheet);

        RegionUtil.setBottomBorderColor(cellStyle.getBottomBorderColor(), region, sheet);
        RegionUtil.setTopBorderColor(cellStyle.getTopBorderColor(), region, sheet);
        RegionUtil.setLeftBorderColor(cellStyle.getLeftBorderColor(), region, sheet);
        RegionUtil.setRightBorderColor(cellStyle.getRightBorderColor(), region, sheet);
    }


    /**
     *
     * 存储工作薄文件，失败时返回 null
     * @param wb
     * @param fileName
     * @return
     */
    public static String storeFile(Workbook wb, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is written to memory and handed to StreamUtil.storeFile as an
            // input stream. That call's result is returned, or null on any exception.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return StreamUtil.storeFile(fileName, inStream);
        } catch (Exception e) {
            LOGGER.warn("Error occurs when storeFile", e);
            return null;
        } finally {
            StreamUtil.closeSafely(outStream, inStream);
            try {
                // The workbook is closed on every path, so it cannot be written again after this
                // call.
                wb.close();
            } catch (Exception ignored) {
                //ignored
            }
        }
    }

}
