/*
 * Collects a sheet's header cells in insertion order and gives the style names used for header and
 * body cells. Writing the head and horizontal layout are both fixed to true.
 * getContentHeadCellInfoList keeps only the cells that carry a value property, so a cell can be a
 * plain header label or also a data column.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.business.bankoffer.excel.DefaultCellStyleNameEnum;

/**
 * 表头单元格集合，含表头与内容列
 */
public class HeadCellBar {

    private final List<HeadCellInfo> headCellInfoList = new ArrayList<>(16);

    private final String headCellStyleName = DefaultCellStyleNameEnum.HEAD.name();

    private final String bodyCellStyleName = DefaultCellStyleNameEnum.BODY.name();

    /**
     * 是否写出表头
     */
    private final boolean headShouldWritten = true;

    /**
     * 横向布局，false 时行列互换
     */
    private final boolean horizontal = true;

    public void addHeadCellInfos(HeadCellInfo headCellInfo) {
        headCellInfoList.add(headCellInfo);
    }

    public int size() {
        return headCellInfoList.size();
    }

    public List<HeadCellInfo> getHeadCellInfoList() {
        return headCellInfoList;
    }

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        // Builds a new list on each call, so changes to it don't reach the bar; the order is the
        // order of addHeadCellInfos.
        List<HeadCellInfo> contentList = new ArrayList<>(headCellInfoList.size());
        for (HeadCellInfo headCellInfo : headCellInfoList) {
            if (headCellInfo.isContent()) {
                contentList.add(headCellInfo);
            }
        }
        return contentList;
    }

    public String getHeadCellStyleName() {
        return headCellStyleName;
    }

    public String getBodyCellStyleName() {
        return bodyCellStyleName;
    }

    public boolean isHeadShouldWritten() {
        return headShouldWritten;
    }

    public boolean isHorizontal() {
        return horizontal;
    }
}
