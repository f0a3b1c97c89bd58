/*
 * Describes one header cell of an export sheet: position, a fixed one-by-one span, text, styles,
 * number format and size. A non-null valueProp given at construction also makes the cell a content
 * column whose values are read through that property, and getPosFlag gives the key under which
 * that column's body style is cached. needHeadSpecialStyle and needBodySpecialStyle tell whether a
 * cell needs its own style beyond the bar's defaults.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.Map;

import kd.swc.hsas.business.bankoffer.excel.DefaultCellStyleNameEnum;

/**
 * 单元格描述：表头文本、位置、样式；valueProp 不为空时同时是内容列
 */
public class HeadCellInfo {

    private int colNum;

    private int rowNum;

    private final int rowSpan = 1;

    private final int colSpan = 1;

    private String defaultDesc;

    private String headValueWrapper;

    private Map<String, Object> headStyleParam;

    private Map<String, Object> bodyStyleParam;

    private DefaultCellStyleNameEnum headStyle;

    /**
     * 内容取值属性：明细行为列表下标，错误行为DTO字段名
     */
    private final String valueProp;

    private String dataType;

    /**
     * "@" is the Excel text format, so values show as typed unless another format is set.
     */
    private String baseFormat = "@";

    private int width;

    private short height;

    public HeadCellInfo() {
        // The no-argument form makes a header-only cell, because a null valueProp makes isContent
        // false.
        this(null);
    }

    public HeadCellInfo(String valueProp) {
        this.valueProp = valueProp;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setDefaultDesc(String defaultDesc) {
        this.defaultDesc = defaultDesc;
    }

    public String getI18nDesc() {
        // Returns the text set through setDefaultDesc unchanged; nothing is translated here.
        return defaultDesc;
    }

    public String getHeadValueWrapper() {
        return headValueWrapper;
    }

    public Map<String, Object> getHeadStyleParam() {
        return headStyleParam;
    }

    public void setHeadStyleParam(Map<String, Object> headStyleParam) {
        this.headStyleParam = headStyleParam;
    }

    public Map<String, Object> getBodyStyleParam() {
        return bodyStyleParam;
    }

    public void setBodyStyleParam(Map<String, Object> bodyStyleParam) {
        this.bodyStyleParam = bodyStyleParam;
    }

    public void setHeadStyle(DefaultCellStyleNameEnum headStyle) {
        this.headStyle = headStyle;
    }

    public String getHeadStyleName() {
        return headStyle == null ? null : headStyle.name();
    }

    /**
     * 内容列没有单独的样式名，使用表头栏的默认内容样式
     */
    public String getBodyStyleName() {
        return null;
    }

    public boolean needHeadSpecialStyle() {
        // A preset style alone is enough, and an empty parameter map counts the same as none.
        return headStyle != null || (headStyleParam != null && !headStyleParam.isEmpty());
    }

    public boolean needBodySpecialStyle() {
        return bodyStyleParam != null && !bodyStyleParam.isEmpty();
    }

    public boolean isContent() {
        return valueProp != null;
    }

    public String getValueProp() {
        return valueProp;
    }

    /**
     * 内容列的唯一标识，用于缓存该列的内容样式
     */
    public String getPosFlag() {
        // Every content column gets its own key, such as "content#3" for list index 3.
        return "content#" + valueProp;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBaseFormat() {
        return baseFormat;
    }

    public void setBaseFormat(String baseFormat) {
        this.baseFormat = baseFormat;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public short getHeight() {
        return height;
    }
}
