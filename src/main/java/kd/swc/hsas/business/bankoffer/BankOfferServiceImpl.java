/*
 * Default bank offer extension whose split hook leaves the event untouched, so no custom splitting
 * happens.
 */
package kd.swc.hsas.business.bankoffer;

import kd.sdk.swc.hsas.business.extpoint.paydetail.IBankOfferExtService;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEvent;

public class BankOfferServiceImpl implements IBankOfferExtService {
    @Override
    public void beforeBankOfferSplit(BankOfferExportSplitEvent event) {
    }
}
