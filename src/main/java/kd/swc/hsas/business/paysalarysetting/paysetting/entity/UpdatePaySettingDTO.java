/*
 * Carries one salary file's pay setting through an update. The constructor fixes the inputs and a
 * strategy may swap in a new pay setting object. The person range and salary item set are filled
 * in later through setters.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * 一个薪资档案的发放设置更新数据
 */
public class UpdatePaySettingDTO {

    /**
     * 是否为新建的发放设置
     */
    private final Boolean isNew;

    private final DynamicObject salaryFile;

    /**
     * Not final, because strategies write the updated object back through setPaySetting.
     */
    private DynamicObject paySetting;

    /**
     * UpdateStrategyService picks the bank-only strategy for UPDATE_ONLY_BANK and the cover
     * strategy for any other value.
     */
    private final UpdatePaySettingEnum updateType;

    private final DynamicObject paySettingRule;

    /**
     * The person's current bank card versions. UpdateOnlyBankStrategy matches each entry's card
     * against this list, so an empty list clears every entry that holds a card.
     */
    private final List<DynamicObject> perBankCardList;

    private final DynamicObject calCurrency;

    /**
     * personRange and salaryItem start as null and are only set after construction, so readers
     * must allow for null.
     */
    private PersonRangeDTO personRange;

    private Set<Long> salaryItem;

    public UpdatePaySettingDTO(Boolean isNew, DynamicObject salaryFile, DynamicObject paySetting,
            UpdatePaySettingEnum updateType, DynamicObject paySettingRule, List<DynamicObject> perBankCardList,
            DynamicObject calCurrency) {
        this.isNew = isNew;
        this.salaryFile = salaryFile;
        this.paySetting = paySetting;
        this.updateType = updateType;
        this.paySettingRule = paySettingRule;
        this.perBankCardList = perBankCardList;
        this.calCurrency = calCurrency;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public UpdatePaySettingEnum getUpdateType() {
        return updateType;
    }

    public DynamicObject getPaySettingRule() {
        return paySettingRule;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public Set<Long> getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(Set<Long> salaryItem) {
        this.salaryItem = salaryItem;
    }
}
