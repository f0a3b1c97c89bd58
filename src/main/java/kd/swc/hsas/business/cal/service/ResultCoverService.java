/*
 * Abstract base for importing and exporting payroll result-cover spreadsheets: it builds SXSSF
 * workbooks (task info row, required-field header row with cell comments, a status description
 * sheet and cell styles) that callers download through the form view. On import it checks each
 * row's person against the task's person map and the allowed calculation states, collecting error
 * maps and the ids that need recalculation. It then hands saving to single-thread executors and
 * starts a recalculation through the calculation engine, grouping people by their current state.
 * Subclasses supply the cover-type-specific steps through the abstract methods, and all share the
 * static executors and status lists.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverDataSaveTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * @Description 结果覆盖导入结果覆盖数据通用对象，更多的是服务能够调用到子类，父类只写通用的方法
 */
public abstract class ResultCoverService {
	private static final Log logger = LogFactory.getLog(ResultCoverService.class);

	/**
	 * 保存计算记录操作日志线程池
	 */
	public static final ExecutorService saveLogExecutorService = ThreadPools.newExecutorService("resultCoverLogSave", 1);
	/**
	 * 保存计算结果导入数据线程池
	 */
	public static final ExecutorService saveImportDataExecutorService = ThreadPools.newExecutorService("resultCoverImportDataSave", 1);

	public static final int PAGE_SIZE = 1000;
	/**
	 * Passed as the resource project argument to every ResManager.loadKDString call in this class,
	 * so localized texts resolve against this business module's bundle.
	 */
	public static final String systemType = "swc-hsas-business";
    /**
     * Calculation states in which a row may be covered when personal income tax calculation is on;
     * checkPerson rejects any other state. Unlike taxOffCalStatusList, it also admits the
     * push-tax, pull-tax and tax-calculation error states.
     */
    public static final List<String> taxOnCalStatusList = Arrays.asList(
            CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode()
    );
    /**
     * Allowed states when tax calculation is off: the same list without the three tax-specific
     * error states, since those states cannot arise without tax calculation.
     */
    public static final List<String> taxOffCalStatusList = Arrays.asList(
            CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode()
    );

    /**
     * 丢入子线程执行缓存删除，新增，覆盖的方法，重新计算
     * @param versionNo
     * @param taxCalEnable
     * @param taskId
     * @param coverType
     * @param calType
     */
    public abstract void doSaveAndReCal(String versionNo, boolean taxCalEnable, Long taskId, String coverType, String calType);

    /**
     * 丢入子线程执行缓存删除，新增，覆盖的方法，保存数据
     * @param taxCalEnable
     * @param coverType
     * @param taskId
     * @param versionNo
     */
    public abstract void doOnlySave(boolean taxCalEnable, String coverType, Long taskId, String versionNo);

    /**
     * 根据需重算人id集合删除缓存数据
     * @param versionNo
     * @param taskId
     * @param coverType
     * @param fileNumberList
     */
    public abstract void removeCacheDataByIdList(String versionNo,Long taskId, String coverType, List<String> fileNumberList);

    /**
     * 新增人员数据 - 补发/补扣
     * @param personIdList
     * @param taskId
     * @param coverType
     */
    public abstract void addNewPersonData(List<Long> personIdList, Long taskId, String coverType);

    /**
     * 保存计算结果导入的操作日志
     * @param logDataList
     * @param taskId
     * @param coverType
     */
	public abstract void saveOpLogData(List<String> logDataList, Long taskId, String coverType);

    /**
     * 导出模板
     * @param view
     * @param taxCalEnable 是否是个税计算
     */
    public abstract void exportExcelTemplate(IFormView view, Boolean taxCalEnable);

	/**
	 * 校验结果覆盖导入模板数据
	 * @param dataList
	 * @param taskId
	 * @return
	 */
	public abstract boolean checkExcelTemplate(List<Map<Integer, String>> dataList, Long taskId);

	/**
	 * 保存结果覆盖数据
	 * @param colCount
	 * @param needReCalList
	 * @param dataIndex
	 * @param taskPersonMap
	 * @param columnIndexMap
	 * @param dataList
	 * @param taskId
	 * @param dataQueue
	 * @param errDataList
	 * @param logDataList
	 * @param personIdListCalblockMap
	 * @param taxCalEnable
	 */
    public abstract void doSaveImportResultCoverData(int colCount, List<Long> needReCalList, int dataIndex, Map<String, Map<String, String>> taskPersonMap, Map<Integer, String> columnIndexMap, List<Map<Integer, String>> dataList, Long taskId, List<DynamicObject> dataQueue, List<Map<String, String>> errDataList, List<DynamicObject> logDataList, Map<Long, List<Long>> personIdListCalblockMap, Boolean taxCalEnable);

    /**
     * 获得需重算人员id集合
     * @param taskId
     * @param coverType
     * @return
     */
    public abstract List<Long> getNeedRecalPersonIdList(Long taskId, String coverType);

    /**
     * 获取薪酬核算任务表的金额精度
     * @param calTaskId
     * @return
     */
    public int getTaskCurrencyPrecision(Long calTaskId) {
        // Reads the amount precision of the currency on the task's payroll group version with a
        // single query keyed by the task id, so the caller can build a number format such as
        // "0.00" for precision 2.
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "payrollgroupv.currency.amtprecision";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        int precision = taskInfo.getInt("payrollgroupv.currency.amtprecision");
        return precision;
    }

    /**
     * 导入数据保存
     * @param dataQueue
     * @param coverType
     */
    public void saveImportData(List<DynamicObject> dataQueue, String coverType) {
        logger.info("saveImportData_begin");
        // The task object carries the queue and cover type into the background thread; this method
        // returns at once and does not wait for the save.
        CalResultCoverDataSaveTask task = new CalResultCoverDataSaveTask(dataQueue, coverType);
        try {
            // The pool has one thread, so import saves run one at a time in submit order.
            // Exceptions thrown inside the task are not seen here because the returned Future is
            // discarded; only a failure to submit reaches the catch.
            saveImportDataExecutorService.submit(task);
        } catch (Exception exception) {
            logger.error("保存导入计算结果覆盖数据异常", exception);
        }
    }

    /**
     * 添加任务行信息
     * @param isErr
     * @param sheet
     * @param exportDescInfo
     * @param isTemplate
     * @param coverType
     */
    public void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo, boolean isTemplate, String coverType) {
        // 核算任务名称在第0行，模板说明在第1行
        CellStyle taskDescColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        // Row 0 holds the task-name label and value. With isErr both cells move one column right
        // (label in column 1, value in column 2), so the error export and the template line up
        // differently.
        addRowInfo(isErr, 0, sheet, exportDescInfo.get("taskName"), ResManager.loadKDString("核算任务名称","ResultCoverService_24",systemType,new Object[0]), taskDescColumnStyle);
        if(isTemplate) {
            // 模板说明只在模板上添加
            SXSSFRow headRow = sheet.createRow(1);
            // The description cell follows the same one-column shift as the task-name row when
            // isErr is true.
            SXSSFCell descCell = headRow.createCell(isErr ? 1 : 0);

            String descMsg = "";
            // 如果是2，备注有薪酬项目格式
            if(SWCStringUtils.equals("2", coverType)){
                descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求。“备注”列后为薪酬项目列（填写薪酬项目名称），可直接在Excel中增加和删除。覆盖后处理详见“可覆盖薪酬项目列表及覆盖后处理策略”页签。",
                        "ResultCoverService_23", systemType, new Object[0]);
            }else{
                descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求，对于无需覆盖的数据行请务必删除。覆盖后处理详见“覆盖后处理策略”页签。",
                        "ResultCoverService_28", systemType, new Object[0]);
            }

            descCell.setCellValue(descMsg);
            // A new red font and a separately built style are used so the red text does not spill
            // onto taskDescColumnStyle, which row 0 already uses.
            Font font = sheet.getWorkbook().createFont();
            CellStyle descColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
            font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            descColumnStyle.setFont(font);
            descCell.setCellStyle(descColumnStyle);
        }
    }

    /**
     * 创建导出错误信息头列
     * @param sheet 标签页
     * @param coverType 覆盖类型
     */
    public void writeExportHeadRow(SXSSFSheet sheet, String coverType) {
        // One drawing is created per sheet and shared by every header comment; each getComment
        // call anchors its own comment box on it.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // The header goes in row 2, below the task-name row 0 and the description row 1 written by
        // writeTaskInfoRow.
        SXSSFRow headRow = sheet.createRow(2);
        // Two identical grey styles are built on purpose: redColumnStyle later gets a red font,
        // and sharing one style object would make every header red.
        CellStyle headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        CellStyle redColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        SXSSFCell salaryFileNumberCell = headRow.createCell(0);
        SXSSFCell nameCell = headRow.createCell(1);
        SXSSFCell empNumberCell = headRow.createCell(2);
        // 档案编号为必填项 需要加注明
        String fileNumer = "*".concat(ResManager.loadKDString("档案编号", "ResultCoverService_25",systemType, new Object[0]));
        salaryFileNumberCell.setCellValue(fileNumer);
        // The literal "text" falls through to the text-format hint in assembleCommentText unless
        // it equals an amount, number or date show-type code.
        salaryFileNumberCell.setCellComment(getComment(drawingPatriarch, salaryFileNumberCell, "text"));

        nameCell.setCellValue(ResManager.loadKDString("姓名","ResultCoverService_26",systemType,new Object[0]));
        nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));
        empNumberCell.setCellValue(ResManager.loadKDString("工号","ResultCoverService_27",systemType,new Object[0]));
        empNumberCell.setCellComment(getComment(drawingPatriarch, empNumberCell, "text"));

        // Name and employee number are optional on import (checkPerson skips them when blank), so
        // they keep the plain grey style instead of red.
        nameCell.setCellStyle(headColumnStyle);
        empNumberCell.setCellStyle(headColumnStyle);
        Font font = sheet.getWorkbook().createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        redColumnStyle.setFont(font);
        // 如果是2，备注有薪酬项目格式
        if(SWCStringUtils.equals("2", coverType)){
            SXSSFCell memoCell = headRow.createCell(3);
            memoCell.setCellValue(ResManager.loadKDString("备注","ResultCoverService_34",systemType,new Object[0]));
            memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
            memoCell.setCellStyle(headColumnStyle);
        }else{
            // 薪酬项目、分段开始日期、分段结束日期、覆盖值、备注
            addProrationHeadCell(headRow, headColumnStyle, drawingPatriarch, redColumnStyle);
        }
        // The file-number header takes the red style, whose font was set above, so it matches the
        // other required headers.
        salaryFileNumberCell.setCellStyle(redColumnStyle);
    }

    /**
     * 刷入缓存，设置下载链接
     * @param wb
     * @param fileName
     * @param view
     */
    public void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        // storeFile persists the workbook and returns a download URL; when the URL is null or
        // empty no download is started and nothing is reported to the user.
        String url = SWCExportDataHelper.storeFile(wb, fileName);
        if(SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * 模板说明页签
     *
     * @param wb
     * @param taxCalEnable 是否是个税计算
     * @return
     */
    public abstract SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxCalEnable, Long taskId);

    /**
     * 模板说明页签
     *
     * @param sheet
     * @param firstRow 起始行坐标
     * @param lastRow  结束行坐标
     * @param firstCol 起始列坐标
     * @param lastCol  结束列坐标
     */
    public void mergeCell(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        // POI region bounds are zero-based and inclusive; for example (0, 0, 0, 2) merges the
        // first three cells of row 0.
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }

    /**
     * 模板说明页签
     *
     * @param sheet
     */
    public void setDescSheetColumnWidth(SXSSFSheet sheet) {
        // 说明：设置合并单元格后，未设置列宽度，单元格内容显示很挤，还不如直接设置列宽度
        for (int i = 0; i < 5; i++) {
            // Each of columns 0 to 4 becomes four times its current width (for example 2048
            // becomes 8192), so calling this twice multiplies widths by 16.
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }

    }


    /**
     * 模板说明页签
     *
     * @param sheet
     */
    public void writeDescSheet(SXSSFSheet sheet, Boolean taxCalEnable, int index) {


        // The common and bold styles are built identically but as separate objects, because only
        // the bold one gets the bold font below and only the common one wraps text.
        CellStyle commonColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        CellStyle boldColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        // Header style for the description table: centered, light-orange fill, bold font shared
        // from below.
        CellStyle yellowColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.CENTER, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(), true);
        // Wrapping is needed for the multi-line state list in row 5, whose embedded line breaks
        // only display when the cell wraps.
        commonColumnStyle.setWrapText(true);

        // ALT+ENTER、修改行高 、添加颜色、加粗
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        boldColumnStyle.setFont(font);
        yellowColumnStyle.setFont(font);

        // 第一行
        SXSSFRow row0 = sheet.createRow(0);
        // Row height is in twentieths of a point, so 400 gives 20 points. Columns index, index+1
        // and index+2 form the table.
        row0.setHeight((short) 400);
        addRowCellInfo(row0, index, commonColumnStyle, ResManager.loadKDString("允许进行结果覆盖的核算状态，以及导入后系统的自动处理如下：", "ResultCoverService_9", systemType, new Object[0]));
        // The empty cells still get the bordered style so the row's border runs across all three
        // table columns.
        addRowCellInfo(row0, index+1, commonColumnStyle, "");
        addRowCellInfo(row0, index+2, commonColumnStyle, "");
        // 第二行
        SXSSFRow row1 = sheet.createRow(1);
        row1.setHeight((short) 400);
        addRowCellInfo(row1, index, yellowColumnStyle, ResManager.loadKDString("覆盖时数据的核算状态", "ResultCoverService_10", systemType, new Object[0]));
        addRowCellInfo(row1, index+1, yellowColumnStyle, ResManager.loadKDString("是否允许覆盖", "ResultCoverService_11", systemType, new Object[0]));
        addRowCellInfo(row1, index+2, yellowColumnStyle, ResManager.loadKDString("导入后系统自动处理", "ResultCoverService_12", systemType, new Object[0]));
        // 第三行
        SXSSFRow row3 = sheet.createRow(2);
        row3.setHeight((short) 400);
        addRowCellInfo(row3, index, commonColumnStyle, ResManager.loadKDString("未计算", "ResultCoverService_13", systemType, new Object[0]));
        addRowCellInfo(row3, index+1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row3, index+2, commonColumnStyle, ResManager.loadKDString("无", "ResultCoverService_15", systemType, new Object[0]));
        // 第四行
        SXSSFRow row4 = sheet.createRow(3);
        row4.setHeight((short) 400);
        addRowCellInfo(row4, index, commonColumnStyle, ResManager.loadKDString("税前计算完成", "ResultCoverService_16", systemType, new Object[0]));
        addRowCellInfo(row4, index+1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row4, index+2, commonColumnStyle, ResManager.loadKDString("导入后系统自动进行计算回滚", "ResultCoverService_17", systemType, new Object[0]));
        // 第五行
        SXSSFRow row5 = sheet.createRow(4);
        row5.setHeight((short) 400);

        // taxCalEnable is unboxed here, so a null Boolean throws NullPointerException; the row
        // text shows the "not locked" qualifier only when tax calculation is on.
        if (taxCalEnable) {
            addRowCellInfo(row5, index, commonColumnStyle, ResManager.loadKDString("计算完成（未锁定）", "ResultCoverService_18", systemType, new Object[0]));
        } else {
            addRowCellInfo(row5, index, commonColumnStyle, ResManager.loadKDString("计算完成", "ResultCoverService_21", systemType, new Object[0]));
        }

        addRowCellInfo(row5, index+1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row5, index+2, commonColumnStyle, ResManager.loadKDString("导入后系统自动进行计算回滚", "ResultCoverService_17", systemType, new Object[0]));
        // 第六行
        SXSSFRow row6 = sheet.createRow(5);
        // 2200 twentieths of a point is 110 points, tall enough for the six-line tax-on list
        // below.
        row6.setHeight((short) 2200);
        if (taxCalEnable) {
            // The \r\n breaks put each failed state on its own line inside one cell; with tax on
            // there are six states, with tax off three.
            addRowCellInfo(row6, index, commonColumnStyle, ResManager.loadKDString("税前计算失败\r\n推送个税失败\r\n个税计算失败\r\n获取个税失败\r\n税后计算失败（未锁定）\r\n计算回滚失败", "ResultCoverService_19", systemType, new Object[0]));
        } else {
            addRowCellInfo(row6, index, commonColumnStyle, ResManager.loadKDString("税前计算失败\r\n税后计算失败\r\n计算回滚失败", "ResultCoverService_22", systemType, new Object[0]));
        }

        addRowCellInfo(row6, index+1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row6, index+2, commonColumnStyle, ResManager.loadKDString("无", "ResultCoverService_15", systemType, new Object[0]));
        // 第七行
        SXSSFRow row7 = sheet.createRow(6);
        row7.setHeight((short) 400);
        // The closing note uses the bold style across all three columns so it stands out from the
        // table rows.
        addRowCellInfo(row7, index, boldColumnStyle, ResManager.loadKDString("其余核算状态均不允许进行结果覆盖", "ResultCoverService_20", systemType, new Object[0]));
        addRowCellInfo(row7, index+1, boldColumnStyle, "");
        addRowCellInfo(row7, index+2, boldColumnStyle, "");
    }

    /**
     * 添加行单元格数据
     * @param taskNameRow
     * @param cellIndex
     * @param taskDescColumnStyle
     * @param value
     */
    public void addRowCellInfo(SXSSFRow taskNameRow, int cellIndex, CellStyle taskDescColumnStyle, String value) {
        // Creating a cell at an index that already exists replaces it, so callers write each (row,
        // column) once.
        SXSSFCell cell = taskNameRow.createCell(cellIndex);
        cell.setCellValue(value);
        cell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * Required proration headers in columns 3 to 7, in the order item, segment start date, segment
     * end date, cover value, memo.
     */
    private void addProrationHeadCell(SXSSFRow headRow, CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch, CellStyle redColumnStyle) {
        // index is post-incremented after each cell, so the five headers take consecutive columns
        // starting at 3.
        int index = 3;
        SXSSFCell salaryItemCell = headRow.createCell(index++);
        salaryItemCell.setCellValue("*".concat(ResManager.loadKDString("薪酬项目","ResultCoverService_4",systemType,new Object[0])));
        salaryItemCell.setCellStyle(redColumnStyle);
        // The show-type code passed to getComment chooses the hint: text for the item, date for
        // the two segment dates, number for the cover value.
        salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));


        SXSSFCell startDateCell = headRow.createCell(index++);
        startDateCell.setCellValue("*".concat(ResManager.loadKDString("分段开始日期","ResultCoverService_5",systemType,new Object[0])));
        startDateCell.setCellStyle(redColumnStyle);
        startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));

        SXSSFCell endDateCell = headRow.createCell(index++);
        endDateCell.setCellValue("*".concat(ResManager.loadKDString("分段结束日期","ResultCoverService_6",systemType,new Object[0])));
        endDateCell.setCellStyle(redColumnStyle);
        endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));

        SXSSFCell coverValueCell = headRow.createCell(index++);
        coverValueCell.setCellValue("*".concat(ResManager.loadKDString("覆盖值","ResultCoverService_7",systemType,new Object[0])));
        coverValueCell.setCellStyle(redColumnStyle);
        coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));

        SXSSFCell memoCell = headRow.createCell(index++);
        memoCell.setCellValue(ResManager.loadKDString("备注","ResultCoverService_34",systemType,new Object[0]));
        memoCell.setCellStyle(headColumnStyle);
        memoCell.setCellComment(getComment(drawingPatriarch, memoCell, SWCShowType.TEXT.getCode()));
    }

    /**
     * 创建批注
     * @param drawingPatriarch
     * @param cell
     * @param datatype
     * @return
     */
    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // The comment box is anchored from the cell's own column and row to one column right and
        // two rows down; for the header cell at column 0, row 2 it spans columns 0 to 1 and rows 2
        // to 4.
        Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(),
                cell.getColumnIndex() + 1,
                cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * 构造批注文本
     * @param dataType
     * @return
     */
    private String assembleCommentText(String dataType) {
        String text = "";
        // Amount and number codes share the numeric hint and the date code gets the YYYY-MM-DD
        // hint; any other value, including null, falls to the text hint.
        if(SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)){
            text = ResManager.loadKDString("请填写数字格式。", "ResultCoverService_1",systemType, new Object[0]);
        }else if(SWCShowType.DATE.getCode().equals(dataType)){
            text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "ResultCoverService_2", systemType, new Object[0]);
        }else{
            text = ResManager.loadKDString("请填写文本格式。", "ResultCoverService_3", systemType, new Object[0]);
        }
        return text;
    }

    /**
     * 设置导出数据列宽
     *
     * @param sheet
     */
    public void setSheetColumnWidth(SXSSFSheet sheet, int columnSize) {
        // 说明：设置合并单元格后，未设置列宽度，单元格内容显示很挤，还不如直接设置列宽度
        for (int i = 0; i < 3; i++) {
            // Columns 0 to 2 are doubled unconditionally; the second loop doubles columns 3 up to
            // columnSize minus 1. With columnSize 8, columns 0 to 7 each double once; with
            // columnSize 2, only 0 to 2 change.
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
        for (int i = 3; i < columnSize; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * 向当前sheet中添加行信息
     * @param isErr         true-导出错误信息
     * @param index
     * @param sheet
     * @param value
     * @param name
     * @param taskDescColumnStyle
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name, CellStyle taskDescColumnStyle) {
        // Row index holds the label and the value; with isErr both cells move right by one
        // (columns 1 and 2 instead of 0 and 1).
        SXSSFRow taskNameRow = sheet.createRow(index);
        SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);

        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * 设置excel单元格样式
     * @param isTmpl    模板需要处理时间格式和文本格式
     * @param precision
     * @param scale
     * @param columnType
     * @param alignment
     * @param wb
     * @param colorIndex
     * @param needBoard
     * @return
     */
    public CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType, HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        // Every call creates a new style in the workbook, so callers build styles once and reuse
        // them instead of creating one per cell.
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        short format;
        // Outside template mode the format follows the column type: dates use yyyy-MM-dd, amounts
        // use precision, numbers use scale and all else is text. For example an amount with
        // precision 2 gets "0.00".
        if (!isTmpl) {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
                    String amountFormat = getAmountFormat(precision);
                    format = dataFormat.getFormat(amountFormat);
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
                    String amountFormat = getAmountFormat(scale);
                    format = dataFormat.getFormat(amountFormat);
                } else {
                    format = dataFormat.getFormat("text");
                }
            }
        } else {
            // In template mode precision and scale are ignored: only dates get a date format and
            // every other column is formatted as text, so typed values are not reinterpreted.
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                format = dataFormat.getFormat("text");
            }
        }
        headColumnStyle.setDataFormat(format);
        // needBoard picks thin borders on all four sides; otherwise hairline borders.
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.THIN);
            headColumnStyle.setBorderTop(BorderStyle.THIN);
            headColumnStyle.setBorderLeft(BorderStyle.THIN);
            headColumnStyle.setBorderRight(BorderStyle.THIN);
        } else {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }
        // colorIndex is the solid fill colour; the fill only shows because the pattern below is
        // SOLID_FOREGROUND.
        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // In Excel the hidden flag only takes effect on a protected sheet, where it hides formulas
        // in cells with this style.
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 获取excel数字格式
     * @param precision
     * 数据库数据实际精度
     * @return
     */
    private String getAmountFormat(int precision) {
        // Builds an Excel number pattern with precision decimal places: 0 or a negative value
        // gives "0", and 3 gives "0.000".
        StringBuilder format = new StringBuilder();
        format.append("0");
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    /**
     * 执行重算
     *
     * @param versionNo
     */
    public void doReCal(String versionNo, Map<String, List<Long>> personIdListCalblockMap, Long taskId) {
        // A new engine service and a new cover service are created on each call; nothing is kept
        // between recalculations.
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();

        List<Long> personIdList = new ArrayList<>(10);
        // All per-block person lists are flattened into one list; an id that appears in several
        // blocks appears several times.
        personIdListCalblockMap.values().stream().forEach(personIdList::addAll);
        // With no people there is nothing to recalculate, so the engine is never called.
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }

        // 计算引擎参数准备
        Map<String, Object> calParamMap = coverService.assembleCalParamMap(personIdList, taskId);
        try {
            String taxItemSchemeVid = (String) calParamMap.get("taxitemschemev");
            // The tax item scheme version id is stored as a string; it is parsed to Long, and null
            // stays null for tasks without one.
            Long taxItemSchId = taxItemSchemeVid == null ? null : Long.valueOf(taxItemSchemeVid);

            Map<String, String> calModeMap = new HashMap<>(4);
            // 各核算状态统一采用计算模式3
            calModeMap.put("uncalstate", "3");
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            // A missing salaryItemCount or calType entry throws NullPointerException here, which
            // the catch below logs and swallows.
            Integer salaryItemCount = Integer.valueOf(calParamMap.get("salaryItemCount").toString());
            String calType = calParamMap.get("calType").toString();

            // 拆分calpayrollperson中已计算和部分计算的名单
            Map<String, List<Long>> personSplitCalMap = assemblePersonSplitCalMap(personIdListCalblockMap);

            // 调用计算引擎发起重算
            calService.cal(personIdList, taskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId,
                true, (calPersonArray, calModeMap1, calDetailList, openTaxCal, calTaskId, calRecordId) -> {
                    // The callback marks each person the engine passes in as calculating, then
                    // returns the prepared split map for the engine to use as its mode grouping.
                    for (DynamicObject person : calPersonArray) {
                        person.set("calstatus", CalStateEnum.CALING.getCode());
                    }
                    return personSplitCalMap;
                }, null, null, false);
        } catch (Exception ex) {
            logger.error("CalResultCoverListPlugin doReCal error", ex);
        }
    }

    /**
     * 拆分calpayrollperson中已计算和部分计算的名单，后续计算对象分别采用不同的计算模式
     */
    private Map<String, List<Long>>  assemblePersonSplitCalMap(
            Map<String, List<Long>> personIdListCalblockMap) {
        // The result always holds both keys, even when their lists are empty.
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(3);
        List<Long> uncalPersonList = new ArrayList<>(10);

        // Despite its name, this list holds every person from all blocks, and it is the input to
        // the status query below.
        personIdListCalblockMap.values().forEach(uncalPersonList::addAll);

        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);

        // 计算名单只保留已计算和部分计算的人员
        DynamicObjectCollection calPersonData = CalResultCoverHelper.getCalPersonData(uncalPersonList, "2DXPSF5JTISP");
        // Partially calculated people are grouped for only the pre-calculation, fully calculated
        // people for full recalculation; people in any other state go into neither list.
        for (DynamicObject obj : calPersonData) {
            String calStatus = obj.getString("calstatus");
            long personId = obj.getLong("id");
            
			if (SWCStringUtils.equals(CalStateEnum.PARTIAL_CALED.getCode(), calStatus)) {
                // 这部分人，后续计算对象以不重新计算的方式填入计算列表中
                onlyPreCalIdList.add(personId);
            } else if(SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), calStatus)){
                // 这部分人，后续计算对象以重新计算的方式填入计算列表中
                calOrReCalIdList.add(personId);
            }
        }

        // Downstream code looks these lists up by the literal keys "calOrReCalIdList" and
        // "onlyPreCalIdList", so they must keep these exact names.
        calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
        logger.info("calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());
        return calModeGroupIdListMap;
    }

    /**
     * 保存操作日志数据
     *
     * @param coverLogDataList
     */
    public void saveResultCoverOpLogData(List<DynamicObject> coverLogDataList) {
        long start = System.currentTimeMillis();
        SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        // The save runs on the calling thread, not on saveLogExecutorService; the log line reports
        // how many objects came back and the time taken in milliseconds.
        Object[] saveResult = logServiceHelper.save(coverLogDataList.toArray(new DynamicObject[coverLogDataList.size()]));
        logger.info("saveImportLogData_finish,count:{},cost:{} ms", saveResult.length, (System.currentTimeMillis() - start));
    }

    /**
     * 校验补发/补扣人员
     *
     * @param declareStatusMap
     *         人员税款锁定状态
     * @param personList
     *         需重算人员固定集合
     * @param rowIndex
     *         数据行
     * @param fileNumber
     *         档案编号
     * @param name
     *         姓名
     * @param empNumber
     *         工号
     * @param taskPersonIdMap
     *         页面数据
     * @param coverDataErrList
     *         校验错误数据
     * @return
     */
    public boolean checkPerson(Map<Long, String> declareStatusMap, List<Long> personList, int rowIndex, String fileNumber, String name, String empNumber, Map<String, Map<String, String>> taskPersonIdMap, List<Map<String, String>> coverDataErrList, Boolean taxCalEnable) {

        // Checks run in a fixed order and stop at the first failure, which adds one error map with
        // isAll "0" for this row; only a row that passes every check adds its person id to
        // personList.
        if (SWCStringUtils.isEmpty(fileNumber)) {
            coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("档案编号为必填字段，请检查后重新填写。", "ResultCoverService_29", systemType, new Object[0])));
            return false;
        } else {
            // The file number must be a key of the task's person map, so unknown files and files
            // the user has no permission for are rejected alike.
            if (!taskPersonIdMap.containsKey(fileNumber)) {
                coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("该核算任务不存在此薪资档案或无该档案权限，请检查后重新填写。", "ResultCoverService_30", systemType, new Object[0])));
                return false;
            }
        }

        String personName = taskPersonIdMap.get(fileNumber).get("name");
        String personEmpNumber = taskPersonIdMap.get(fileNumber).get("empnumber");
        // Name and employee number are compared only when filled in; a blank value passes, while a
        // non-matching value rejects the row.
        if (SWCStringUtils.isNotEmpty(name) && (!SWCStringUtils.equals(personName, name))) {
            coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("档案编号和姓名不匹配，请检查后重新填写。", "ResultCoverService_31", systemType, new Object[0])));
            return false;
        }
        if (SWCStringUtils.isNotEmpty(empNumber) && (!SWCStringUtils.equals(personEmpNumber, empNumber))) {
            coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("工号与档案编号不匹配，请检查后重新填写。", "ResultCoverService_32", systemType, new Object[0])));
            return false;
        }

        String calStatus = taskPersonIdMap.get(fileNumber).get("calstatus");
        // The map stores the id as a string; a non-numeric value would throw NumberFormatException
        // here.
        long personId = Long.parseLong(taskPersonIdMap.get(fileNumber).get("id"));
        String taxLockedState = declareStatusMap.get(personId);

        // Both lists are copied into sets on every call so the membership tests below use hashing.
        Set<String> tasOnCalStatusSet = new HashSet<>(taxOnCalStatusList);
        Set<String> tasOffCalStatusSet = new HashSet<>(taxOffCalStatusList);
        // taxCalEnable is unboxed, so null throws NullPointerException. Tax on checks
        // taxOnCalStatusList and tax off checks taxOffCalStatusList; a null calStatus is in
        // neither and is rejected.
        if (taxCalEnable && !tasOnCalStatusSet.contains(calStatus)) {
            coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }
        if (!taxCalEnable && !tasOffCalStatusSet.contains(calStatus)) {
            coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }

        // A tax-lock state of "1" rejects the row even when its calculation state is allowed; a
        // person with no entry in declareStatusMap gets null and passes.
        if (SWCStringUtils.equals("1", taxLockedState)) {
            coverDataErrList.add(assembleErrMap(rowIndex, false, fileNumber, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }
        // Example: tax on, state ALL_CALED, no lock entry, so the id is added and true returned.
        // The same file number on two rows is added twice.
        personList.add(personId);
        return true;
    }

    /**
     * 拼装错误信息
     *
     * @param rowIndex
     * @param isAll
     * @param fileNumber
     * @param msg
     * @return
     */
    public Map<String, String> assembleErrMap(int rowIndex, boolean isAll, String fileNumber, String msg) {
        // Every error carries the file number, the message, an isAll flag of "1" or "0" and the
        // data row index as a string, so callers can place the message on the right row.
        Map<String, String> errMap = new HashMap<>(16);
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(rowIndex));
        return errMap;
    }

    /**
     * 从重算人员集合中剔除错误人员
     *
     * @param personMap
     *         存在错误数据的人员信息
     * @param reCalList
     *         需重算人员名单
     */
    public void removeErrorPerson(Map<String, String> personMap, List<Long> reCalList) {
        // A null or empty map does nothing. Boxing with Long.valueOf makes this
        // List.remove(Object), which removes only the first matching id; a plain long would
        // instead call remove(int) and remove by position. A map without "id" throws
        // NumberFormatException.
        if (personMap != null && personMap.size() > 0) {
            reCalList.remove(Long.valueOf(personMap.get("id")));
        }
    }

	/**
	 * 校验批量导入标题栏是否有重复的项目名称
	 * 
	 * @param titleMap
	 * @return boolean
	 */
	public abstract boolean checkItemDuplicate(Map<Integer, String> titleMap);

}
