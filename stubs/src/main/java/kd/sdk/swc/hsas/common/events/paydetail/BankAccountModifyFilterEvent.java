// Stand-in for the sibling module's BankAccountModifyFilterEvent: the filters that choose which pay details may get a new bank account; an extension may change them.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.Map;
import kd.bos.orm.query.QFilter;

public class BankAccountModifyFilterEvent {

    private Map<String, QFilter> fieldFilterMap;
    private boolean payFailEffect = true;

    public BankAccountModifyFilterEvent(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public Map<String, QFilter> getFieldFilterMap() {
        return fieldFilterMap;
    }

    public void setFieldFilterMap(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public boolean isPayFailEffect() {
        return payFailEffect;
    }

    public void setPayFailEffect(boolean payFailEffect) {
        this.payFailEffect = payFailEffect;
    }
}
