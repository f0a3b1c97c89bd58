/*
 * Builds POI cell styles for the bank offer Excel export. generateCellStyle creates a new style on
 * the workbook and applies the preset borders and alignment of the first non-empty style name.
 * CustomParamCellStyleGenerator then applies the caller's parameters on top, so parameters win
 * over presets. cloneFont copies a font into a new workbook font and overrides selected
 * attributes, which lets one style change its font without touching the font other styles share.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 单元格样式工厂
 */
public class CellStyleFactory {

    private CellStyleFactory() {
    }

    /**
     * 生成单元格样式：取第一个非空的预置样式名作基础样式，再按参数修饰
     */
    public static CellStyle generateCellStyle(Workbook wb, Map<String, Object> params, String... styleNames) {
        CellStyle cellStyle = wb.createCellStyle();
        DefaultCellStyleNameEnum styleName = null;
        if (styleNames != null) {
            for (String name : styleNames) {
                if (StringUtils.isNotEmpty(name)) {
                    // valueOf takes the name exactly as given, so only "HEAD" or "BODY" match and
                    // any other non-empty name throws IllegalArgumentException; names after the
                    // first non-empty one are never looked at.
                    styleName = DefaultCellStyleNameEnum.valueOf(name);
                    break;
                }
            }
        }
        // With no usable name, for example styleNames null or {"", null}, the style keeps the
        // workbook defaults and only the parameters apply.
        if (styleName != null) {
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            if (styleName == DefaultCellStyleNameEnum.HEAD) {
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                Map<String, Object> fontParams = new HashMap<>(1);
                fontParams.put("bold", Boolean.TRUE);
                // The bold font is a new copy of the style's current font, so the workbook font at
                // that index stays unchanged for other styles.
                cellStyle.setFont(cloneFont(wb.getFontAt(cellStyle.getFontIndexAsInt()), wb, fontParams));
            }
        }
        if (params != null && !params.isEmpty()) {
            // 修饰器会移走 font. 开头的参数，使用副本避免改动调用方的参数
            new CustomParamCellStyleGenerator().ofParams(new HashMap<>(params)).decorate(cellStyle, wb);
        }
        return cellStyle;
    }

    /**
     * 复制字体并按参数修改：color、bold、italic、name、size
     */
    public static Font cloneFont(Font font, Workbook wb, Map<String, Object> fontParams) {
        Font newFont = wb.createFont();
        newFont.setFontName(font.getFontName());
        newFont.setFontHeightInPoints(font.getFontHeightInPoints());
        newFont.setBold(font.getBold());
        newFont.setItalic(font.getItalic());
        newFont.setColor(font.getColor());
        newFont.setUnderline(font.getUnderline());
        // With null parameters the result is an exact duplicate of the source font.
        if (fontParams == null) {
            return newFont;
        }
        Object color = fontParams.get("color");
        // Color is applied only when given as a Number, for example 10 becomes short 10; a color
        // given as a string is ignored.
        if (color instanceof Number) {
            newFont.setColor(((Number) color).shortValue());
        }
        if (fontParams.containsKey("bold")) {
            newFont.setBold(MapUtils.getBooleanValue(fontParams, "bold"));
        }
        if (fontParams.containsKey("italic")) {
            newFont.setItalic(MapUtils.getBooleanValue(fontParams, "italic"));
        }
        String name = MapUtils.getString(fontParams, "name");
        if (StringUtils.isNotEmpty(name)) {
            newFont.setFontName(name);
        }
        Number size = MapUtils.getNumber(fontParams, "size");
        if (size != null) {
            newFont.setFontHeightInPoints(size.shortValue());
        }
        return newFont;
    }
}
