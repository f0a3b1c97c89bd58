/*
 * Builds Excel workbooks for a historical-data migration import task. One is a blank import
 * template whose header row is positioned by the migration template's start line. The other is a
 * failure-result workbook that repeats each failed source row with a leading column of numbered
 * error messages. Both flows create one streamed sheet with an unlimited row window, write a
 * styled header row, set text-format default styles on string columns, widen columns and store the
 * workbook through SWCExportDataHelper. The template flow reads its inputs from the form view's
 * custom parameters and triggers a download; the error flow returns the stored file URL.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ImportTaskGuideExportService {

    private static final Log logger = LogFactory.getLog(ImportTaskGuideExportService.class);

    /**
     * Row access window passed to the template workbook; the sheet it creates then sets its own
     * window to -1, so POI keeps every row in memory instead of flushing old rows to disk.
     */
    private static final int PAGE_SIZE = 500;
    /**
     * Value of the "isAll" flag on the first error entry that marks a template-level error, in
     * which case every data row is written with the same error list.
     */
    private static final String TPLERROR = "1";


    /**
     * The three custom parameters are cast directly, so a missing or differently typed value fails
     * inside the try. Any exception while building or storing is logged and shown as an error
     * notification instead of being thrown. The workbook is closed by try-with-resources only
     * after the download URL has been handed to the view.
     */
    public void exportExcelTemplate(IFormView view) {
        logger.info("begin exportExcelTemplate");
        try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE)) {
            FormShowParameter parameter = view.getFormShowParameter();

            Long migrationTplId = (Long) parameter.getCustomParam("migrationtplId");

            String writeTaskType = (String) parameter.getCustomParam("writetasktype");

            //主要使用该主键查询模板字段值和列序号对应关系
            Long importTaskId = (Long) parameter.getCustomParam("importTaskId");

            // The file name is suffixed with today's date, for example a base name followed by
            // 20240131 for that day.
            String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            String exportFileName = MessageFormat.format(ResManager.loadKDString("历史数据迁移任务_数据导入模板_{0}", "ImportTaskGuideExportService_1", "swc-hsas-business", new Object[0]), dateStr);
            // 创建工作表
            createImportTaskDataSheet(migrationTplId, wb, writeTaskType, importTaskId);

            //将workbook的数据写到缓存文件并下载
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception e) {
            logger.error("ImportTaskGuideExportService  error : ", e);
            String failMsg = ResManager.loadKDString("下载导入模板失败。", "ImportTaskGuideExportService_0", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(failMsg);
        }
        logger.info("end exportExcelTemplate");
    }

    /**
     * 创建 "数据导入模板"页签
     *
     * @param migrationTplId
     * @param wb
     * @param writeTaskType
     */
    private void createImportTaskDataSheet(Long migrationTplId, SXSSFWorkbook wb, String writeTaskType, Long importTaskId) {
        // 获取薪资历史数据迁移模板数据
        DynamicObject migrationData = ImportTaskUtils.getMigrationTplData(migrationTplId, "id,number,startline", null);
        // 起始行
        int startLine = migrationData.getInt("startline");
        // Start line is the 1-based Excel row where data begins, and the header goes at zero-based
        // index startLine - 2. A start line of 3 puts the header on Excel row 2. Values below 2
        // give a negative index, which POI rejects, and that lands in the caller's catch.
        String sheetName = ResManager.loadKDString("数据导入模板", "ImportTaskGuideExportService_2", "swc-hsas-business", new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        sheet.setRandomAccessWindowSize(-1);
        // 用于创建单元格批注
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // 创建标题行
        SXSSFRow headRow = sheet.createRow(startLine - 2);
        // All header styles share a grey 25% fill and differ only by show type. The font created
        // below is applied only to the required-column style, which turns its text red.
        CellStyle headDateStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.DATE.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        CellStyle headTextStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        Font font = sheet.getWorkbook().createFont();

        CellStyle requrriedStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        font.setColor(Font.COLOR_RED);
        requrriedStyle.setFont(font);

        // Preset item ids mapped to their enum, used to resolve fixed columns (itemType "0") to
        // their import column name, required flag and data type.
        Map<Long, PresetItemEnum> itemEnumMap = PresetItemEnum.getPresetItemEnumMap();
        //模板+导入任务中获取到的列表头信息
        List<Map<String, String>> columnHeadList = ImportTaskUtils.getColumnHeadList(migrationTplId, importTaskId);

        // Text column indexes later receive the text default style. All indexes are collected in a
        // set so each column is widened once.
        List<Integer> textIndexList = new ArrayList<>(columnHeadList.size());
        Set<Integer> allIndexSet = new HashSet<>(columnHeadList.size());
        PresetItemEnum presetItemEnum = null;
        for (Map<String, String> columnHead : columnHeadList) {
            String columnIndexStr = columnHead.get("columnIndex");
            String dataTypeIdStr = columnHead.get("datatypeid");
            String name = columnHead.get("name");
            String itemType = columnHead.get("itemType");
            // Column index and data type id are parsed without checks, so a missing or non-numeric
            // value throws and aborts the whole template export.
            int columnIndex = Integer.parseInt(columnIndexStr);
            // Only indexes already recorded as string columns are skipped here. A repeated index
            // of another data type is processed again and recreates the same header cell.
            if (textIndexList.contains(columnIndex)) {
                continue;
            }
            // 字符类型
            if (Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                textIndexList.add(columnIndex);
            }
            allIndexSet.add(columnIndex);

            //如果是固定列
            if ("0".equals(itemType)) {
                // For fixed columns the header text, "*" prefix, style and type hint comment all
                // come from the preset enum looked up by the column's id.
                presetItemEnum = itemEnumMap.get(Long.valueOf(columnHead.get("id")));
                CellStyle style = getFixCellStyle(presetItemEnum, requrriedStyle, headDateStyle, headTextStyle);

                createCell(headRow, columnIndex, presetItemEnum.getImportColumnName(), presetItemEnum.isRequire(), style, getDataType(presetItemEnum), drawingPatriarch);
            } else {
                // Custom item columns get their plain name, the grey text header style and no type
                // hint comment, because the data type passed is null.
                createCell(headRow, columnIndex, name, false, headTextStyle, null, drawingPatriarch);
            }
        }
        // 加宽所有列
        for (int index : allIndexSet) {
            // Widths are tripled from whatever the sheet currently reports, which is the default
            // width for columns never set.
            int columnWidth = sheet.getColumnWidth(index);
            sheet.setColumnWidth(index, columnWidth * 3);
        }
        // String columns get Excel's text format as their default style, so values typed into
        // empty cells stay text instead of being converted to numbers or dates.
        batchSetDefaulColumnStyle(sheet, textIndexList, getTextCellStyle(sheet));
    }

    /**
     * Only DATE-typed preset items map to the date show type; every other type, numeric ones
     * included, gets the text hint.
     */
    private String getDataType(PresetItemEnum presetItemEnum) {
        if (presetItemEnum.getDataTypeId().longValue() == DataTypeEnum.DATE.getDbId()) {
            return SWCShowType.DATE.getCode();
        }
        // 其余按文本处理
        return SWCShowType.TEXT.getCode();
    }

    /**
     * The required flag takes precedence over the data type, so a required date column gets the
     * red required style rather than the date header style.
     */
    private CellStyle getFixCellStyle(PresetItemEnum presetItemEnum, CellStyle requrriedStyle, CellStyle headDateStyle, CellStyle headTextStyle) {
        if (presetItemEnum.isRequire()) {
            return requrriedStyle;
        }
        if (presetItemEnum.getDataTypeId().longValue() == DataTypeEnum.DATE.getDbId()) {
            return headDateStyle;
        }
        return headTextStyle;
    }

    /**
     * 创建标题单元格
     *
     * @param headRow
     * @param cellIndex
     * @param name
     * @param isRequried
     */
    private void createCell(SXSSFRow headRow, int cellIndex, String name, boolean isRequried, CellStyle cellStyle, String dataType, SXSSFDrawing drawingPatriarch) {
        // Required columns are marked with a leading "*", so a required column named X shows as
        // *X. The type hint comment is attached only when a data type is given.
        SXSSFCell cell = headRow.createCell(cellIndex);
        String value = "";
        if (isRequried) {
            value = "*" + name;
        } else {
            value = name;
        }
        cell.setCellValue(value);
        cell.setCellStyle(cellStyle);
        if (dataType != null) {
            cell.setCellComment(getComment(drawingPatriarch, cell, dataType));
        }
    }

    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // The last four anchor arguments place the comment box from the cell's column to the next
        // one and from its row to two rows below. The first four are in-cell offsets and receive
        // the same small index values.
        Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(),
                cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(),
                cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    private String assembleCommentText(String dataType) {
        String text;
        // AMOUNT and NUM ask for a number, DATE asks for YYYY-MM-DD, and any other code falls back
        // to the text hint.
        if (SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", "swc-hsas-business", new Object[0]);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "CalResultCoverImportService_60", "swc-hsas-business", new Object[0]);
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", "swc-hsas-business", new Object[0]);
        }
        return text;
    }

    /**
     * 保存excel文件，并将url传递至前端，并进行下载。
     *
     * @param wb
     * @param fileName
     * @param view
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        // When storing yields an empty URL, nothing is downloaded and no message is shown.
        String url = SWCExportDataHelper.storeFile(wb, fileName);

        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * 将导入或预览时具体的异常信息生成Excel并返回url
     *
     * @param writeTaskType
     * @return
     */
    public String getImportErrorExcelFile(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList, List<Map<String, String>> errDataList, int headIndex, String writeTaskType, Map<Integer, List<Map<String, String>>> columnIndexMap, boolean hasWorkStartDate) {
        // Returns the stored file URL, or an empty string when building or storing throws; the
        // exception is only logged, so callers must check for the empty result.
        logger.info("getImportErrorExcelFile begin");
        String url = "";
        // Window size covers the header offset, all data rows and two spare rows; for example
        // headIndex 1 and 10 rows give 13. The sheet below overrides it with -1 anyway.
        int rowNum = headIndex + dataRowList.size() + 2;
        try (SXSSFWorkbook wb = new SXSSFWorkbook(rowNum)) {
            String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            String exportFileName = MessageFormat.format(ResManager.loadKDString("历史数据迁移任务_数据导入失败结果_{0}", "ImportTaskGuideExportService_3", "swc-hsas-business", new Object[0]), dateStr);
            String sheetName = ResManager.loadKDString("数据导入模板", "ImportTaskGuideExportService_2", "swc-hsas-business", new Object[0]);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            sheet.setRandomAccessWindowSize(-1);
            //获取drawingPatriarch用于创建批注
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
            // 创建标题行
            createHeadRow(dataHeadList, headIndex, sheet, drawingPatriarch, writeTaskType);
            //设置字符类型列的默认样式
            batchSetDefaulColumnStyle(sheet, getTextColumnIndexList(columnIndexMap, writeTaskType), getTextCellStyle(sheet));
            // 在失败结果excel中设置所有固定单元格的列宽
            Set<Integer> allIndexSet = new HashSet<>(columnIndexMap.size() + 12);
            for (int index : columnIndexMap.keySet()) {
                // Source column keys are zero-based and shifted by one, because column 0 of the
                // failure sheet holds the error reasons.
                allIndexSet.add(index + 1);
            }
            //固定列的列宽
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                // Fixed columns occupy shifted indexes 1 to 12 for the history-data import type
                // and 1 to 4 otherwise.
                allIndexSet.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
            } else {
                allIndexSet.addAll(Lists.newArrayList(1, 2, 3, 4));
            }
            // The reason column is widened four times so the concatenated messages stay readable.
            sheet.setColumnWidth(0, sheet.getColumnWidth(0) * 4);
            for (int index : allIndexSet) {
                // 部分列的宽度过短，特设置宽度
                int columnWidth = sheet.getColumnWidth(index);
                sheet.setColumnWidth(index, columnWidth * 3);
            }
            // 创建数据行
            addDataRow(dataRowList, errDataList, headIndex, wb, sheet);
            url = SWCExportDataHelper.storeFile(wb, exportFileName);
        } catch (Exception e) {
            logger.error("getImportErrorExcelFile  error : ", e);
        }
        logger.info("getImportErrorExcelFile end");
        return url;
    }

    private List<Integer> getTextColumnIndexList(Map<Integer, List<Map<String, String>>> columnIndexMap, String writeTaskType) {
        List<Integer> textIndexList = new ArrayList<>(columnIndexMap.size() + 12);
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            // Shifted index 6 is left out of the history-data fixed text columns, so that column
            // gets no text default style.
            textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12));
        } else {
            textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4));
        }
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            List<Map<String, String>> paramMapList = entry.getValue();
            if (CollectionUtils.isEmpty(paramMapList)) {
                continue;
            }
            // A column's type is read from the first parameter map only. Columns with no parameter
            // maps or an empty datatypeid are not treated as text.
            String dataTypeIdStr = paramMapList.get(0).get("datatypeid");
            if (SWCStringUtils.isEmpty(dataTypeIdStr)) {
                continue;
            }
            if (Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                textIndexList.add(entry.getKey() + 1);
            }
        }
        return textIndexList;
    }

    private void batchSetDefaulColumnStyle(SXSSFSheet sheet, List<Integer> indexList, CellStyle cellStyle) {
        for (int index : indexList) {
            // A default column style applies to cells in that column that carry no explicit style
            // of their own.
            sheet.setDefaultColumnStyle(index, cellStyle);
        }
    }


    /**
     * 创建一个文本类型的CellStyle
     *
     * @param sheet
     * @return
     */
    private CellStyle getTextCellStyle(SXSSFSheet sheet) {
        CellStyle textCellStyle = sheet.getWorkbook().createCellStyle();
        // Built-in format index 49 is Excel's "@" text format.
        textCellStyle.setDataFormat((short) 49);
        return textCellStyle;
    }

    /**
     * 添加数据行
     *
     * @param dataRowList 原数导入数据
     * @param errDataList 错误数据集
     * @param headIndex   标题行行号
     * @param wb          wb
     * @param sheet       sheet
     */
    private void addDataRow(List<Map<Integer, String>> dataRowList,
                            List<Map<String, String>> errDataList, int headIndex, SXSSFWorkbook wb, SXSSFSheet sheet) {
        // 转储错误集 key为 行数 val为 错误信息集合
        Map<Integer, List<String>> errorMap = getErrorMap(errDataList);
        // 是否是模板错误[模板问题，所有数据都会失败]
        boolean isTplError = TPLERROR.equals(errDataList.get(0).get("isAll"));
        // The original header index is kept because template-level errors are stored under a
        // dataIndex equal to it. When isAll is "1", every row reuses that one error list.
        // errDataList must not be empty, or get(0) throws and the caller returns an empty URL.
        int tplIndex = headIndex;

        // Data rows start on the row directly below the header.
        headIndex += 1;
        CellStyle errColumnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text", HorizontalAlignment.LEFT, wb, (short) 9, true);
        org.apache.poi.ss.usermodel.Font font = wb.createFont();
        font.setColor(Font.COLOR_RED);
        errColumnStyle.setFont(font);

        CellStyle columnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text", HorizontalAlignment.LEFT, wb, (short) 9, true);

        //设置数据列
        List<String> errorList = null;
        Map<Integer, String> rowMap = null;
        SXSSFRow dataRow = null;
        SXSSFCell cell = null;
        int length = dataRowList.size();
        for (int index = 0; index < length; index++) {
            // Errors are keyed by zero-based position in dataRowList. Rows without errors are
            // skipped, so the written rows stay packed together. For example, errors on source
            // rows 0 and 3 with headIndex 2 are written to sheet rows 3 and 4.
            errorList = errorMap.get(index);
            if (isTplError) {
                errorList = errorMap.get(tplIndex);
            }
            if (null == errorList) {
                continue;
            }
            rowMap = dataRowList.get(index);
            dataRow = sheet.createRow(headIndex++);
            cell = dataRow.createCell(0);
            cell.setCellStyle(errColumnStyle);
            cell.setCellValue(getErrorMsg(errorList));
            for (Map.Entry<Integer, String> entry : rowMap.entrySet()) {
                // Source cells are shifted one column right to stay aligned with the shifted
                // header row.
                cell = dataRow.createCell(entry.getKey() + 1);
                cell.setCellStyle(columnStyle);
                cell.setCellValue(entry.getValue());
            }
        }

    }

    /**
     * 将错误信息变成1,修改错误，2,请传入...字符串
     *
     * @param errorList 信息集合
     * @return str
     */
    private String getErrorMsg(List<String> errorList) {
        // Messages are numbered from 1 and each is followed by a space. ["A", "B"] becomes "1. A
        // 2. B ", and an empty list yields an empty string.
        StringBuilder msgBuilder = new StringBuilder();
        int index = 1;
        for (String msg : errorList) {
            msgBuilder.append(index).append('.').append(' ').append(msg).append(' ');
            index++;
        }
        return msgBuilder.toString();
    }

    /**
     * 转储错误集
     *
     * @param errDataList 错误集
     * @return map key为行数，val为错误集合
     */
    private Map<Integer, List<String>> getErrorMap(List<Map<String, String>> errDataList) {
        // Groups errMsg values by their numeric dataIndex, keeping each index's messages in input
        // order. A missing or non-numeric dataIndex throws NumberFormatException.
        Map<Integer, List<String>> errorMap = new HashMap<>(16);
        List<String> tempList = null;
        for (Map<String, String> tempMap : errDataList) {
            tempList = errorMap.getOrDefault(Integer.valueOf(tempMap.get("dataIndex")), new ArrayList<>());
            tempList.add(tempMap.get("errMsg"));
            errorMap.put(Integer.valueOf(tempMap.get("dataIndex")), tempList);
        }
        return errorMap;
    }

    /**
     * 创建标题行
     *
     * @param dataHeadList    数据表头
     * @param headIndex       标题行行号
     * @param sheet
     * @param drawingPatriarch
     */
    private void createHeadRow(List<Map<Integer, String>> dataHeadList, int headIndex, SXSSFSheet sheet, SXSSFDrawing drawingPatriarch, String writeTaskType) {
        // Only the first map of dataHeadList is used as the header. Column 0 gets the
        // failure-reason title, and source keys are written one column to the right.
        SXSSFRow headRow = sheet.createRow(headIndex);
        CellStyle headTextStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        SXSSFCell errMsgCell = headRow.createCell(0);
        errMsgCell.setCellValue(ResManager.loadKDString("失败原因", "CalResultCoverImportService_58", "swc-hsas-business", new Object[0]));
        errMsgCell.setCellStyle(headTextStyle);

        org.apache.poi.ss.usermodel.Font font = sheet.getWorkbook().createFont();

        CellStyle requrriedStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        font.setColor(Font.COLOR_RED);
        requrriedStyle.setFont(font);
        // Required columns are matched on the unshifted source key but written at key + 1. They
        // get the red style without the "*" prefix, because createCell is called with the required
        // flag false.
        Set<Integer> requireFixColumnSet = ImportTaskUtils.getExportTplRequireColumnSet(writeTaskType);
        // 数据列
        Map<Integer, String> headMap = dataHeadList.get(0);
        CellStyle style = null;
        for (Map.Entry<Integer, String> entry : headMap.entrySet()) {
            if (requireFixColumnSet.contains(entry.getKey())) {
                style = requrriedStyle;
            } else {
                style = headTextStyle;
            }
            createCell(headRow, entry.getKey() + 1, entry.getValue(), false, style, null, drawingPatriarch);
        }
    }
}
