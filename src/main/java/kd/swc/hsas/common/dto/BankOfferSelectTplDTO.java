/*
 * Holds one chosen template with all values set in the constructor. There are no setters, so the
 * values are only read afterwards. Null inputs for the category id and the two flags become 0L and
 * false, so getters for these never return null. The names, description and template ids keep
 * nulls as given.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.UUID;

/**
 * A bank-offer template chosen for an export, with the bank category it serves. Each instance
 * gets its own id, so the same template chosen twice stays two entries.
 */
public class BankOfferSelectTplDTO implements Serializable {

    private static final long serialVersionUID = -4513129465385069263L;

    private final String id;
    private Long bankCgSettingId;
    private String bankCgSettingName;
    private String bankOfferDesc;
    private Long bankOfferTplId;
    private Long bankOfferTplVId;
    private String bankOfferTplName;
    private String bankOfferTplNumber;
    private Boolean noAcctExport;
    private Boolean mul;

    public BankOfferSelectTplDTO(Long bankCgSettingId, String bankCgSettingName, String bankOfferDesc,
                                 Long bankOfferTplId, Long bankOfferTplVId, String bankOfferTplName,
                                 String bankOfferTplNumber, Boolean noAcctExport, Boolean mul) {
        // A random UUID per instance, so two choices of the same template stay distinct. A
        // serialized copy keeps the id it was given rather than drawing a new one.
        this.id = UUID.randomUUID().toString();
        // A null category id is stored as 0L, so callers compare it against 0 rather than null.
        this.bankCgSettingId = bankCgSettingId == null ? 0L : bankCgSettingId;
        this.bankCgSettingName = bankCgSettingName;
        this.bankOfferDesc = bankOfferDesc;
        this.bankOfferTplId = bankOfferTplId;
        this.bankOfferTplVId = bankOfferTplVId;
        this.bankOfferTplName = bankOfferTplName;
        this.bankOfferTplNumber = bankOfferTplNumber;
        // Both flags default to FALSE when null, so unboxing them in a condition cannot throw.
        this.noAcctExport = noAcctExport == null ? Boolean.FALSE : noAcctExport;
        this.mul = mul == null ? Boolean.FALSE : mul;
    }

    public String getId() {
        return id;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public Long getBankOfferTplVId() {
        return bankOfferTplVId;
    }

    public String getBankOfferTplName() {
        return bankOfferTplName;
    }

    public Boolean getNoAcctExport() {
        return noAcctExport;
    }

    public Boolean getMul() {
        return mul;
    }
}
