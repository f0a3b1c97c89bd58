/*
 * Builds cell styles for the result cover import template and for data export on a streaming POI
 * workbook. getColumnStyle picks a data format from the column type, then applies borders, solid
 * fill, alignment and the hidden flag. getNumberFormat supplies the fixed decimal pattern for
 * amount and number columns.
 */
package kd.swc.hsas.business.cal.service;

import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 计算结果覆盖导入模板的公共样式
 */
public class CalResultCoverImportService {

    private CalResultCoverImportService() {
    }

    /**
     * 列样式：模板只区分日期与文本；导出数据时金额按精度、数值按小数位设置格式
     */
    public static CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType,
            HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        CellStyle style = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        String format = "text";
        // Date columns use yyyy-MM-dd in both modes; amount and number patterns apply only when
        // isTmpl is false, so template cells of those types stay text.
        if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
            format = "yyyy-MM-dd";
        } else if (!isTmpl && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
            format = getNumberFormat(precision);
        } else if (!isTmpl && SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
            format = getNumberFormat(scale);
        }
        style.setDataFormat(dataFormat.getFormat(format));
        BorderStyle border = needBoard ? BorderStyle.THIN : BorderStyle.HAIR;
        style.setBorderBottom(border);
        style.setBorderTop(border);
        style.setBorderLeft(border);
        style.setBorderRight(border);
        style.setFillForegroundColor(colorIndex);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(alignment);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // In Excel the hidden flag only hides formulas while the sheet is protected.
        style.setHidden(true);
        return style;
    }

    /**
     * Zero or negative decimals give "0"; e.g. 2 gives "0.00" and 3 gives "0.000".
     */
    private static String getNumberFormat(int decimals) {
        StringBuilder format = new StringBuilder("0");
        if (decimals > 0) {
            format.append('.');
            for (int i = 0; i < decimals; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }
}
