/*
 * Holds one page of rows for a data key; startRow places its first row, and hasData is false for a
 * null or empty list, so callers can skip writing it.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.List;

/**
 * 一批待写入的数据，startRow 为该批数据在全部数据中的起始行
 */
public class DataBatch {

    private final List<?> dataList;

    private final int startRow;

    private final String dataKey;

    public DataBatch(List<?> dataList, int startRow, String dataKey) {
        this.dataList = dataList;
        this.startRow = startRow;
        this.dataKey = dataKey;
    }

    public List<?> getDataList() {
        return dataList;
    }

    public int getStartRow() {
        return startRow;
    }

    public String getDataKey() {
        return dataKey;
    }

    public boolean hasData() {
        return dataList != null && !dataList.isEmpty();
    }
}
