// Stand-in for the sibling module's BankOfferExportEvent: the pay details and custom field keys whose values an export service is asked for.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;

public class BankOfferExportEvent {

    private List<Long> payDetailIds;
    private List<String> keyList;

    public BankOfferExportEvent(List<Long> payDetailIds, List<String> keyList) {
        this.payDetailIds = payDetailIds;
        this.keyList = keyList;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public List<String> getKeyList() {
        return keyList;
    }
}
