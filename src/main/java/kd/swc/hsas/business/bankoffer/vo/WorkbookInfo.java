/*
 * Describes an export workbook: its file name, template flag, sheets and the SXSSF row window.
 * ready names and checks whatever sheet list is set when it is called, and fullName gives the file
 * name with the .xlsx suffix.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 工作薄描述信息
 */
public class WorkbookInfo {

    private static final String SUFFIX = ".xlsx";

    /**
     * SXSSF 在内存中保留的行数，与分页大小一致
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = 500;

    private boolean needTemplate;

    private String fileName;

    private List<SheetInfo> sheetInfoList;

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    public void setSheetInfoList(List<SheetInfo> sheetInfoList) {
        this.sheetInfoList = sheetInfoList;
    }

    public int getRowAccessWindowSize() {
        return ROW_ACCESS_WINDOW_SIZE;
    }

    /**
     * 组装完成后的校验：无名称的sheet按序号命名，名称重复时抛错
     */
    public void ready() {
        if (sheetInfoList == null) {
            return;
        }
        for (int i = 0; i < sheetInfoList.size(); i++) {
            SheetInfo sheetInfo = sheetInfoList.get(i);
            if (StringUtils.isEmpty(sheetInfo.getName())) {
                // Names follow the 1-based position, so an unnamed third sheet becomes "sheet3",
                // and a later sheet explicitly named "sheet3" then clashes and throws.
                sheetInfo.setName("sheet" + (i + 1));
            }
            // Each sheet is compared only with earlier ones, so each pair is checked once; the
            // comparison is case-sensitive.
            for (int j = 0; j < i; j++) {
                if (sheetInfo.getName().equals(sheetInfoList.get(j).getName())) {
                    throw new IllegalStateException("Sheet name repeat: " + sheetInfo.getName());
                }
            }
        }
    }

    public String fullName() {
        String name = fileName == null ? "" : fileName;
        // A null name gives ".xlsx"; "pay" becomes "pay.xlsx", and "pay.xlsx" stays as it is.
        return name.endsWith(SUFFIX) ? name : name + SUFFIX;
    }
}
