/*
 * Describes one sheet of an export workbook: its name, whether to fill a head, the head and body
 * start rows, the header bar, and the data key that ties it to a provider's batches. The name may
 * be left empty for WorkbookInfo.ready to fill in.
 */
package kd.swc.hsas.business.bankoffer.vo;

/**
 * sheet 描述信息
 */
public class SheetInfo {

    /**
     * 与 PageBatchDataProvider.addData(List) 使用的默认数据key一致
     */
    public static final String DEFAULT_DATA_KEY = "defaultData";

    private String name;

    private boolean needFillHead;

    private int headRow;

    private int bodyRow;

    private HeadCellBar headCellBar;

    /**
     * There is no setter, so every sheet reads DEFAULT_DATA_KEY.
     */
    private String dataKey = DEFAULT_DATA_KEY;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNeedFillHead() {
        return needFillHead;
    }

    public void setNeedFillHead(boolean needFillHead) {
        this.needFillHead = needFillHead;
    }

    public int getHeadRow() {
        return headRow;
    }

    public int getBodyRow() {
        return bodyRow;
    }

    public void setBodyRow(int bodyRow) {
        this.bodyRow = bodyRow;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public void setHeadCellBar(HeadCellBar headCellBar) {
        this.headCellBar = headCellBar;
    }

    public String getDataKey() {
        return dataKey;
    }
}
