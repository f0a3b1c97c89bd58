// Stand-in for the sibling module's IBankOfferExtService: extension point that may split a bank offer export over templates (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEvent;

public interface IBankOfferExtService {

    default void beforeBankOfferSplit(BankOfferExportSplitEvent event) {
    }
}
