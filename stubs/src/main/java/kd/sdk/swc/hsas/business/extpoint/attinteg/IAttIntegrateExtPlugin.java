// Stand-in for the sibling module's IAttIntegrateExtPlugin: extension point called after business data was created from attendance (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.attinteg;

import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;

public interface IAttIntegrateExtPlugin {

    default void afterCreateBizData(AfterCreateBizDataEvent evt) {
    }
}
