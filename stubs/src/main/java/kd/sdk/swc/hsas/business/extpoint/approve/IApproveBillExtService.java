// Stand-in for the sibling module's IApproveBillExtService: extension point called after an approval bill was filled (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSetValueEvent;

public interface IApproveBillExtService {

    default void afterSetApproveBillData(CreateApproveBillSetValueEvent event) {
    }
}
