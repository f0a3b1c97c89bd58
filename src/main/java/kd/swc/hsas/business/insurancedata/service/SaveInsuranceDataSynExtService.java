/*
 * Default implementation of the before-save insurance data extension point; it does nothing, so
 * the event and its list stay unchanged.
 */
package kd.swc.hsas.business.insurancedata.service;

import kd.sdk.swc.hsas.business.extpoint.insurancedata.ISaveInsuranceDataSynExtService;
import kd.sdk.swc.hsas.common.events.insurancedata.BeforeSaveInsuranceDataListEvent;

public class SaveInsuranceDataSynExtService implements ISaveInsuranceDataSynExtService {
    @Override
    public void beforeSaveInsuranceDataList(BeforeSaveInsuranceDataListEvent event) {
    }
}
