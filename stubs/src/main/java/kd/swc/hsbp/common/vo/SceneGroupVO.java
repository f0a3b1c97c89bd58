// Stand-in for the sibling module's SceneGroupVO: one rule group of a payroll scene, kept as JSON in the scene's group content.
package kd.swc.hsbp.common.vo;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class SceneGroupVO {

    private int index;
    private LocaleString name;
    private Long calListRuleId;
    private List<SceneRuleVO> rules;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Long getCalListRuleId() {
        return calListRuleId;
    }

    public void setCalListRuleId(Long calListRuleId) {
        this.calListRuleId = calListRuleId;
    }

    public List<SceneRuleVO> getRules() {
        return rules;
    }

    public void setRules(List<SceneRuleVO> rules) {
        this.rules = rules;
    }
}
