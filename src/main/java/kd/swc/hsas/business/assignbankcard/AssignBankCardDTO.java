/*
 * Carries one pay-detail row through bank card assignment. The helper's batch passes fill in the
 * salary file, pay setting, entry id, sequence, available cards and person range.
 * setBankCardForBatchDetail later reads back the chosen card and bank id and writes them onto the
 * detail. Fields are plain mutable references with no copying or validation, so a pass that fails
 * or finds no match leaves its field null.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * 工资条明细分配银行卡DTO
 */
public class AssignBankCardDTO {

    /**
     * 核算单明细
     */
    private DynamicObject payDetail;

    /**
     * 人员可用银行卡列表
     */
    private List<DynamicObject> perBankCardList;

    /**
     * 选中的人员银行卡Id
     */
    private Long chosenPerBankCard;

    /**
     * 选中的人员银行Id
     */
    private Long chosenBankId;

    /**
     * 核算单明细对应人员的有效薪资档案
     */
    private DynamicObject salaryFile;

    /**
     * 薪酬核算方案
     */
    private DynamicObject paySetting;

    /**
     * 分配规则
     */
    private DynamicObject payRule;

    /**
     * 分配人员适用范围
     */
    private PersonRangeDTO personRange;

    /**
     * 币别
     */
    private DynamicObject calCurrency;

    /**
     * 规则中对应的薪酬项目
     */
    private Set<Long> salaryItem;

    /**
     * 核算单明细的核算人员在薪酬核算方案中对应的分录id
     */
    private Long paySettingEntryId;

    /**
     * 核算单明细的核算人员在薪酬核算方案中的顺序号
     */
    private Integer seq;

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    /**
     * Null rather than an empty list when the person has no undeleted card, because the helper
     * stores the map lookup result as is.
     */
    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public void setPerBankCardList(List<DynamicObject> perBankCardList) {
        this.perBankCardList = perBankCardList;
    }

    /**
     * setBankCardForBatchDetail writes this value into the detail's perbankcard field and the
     * chosen bank id into its bank field.
     */
    public Long getChosenPerBankCard() {
        return chosenPerBankCard;
    }

    public void setChosenPerBankCard(Long chosenPerBankCard) {
        this.chosenPerBankCard = chosenPerBankCard;
    }

    public Long getChosenBankId() {
        return chosenBankId;
    }

    public void setChosenBankId(Long chosenBankId) {
        this.chosenBankId = chosenBankId;
    }

    /**
     * Looked up by the id of the detail's salaryfilehis reference; null when that id is not among
     * the loaded hsas_salaryfile rows.
     */
    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(DynamicObject salaryFile) {
        this.salaryFile = salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public void setPayRule(DynamicObject payRule) {
        this.payRule = payRule;
    }

    /**
     * Null for a DTO without a pay rule, since setPersonRangeForBatchDTO only asks for ranges per
     * rule present.
     */
    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public void setCalCurrency(DynamicObject calCurrency) {
        this.calCurrency = calCurrency;
    }

    public Set<Long> getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(Set<Long> salaryItem) {
        this.salaryItem = salaryItem;
    }

    /**
     * Copied from the detail's paysettingentryid; setSeqForBatchDTO compares it with each entry id
     * of the pay setting.
     */
    public Long getPaySettingEntryId() {
        return paySettingEntryId;
    }

    public void setPaySettingEntryId(Long paySettingEntryId) {
        this.paySettingEntryId = paySettingEntryId;
    }

    /**
     * Stays null when no entry of the pay setting has the matching id.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
