// Stand-in for the sibling module's BankOfferExportSplitEvent: the pay details of a bank offer export, which an extension may split over offer templates.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;
import java.util.Map;

public class BankOfferExportSplitEvent {

    private List<Long> payDetailIds;
    private Boolean successSplit;
    private List<BankOfferExportSplitResult> exportSplitResultList;
    private Map<Long, String> payDetailErrorMap;

    public BankOfferExportSplitEvent(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public Boolean getSuccessSplit() {
        return successSplit;
    }

    public void setSuccessSplit(Boolean successSplit) {
        this.successSplit = successSplit;
    }

    public List<BankOfferExportSplitResult> getExportSplitResultList() {
        return exportSplitResultList;
    }

    public void setExportSplitResultList(List<BankOfferExportSplitResult> exportSplitResultList) {
        this.exportSplitResultList = exportSplitResultList;
    }

    public Map<Long, String> getPayDetailErrorMap() {
        return payDetailErrorMap;
    }

    public void setPayDetailErrorMap(Map<Long, String> payDetailErrorMap) {
        this.payDetailErrorMap = payDetailErrorMap;
    }
}
