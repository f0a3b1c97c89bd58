/*
 * Template method: decorate hands the style and workbook to a subclass's doDecorate, then returns
 * the same style object for chaining.
 */
package kd.swc.hsas.business.bankoffer.excel;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 单元格样式生成器，在给定样式上做修饰
 */
public abstract class BaseCellStyleGenerator {

    public CellStyle decorate(CellStyle cellStyle, Workbook wb) {
        doDecorate(cellStyle, wb);
        return cellStyle;
    }

    protected abstract void doDecorate(CellStyle cellStyle, Workbook wb);
}
