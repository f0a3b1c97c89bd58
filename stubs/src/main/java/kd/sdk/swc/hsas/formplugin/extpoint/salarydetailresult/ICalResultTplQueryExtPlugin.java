// Stand-in for the sibling module's ICalResultTplQueryExtPlugin: extension point that may add filters to the result-template query (the default does nothing).
package kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult;

import kd.sdk.swc.hsas.common.events.calperson.CalResultTplQueryParamEvent;

public interface ICalResultTplQueryExtPlugin {

    default void addExtFilter(CalResultTplQueryParamEvent event) {
    }
}
