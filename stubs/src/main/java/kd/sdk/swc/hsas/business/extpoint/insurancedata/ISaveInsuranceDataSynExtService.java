// Stand-in for the sibling module's ISaveInsuranceDataSynExtService: extension point called before insurance data is saved (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.insurancedata;

import kd.sdk.swc.hsas.common.events.insurancedata.BeforeSaveInsuranceDataListEvent;

public interface ISaveInsuranceDataSynExtService {

    default void beforeSaveInsuranceDataList(BeforeSaveInsuranceDataListEvent event) {
    }
}
