/*
 * Implements the bank account modify filter extension point with an empty hook, so the event is
 * left exactly as it arrives.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import kd.sdk.swc.hsas.business.extpoint.paydetail.IBankAccountService;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;

public class BankAccountServiceImpl implements IBankAccountService {

    @Override
    public void beforeBankAccountModifyFilter(BankAccountModifyFilterEvent event) {
        // 不需要实现任何内容
    }
}
