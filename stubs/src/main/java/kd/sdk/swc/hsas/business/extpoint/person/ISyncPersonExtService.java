// Stand-in for the sibling module's ISyncPersonExtService: extension points of the person sync (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.person;

import kd.sdk.swc.hsas.common.events.person.AfterSyncPersonCopyEvent;
import kd.sdk.swc.hsas.common.events.person.InitSyncPersonEvent;

public interface ISyncPersonExtService {

    default void initSyncPerson(InitSyncPersonEvent event) {
    }

    default void afterSyncPersonCopy(AfterSyncPersonCopyEvent event) {
    }
}
