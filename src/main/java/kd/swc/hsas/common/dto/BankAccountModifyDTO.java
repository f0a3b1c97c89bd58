package kd.swc.hsas.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The new pay detail that replaces one changed by an account-modify bill: its pre-generated id and
 * the bank card it pays to.
 */
public class BankAccountModifyDTO {

    private long id;
    private DynamicObject perBankCard;

    /**
     * No setters, but the card object is held by reference and can still change.
     */
    public BankAccountModifyDTO(long id, DynamicObject perBankCard) {
        this.id = id;
        this.perBankCard = perBankCard;
    }

    public long getId() {
        return id;
    }

    public DynamicObject getPerBankCard() {
        return perBankCard;
    }
}
