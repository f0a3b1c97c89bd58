// Stand-in for the sibling module's BankOfferExportSplitResult: one part of a split bank offer export: its pay details and offer template.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;

public class BankOfferExportSplitResult {

    private Long bankCgSettingId;
    private Long bankOfferTplId;
    private String bankOfferDesc;
    private List<Long> splitPayDetailIdList;

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public void setBankCgSettingId(Long bankCgSettingId) {
        this.bankCgSettingId = bankCgSettingId;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public void setBankOfferTplId(Long bankOfferTplId) {
        this.bankOfferTplId = bankOfferTplId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }

    public void setBankOfferDesc(String bankOfferDesc) {
        this.bankOfferDesc = bankOfferDesc;
    }

    public List<Long> getSplitPayDetailIdList() {
        return splitPayDetailIdList;
    }

    public void setSplitPayDetailIdList(List<Long> splitPayDetailIdList) {
        this.splitPayDetailIdList = splitPayDetailIdList;
    }
}
