// Stand-in for the sibling module's IBizDataSynExtService: extension point called before business data is saved (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.bizdata;

import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;

public interface IBizDataSynExtService {

    default void afterBizDataList(AfterBizDataListEvent event) {
    }
}
