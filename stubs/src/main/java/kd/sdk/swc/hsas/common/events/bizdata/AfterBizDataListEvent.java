// Stand-in for the sibling module's AfterBizDataListEvent: the business data (or record) objects about to be saved, which an extension may change or replace.
package kd.sdk.swc.hsas.common.events.bizdata;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class AfterBizDataListEvent {

    private List<DynamicObject> bizDataList;
    private List<DynamicObject> bizDataRecordList;

    public AfterBizDataListEvent(List<DynamicObject> bizDataList, List<DynamicObject> bizDataRecordList) {
        this.bizDataList = bizDataList;
        this.bizDataRecordList = bizDataRecordList;
    }

    public List<DynamicObject> getBizDataList() {
        return bizDataList;
    }

    public void setBizDataList(List<DynamicObject> bizDataList) {
        this.bizDataList = bizDataList;
    }

    public List<DynamicObject> getBizDataRecordList() {
        return bizDataRecordList;
    }

    public void setBizDataRecordList(List<DynamicObject> bizDataRecordList) {
        this.bizDataRecordList = bizDataRecordList;
    }
}
