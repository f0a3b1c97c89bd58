// Stand-in for the sibling module's CreateApproveBillSetValueEvent: what an extension gets after an approval bill was filled: the bill and its calculation tasks.
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class CreateApproveBillSetValueEvent {

    private DynamicObject approveBillDy;
    private List<Long> calTaskIdList;

    public DynamicObject getApproveBillDy() {
        return approveBillDy;
    }

    public void setApproveBillDy(DynamicObject approveBillDy) {
        this.approveBillDy = approveBillDy;
    }

    public List<Long> getCalTaskIdList() {
        return calTaskIdList;
    }

    public void setCalTaskIdList(List<Long> calTaskIdList) {
        this.calTaskIdList = calTaskIdList;
    }
}
