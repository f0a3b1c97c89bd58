// Stand-in for the sibling module's IBankAccountService: extension point that may change which pay details get a new bank account (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;

public interface IBankAccountService {

    default void beforeBankAccountModifyFilter(BankAccountModifyFilterEvent event) {
    }
}
