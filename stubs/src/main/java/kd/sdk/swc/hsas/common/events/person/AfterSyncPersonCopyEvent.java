// Stand-in for the sibling module's AfterSyncPersonCopyEvent: the copied person rows of one target entity, which an extension may change in place.
package kd.sdk.swc.hsas.common.events.person;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class AfterSyncPersonCopyEvent {

    private String destEntity;
    private List<DynamicObject> destDyList;

    public String getDestEntity() {
        return destEntity;
    }

    public void setDestEntity(String destEntity) {
        this.destEntity = destEntity;
    }

    public List<DynamicObject> getDestDyList() {
        return destDyList;
    }

    public void setDestDyList(List<DynamicObject> destDyList) {
        this.destDyList = destDyList;
    }
}
