// Stand-in for the sibling module's ICalResultCoverSalaryItemExtPlugin: extension point that may add salary items to a result-cover template (the default does nothing).
package kd.sdk.swc.hsas.formplugin.extpoint.resultcover;

import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;

public interface ICalResultCoverSalaryItemExtPlugin {

    default void fillExtSalaryItem(CalResultCoverSalaryItemEvent event) {
    }
}
