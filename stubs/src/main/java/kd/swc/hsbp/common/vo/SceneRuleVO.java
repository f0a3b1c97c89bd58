// Stand-in for the sibling module's SceneRuleVO: one rule of a payroll-scene group: its condition, calculation style and business items.
package kd.swc.hsbp.common.vo;

import java.util.List;

public class SceneRuleVO {

    private String attachcondition;
    private Long calcstyle;
    private List<Long> bizItems;

    public String getAttachcondition() {
        return attachcondition;
    }

    public void setAttachcondition(String attachcondition) {
        this.attachcondition = attachcondition;
    }

    public Long getCalcstyle() {
        return calcstyle;
    }

    public void setCalcstyle(Long calcstyle) {
        this.calcstyle = calcstyle;
    }

    public List<Long> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<Long> bizItems) {
        this.bizItems = bizItems;
    }
}
