// Stand-in for the host platform's OrgTreeParam: the org range and options of an org tree query.
package kd.bos.org.model;

import java.io.Serializable;
import java.util.List;

public class OrgTreeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> orgRangeList;
    private String orgViewNumber;
    private OrgTreeBuildType treeBuildType;
    private boolean includeDisable;
    private boolean includeFreeze;

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }
}
