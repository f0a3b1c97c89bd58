// Stand-in for the sibling module's CalPersonRefreshProgressInfo: the progress of a calculation-person refresh and the salary files it added, updated and removed.
package kd.swc.hsbp.business.refreshperson.entity;

import java.util.Set;

public class CalPersonRefreshProgressInfo {

    private int progress;
    private Set<Long> addIds;
    private Set<Long> updateIds;
    private Set<Long> delIds;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Set<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(Set<Long> addIds) {
        this.addIds = addIds;
    }

    public Set<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(Set<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public Set<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(Set<Long> delIds) {
        this.delIds = delIds;
    }
}
