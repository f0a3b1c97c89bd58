// Stand-in for the sibling module's RptDisplayColumnEntity: a salary-report column that may carry a second header line and child columns.
package kd.swc.hsbp.common.entity;

import java.util.List;

public class RptDisplayColumnEntity extends RptDisplayFieldEntity {

    private String secondaryHeader;
    private List<RptDisplayColumnEntity> children;

    public String getSecondaryHeader() {
        return secondaryHeader;
    }

    public void setSecondaryHeader(String secondaryHeader) {
        this.secondaryHeader = secondaryHeader;
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }
}
