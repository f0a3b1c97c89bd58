/*
 * Builds a single-sheet WorkbookInfo layout for a bank offer export file, reading its inputs from
 * a parameter map by string keys. generate stacks the template's title rows first, then one head
 * row of detail field columns, and starts the body below them. generateErrorWb builds a single
 * head row for an error report from the field names of an error object. Both finish by calling
 * ready() on the workbook. getColNum turns letter column names from the template into zero-based
 * indexes.
 */
package kd.swc.hsas.business.bankoffer.excel;

import com.google.common.collect.HashBasedTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.vo.HeadCellBar;
import kd.swc.hsas.business.bankoffer.vo.HeadCellInfo;
import kd.swc.hsas.business.bankoffer.vo.SheetInfo;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行报盘导出Excel工作簿组装类
 */
public class WorkbookBankOfferDeclareExport {
    
     /**
     * 组装Excel工作簿
     * bankOfferTpl 导出各文件票信息的模板
     * filedNameMap 选项的字段下拉key Name
     * filedDataTypeTable 字段尺寸中的数据类型字段数据 table
     * fileName 导出文件名称
     * @param param
     * @return
     */
    public static WorkbookInfo generate(Map<String, Object> param) {
        // The keys read are "bankOfferTpl", "fieldNameMap" and "filename"; the data type table is
        // read later under "filedDataTypeTable".
        DynamicObject bankOfferTpl = (DynamicObject)param.get("bankOfferTpl");
        @SuppressWarnings("unchecked")
        Map<String,String> filedNameMap = (Map<String,String>)param.get("fieldNameMap");
        String fileName = (String)param.get("filename");
        // 工作簿信息
        WorkbookInfo workbookInfo = new WorkbookInfo();
        workbookInfo.setNeedTemplate(false);
        workbookInfo.setFileName(fileName);
        // sheet信息
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setName("sheet1");
        sheetInfo.setNeedFillHead(true);
        // ExcelTitle信息
        HeadCellBar headCellBar = new HeadCellBar();
        // 根据模板，组装头部信息
        DynamicObjectCollection excelEntry = bankOfferTpl.getDynamicObjectCollection("exceltitleent");
        // i is the current title row. Every title entry uses one row, and an entry flagged isempty
        // adds no cells, so it leaves a blank row. After the loop, i is the row index of the
        // detail head.
        int i = 0;
        for(DynamicObject excelDy : excelEntry) {
            boolean isEmpty = excelDy.getBoolean("isempty");
            if(isEmpty) {
                i = i + 1;
                continue;
            }
            DynamicObjectCollection headContentEntry = excelDy.getDynamicObjectCollection("headcontententity");
            for(DynamicObject headContentDy : headContentEntry) {
                String col = headContentDy.getString("collocation");
                HeadCellInfo cellInfo = new HeadCellInfo();
                cellInfo.setColNum(getColNum(col));
                cellInfo.setRowNum(i);
                String headType = headContentDy.getString("headtype");
                // Head type "2" shows subheadcontent as fixed text. Otherwise the cell shows the
                // value of selectfield from the field name map: alone when fieldShowType is "2",
                // or else after the label and a full-width colon. For example, label "单位" with
                // value "X" gives "单位：X", and a missing value gives "单位：".
                if("2".equals(headType)) {
                    String subHeadContent =  headContentDy.getString("subheadcontent");
                    cellInfo.setDefaultDesc(subHeadContent);
                }else {
                    String fieldShowType = headContentDy.getString("fieldshowtype");
                    String selectField = headContentDy.getString("selectfield");
                    String subHeadContent =  headContentDy.getString("subheadcontent");
                    if("2".equals(fieldShowType))
                        cellInfo.setDefaultDesc(filedNameMap.get(selectField));
                    else {
                        String value = filedNameMap.get(selectField);
                        if(SWCStringUtils.isEmpty(value)) {
                            cellInfo.setDefaultDesc(subHeadContent + "：");
                        }else {
                            cellInfo.setDefaultDesc(subHeadContent + "：" + value);
                        }
                    }

                }
                String alignment = headContentDy.getString("alignment");
                // The alignment code is handed to the cell style under the key "alignment".
                Map<String,Object> alignmentMap = new HashMap<>(16);
                alignmentMap.put("alignment", alignment);
                cellInfo.setHeadStyleParam(alignmentMap);
                headCellBar.addHeadCellInfos(cellInfo);
            }
            i = i + 1;
        }
        // 根据模板，组装文件字段信息
        // 取出表的数据类型信息
        @SuppressWarnings("unchecked")
        HashBasedTable<String, String, String> filedDataTypeTable = (HashBasedTable<String, String, String>)param.get("filedDataTypeTable");
        DynamicObjectCollection detailEntry = bankOfferTpl.getDynamicObjectCollection("detailent");
        int j = 0;
        // The j-th detail entry becomes column j of the head row at index i, directly under the
        // title rows. Its cell is built from j as a string.
        for(DynamicObject detailDy : detailEntry) {
            String fieldName = detailDy.getString("fieldname");
            String dataType = filedDataTypeTable.get(detailDy.getString("fieldquerytable"),detailDy.getString("fieldselect"));
            HeadCellInfo cellInfo = new HeadCellInfo(String.valueOf(j));
            headCellBar.addHeadCellInfos(cellInfo);
            cellInfo.setColNum(j);
            cellInfo.setRowNum(i);
            cellInfo.setDefaultDesc(fieldName);
            // 判断是数值类型是是否有千分位、是否定长
            if(SWCStringUtils.isNotEmpty(dataType)) {
                cellInfo.setDataType(dataType);
                // Decimal columns get "#,##0" when thousands separators are wanted, or "0"
                // otherwise. A non-empty fixway appends "_ ", for example "#,##0_ ", which in
                // Excel number formats reserves one space's width after the number.
                if(DataTypeEnum.BIG_DECIMAL.name().equals(dataType) ) {
                    if(detailDy.getBoolean("isshowthousandth")) {
                        cellInfo.setBaseFormat("#,##0");
                    }else {
                        cellInfo.setBaseFormat("0");
                    }
                    if(SWCStringUtils.isNotEmpty(detailDy.getString("fixway"))) {
                        cellInfo.setBaseFormat(cellInfo.getBaseFormat()+"_ ");
                    }
                }
            }
            j = j + 1;
        }
        // The body starts on the row after the detail head. For example, three title entries leave
        // i at 3, so the field names sit in row 3 and the data starts at row 4.
        sheetInfo.setBodyRow(i + 1);
        sheetInfo.setHeadCellBar(headCellBar);
        workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
        workbookInfo.ready();
        return workbookInfo;
    }
    
    /**
     * Reads "filename", "fieldNameMap" and "errorDTO". Each remaining field of the error object
     * becomes a head column, and its description comes from the field name map.
     */
    public static WorkbookInfo generateErrorWb(Map<String, Object> param) {
        String fileName = (String)param.get("filename");
        @SuppressWarnings("unchecked")
        Map<String,String> filedNameMap = (Map<String,String>)param.get("fieldNameMap");
        Object errorDTO = param.get("errorDTO");
     // 工作簿信息
        WorkbookInfo workbookInfo = new WorkbookInfo();
        workbookInfo.setNeedTemplate(false);
        workbookInfo.setFileName(fileName);
        // sheet信息
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setName("sheet1");
        sheetInfo.setNeedFillHead(true);
        // ExcelTitle信息
        HeadCellBar headCellBar = new HeadCellBar();
        // 组装头部信息
        String[] filedNameArr = BankOfferHelper.getFiledName(errorDTO);
        // Row i holds the head and the body starts below it; columns follow the field order.
        int i = 0;
        int col = 0;
        for(String filedName : filedNameArr) {
           // Skipped names take no column, because col only advances for kept fields. This keeps
           // the columns contiguous from 0.
           if("id".equals(filedName)|| "serialVersionUID".equals(filedName)) {
              continue;
           }
           HeadCellInfo cellInfo = new HeadCellInfo(filedName);
           cellInfo.setHeadStyle(DefaultCellStyleNameEnum.HEAD);
           headCellBar.addHeadCellInfos(cellInfo);
           cellInfo.setColNum(col++);
           cellInfo.setRowNum(0);
           cellInfo.setDefaultDesc(filedNameMap.get(filedName));
           // The error message column gets a body font colour and a wide column so long messages
           // stay readable.
           if("errorMsg".equals(filedName)) {
               // 错误信息，颜色为红
               Map<String,Object> cond = new HashMap<>(16);
               cond.put("font.color", (short) 10);
               cellInfo.setBodyStyleParam(cond);
               // 设置宽度为10000
               cellInfo.setWidth(10000);
           }
        }
        sheetInfo.setBodyRow(i + 1);
        sheetInfo.setHeadCellBar(headCellBar);
        workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
        workbookInfo.ready();
        return workbookInfo;
    }
    
    /**
     * Reads the letters as a base-26 number where A is 1, then subtracts 1. For example, "A" gives
     * 0, "Z" gives 25, and "ab" is upper-cased to "AB": 1×26+2−1 = 27. Expects a non-null string
     * of letters.
     */
    private static int getColNum(String col) {
        col = col.toUpperCase();
        char[] arr = col.toCharArray();
        int colNum = 0;
        for(int i = 0; i < arr.length; i++) {
            // 字母转数位
            int temp = arr[i] - 65;
            colNum = colNum * 26 + temp + 1;
        }
        // 表头从0开始
        return colNum - 1;
    }
    

}
