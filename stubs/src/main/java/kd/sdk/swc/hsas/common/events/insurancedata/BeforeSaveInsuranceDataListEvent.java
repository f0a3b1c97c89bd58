// Stand-in for the sibling module's BeforeSaveInsuranceDataListEvent: the insurance data rows about to be saved and the calculation results they came from.
package kd.sdk.swc.hsas.common.events.insurancedata;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSaveInsuranceDataListEvent {

    private List<DynamicObject> saveInsuranceDataList;
    private List<Map<String, Object>> calResultList;

    public BeforeSaveInsuranceDataListEvent(List<DynamicObject> saveInsuranceDataList, List<Map<String, Object>> calResultList) {
        this.saveInsuranceDataList = saveInsuranceDataList;
        this.calResultList = calResultList;
    }

    public List<DynamicObject> getSaveInsuranceDataList() {
        return saveInsuranceDataList;
    }

    public void setSaveInsuranceDataList(List<DynamicObject> saveInsuranceDataList) {
        this.saveInsuranceDataList = saveInsuranceDataList;
    }

    public List<Map<String, Object>> getCalResultList() {
        return calResultList;
    }

    public void setCalResultList(List<Map<String, Object>> calResultList) {
        this.calResultList = calResultList;
    }
}
