/*
 * Implements the formula item tree extension point with an empty parent-node reset hook, so the
 * salary item tree is left as built.
 */
package kd.swc.hsas.business.formula;

import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaItemTreeExtPlugin;

public class FormulaItemTreeExtPlugin implements IFormulaItemTreeExtPlugin {
    /**
     * 实现此方法重置薪酬项目父节点
     * @param event 薪酬项目树事件
     */
    @Override
    public void resetSalaryItemParentNode(BeforeBuildItemTreeEvent event){
    }

}
