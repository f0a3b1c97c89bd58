// Stand-in for the sibling module's IFormulaItemTreeExtPlugin: extension point that may regroup the formula editor's salary-item tree (the default does nothing).
package kd.sdk.swc.hsas.formplugin.extpoint.formula;

import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEvent;

public interface IFormulaItemTreeExtPlugin {

    default void resetSalaryItemParentNode(BeforeBuildItemTreeEvent event) {
    }
}
