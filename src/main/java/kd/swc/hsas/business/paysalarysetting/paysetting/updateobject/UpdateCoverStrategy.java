/*
 * Rebuilds a salary file's pay setting entries from the pay account rule that applies to it and
 * reports each refusal or warning through the observer. strategyMethod checks that a rule exists,
 * picks special or default rule lines through matchRule, rejects lines with salary items the file
 * may not use, checks amount precision, and looks for one personal bank card per line through
 * matchPerBankCard. It then builds new entries with updatePaySetting and, only if isChange finds a
 * difference from the stored entries, writes them and the rule back onto the pay setting held in
 * the DTO. A false return means the method stopped before that write-back.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;

public class UpdateCoverStrategy extends BasePaySettingStrategy {

    private static final Log logger = LogFactory.getLog(UpdateCoverStrategy.class);

    /**
     * Entry fields skipped by isChange, so a rebuilt entry counts as unchanged when only these
     * fields differ.
     */
    private static Set<String> ignoreFields;

    static{
        ignoreFields = new HashSet<>(16);
        ignoreFields.add("id");
        ignoreFields.add("status");
        ignoreFields.add("enable");
        ignoreFields.add("creator");
        ignoreFields.add("modifier");
        ignoreFields.add("modifytime");
        ignoreFields.add("createtime");
        ignoreFields.add("entryboid");
        ignoreFields.add("salaryitemshow");
    }

    public UpdateCoverStrategy(ErrorResultObserver observer){
        this.OBSERVER = observer;
    }

    @Override
    public boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO){
        DynamicObject paySettingRule = updatePaySettingDTO.getPaySettingRule();
        DynamicObject paySetting = updatePaySettingDTO.getPaySetting();
        DynamicObject salaryFile = updatePaySettingDTO.getSalaryFile();
        Set<Long> salaryItemSet = updatePaySettingDTO.getSalaryItem();
        UpdatePaySettingErrorEnum reasonWarning = null;

        // With no rule, the message is formatted with the salary file's org name and payroll
        // region name.
        if (paySettingRule == null) {
            String orgName = salaryFile.getString("org.name");
            String countryName = salaryFile.getString("payrollregion.name");
            String reason = UpdatePaySettingErrorEnum.NOT_PAY_RULE.getDesc();
            OBSERVER.setErrorResult(salaryFile,
                    MessageFormat.format(reason, orgName, countryName),
                    UpdatePaySettingErrorEnum.NOT_PAY_RULE);
            return false;
        }

        List<PaySalaryDTO> matchRuleList = matchRule(paySettingRule, updatePaySettingDTO.getPersonRange());
        if(matchRuleList == null || matchRuleList.isEmpty()){
            OBSERVER.setErrorResult(salaryFile, UpdatePaySettingErrorEnum.NOT_MATCH_RULE);
            return false;
        }

        // Lines whose salary item id is 0 are not checked; every other item must be in the file's
        // allowed set, and a null set rejects all of them. With allowed items {10, 20} and lines
        // for items 10 and 30, the update fails and the message names item 30's salary name.
        List<PaySalaryDTO> unCanSalaryIdList = matchRuleList
                .stream().filter(rule -> rule.getSalaryItemId() != 0L && (salaryItemSet == null || !salaryItemSet.contains(rule.getSalaryItemId())))
                .collect(Collectors.toList());
        if(!unCanSalaryIdList.isEmpty()){
            Set<String> nameSet = unCanSalaryIdList.stream().map(PaySalaryDTO::getSalaryName)
                    .collect(Collectors.toSet());
            String reason = UpdatePaySettingErrorEnum.SALARY_ITEM_UNUSE.getDesc();
            OBSERVER.setErrorResult(salaryFile,
                    MessageFormat.format(reason, String.join("、", nameSet)),
                    UpdatePaySettingErrorEnum.SALARY_ITEM_UNUSE);
            return false;
        }

        // Starts as an empty entry collection for this pay setting; new entries are added here and
        // swapped in only at the end.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        DynamicObjectCollection dynamicObjectCollection = helper.genEmptyEntryCollection(paySetting, "entryentity");
        for(int index = 0; index < matchRuleList.size(); index++){
            PaySalaryDTO matchRule = matchRuleList.get(index);
            Long payCategoryId = matchRule.getPayCategoryId();
            Long relationId = matchRule.getPayrollacRelationId();
            Long bankPurposeId = matchRule.getBankPurposeId();
            // 0 means no card, which updatePaySetting turns into a null bank card field.
            Long perBankCardId = 0L;
            String payCurrencyMark = matchRule.getPayCurrency();
            String paymentWay = matchRule.getPaymentWay();

            // Currency mark "0" takes the DTO's calculation currency and stores its id on the rule
            // line, so updatePaySetting uses it as the entry currency.
            if("0".equals(payCurrencyMark)){
                DynamicObject calCurrency = updatePaySettingDTO.getCalCurrency();
                matchRule.setPayCurrencyId(calCurrency.getLong("id"));

                // For payment way "1" the amount may not have more decimals than the currency's
                // amtprecision: 12.50 strips to 12.5 with scale 1 and is rejected when the
                // precision is 0, while 100 strips to 1E+2 with scale -2 and passes any precision
                // of 0 or more.
                if("1".equals(paymentWay)){
                    BigDecimal payAmount = matchRule.getPayAmount();
                    String currencyName = calCurrency.getString("name");
                    int payAmountScale = payAmount.stripTrailingZeros().scale();
                    int scale = calCurrency.getInt("amtprecision");
                    if (scale < payAmountScale) {
                        String reason2 = UpdatePaySettingErrorEnum.AMOUNT_ACCURACY.getDesc();
                        OBSERVER.setErrorResult(salaryFile,
                                MessageFormat.format(reason2, currencyName, scale),
                                UpdatePaySettingErrorEnum.AMOUNT_ACCURACY);
                        return false;
                    }
                }
            }

            // Only pay categories in NEEDBANKCARDIDS need a card. No match or several matches give
            // only a warning, and the first such warning is kept across all lines; the card is
            // filled only when exactly one card matches.
            if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)) {
                Set<Long> perBankCardSet = matchPerBankCard(bankPurposeId, relationId, updatePaySettingDTO.getPerBankCardList());
                if (reasonWarning == null && perBankCardSet.isEmpty()) {
                    reasonWarning = UpdatePaySettingErrorEnum.NOT_BANK_CARD;
                }
                if (reasonWarning == null && perBankCardSet.size() > 1) {
                    reasonWarning = UpdatePaySettingErrorEnum.MORE_BANK_CARD;
                }
                perBankCardId = perBankCardSet.size() == 1 ? perBankCardSet.iterator().next() : 0L;
            }

            // Entries follow the order of the rule lines, and isChange compares entries by
            // position.
            dynamicObjectCollection.add(updatePaySetting(helper, matchRule, index, perBankCardId));
        }

        // Identical entries turn the whole update into a warning and return before any bank card
        // warning is reported.
        if(!this.isChange(paySetting, dynamicObjectCollection)){
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, UpdatePaySettingErrorEnum.NOT_UPDATE_RULE);
            return false;
        }

        if(reasonWarning != null){
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, reasonWarning);
        }

        // The new entries replace the stored ones, the setting is marked as not manually modified,
        // and payrule points at the hsas_payaccountcfg record given by the rule's sourcevid.
        paySetting.set("entryentity", dynamicObjectCollection);
        paySetting.set("ismanuallymodify", false);
        paySetting.set("payrule", getDynamicObjectById("hsas_payaccountcfg", paySettingRule.getLong("sourcevid")));
        updatePaySettingDTO.setPaySetting(paySetting);

        return true;
    }

    /**
     * 比较新生成的分录与已有分录，忽略系统字段
     */
    private boolean isChange(DynamicObject paySetting, DynamicObjectCollection dynamicObjectCollection) {
        // A count difference, or an empty new collection, counts as a change without comparing
        // fields.
        DynamicObjectCollection DBCollection = paySetting.getDynamicObjectCollection("entryentity");
        if(dynamicObjectCollection.size() != DBCollection.size() || dynamicObjectCollection.size() == 0 ){
            return true;
        }
        // Properties come from the first stored entry's type and are reused for every pair
        // compared at the same index, so the same entries in a different order count as changed.
        IDataEntityType dataEntityType = DBCollection.get(0).getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for(int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject DBEntry = DBCollection.get(index);
            DynamicObject entry = dynamicObjectCollection.get(index);
            for(IDataEntityProperty property : properties){
                String propertyName = property.getName();
                if(ignoreFields.contains(propertyName)){
                    continue;
                }else if (property instanceof BasedataProp) {
                    long DBEntryLongValue = DBEntry.getLong(propertyName + ".id");
                    long entryLongValue = entry.getLong(propertyName + ".id");
                    if (DBEntryLongValue != entryLongValue) {
                        return true;
                    }
                } else if (property instanceof DecimalProp) {
                    BigDecimal DBEntryDecimalValue = DBEntry.getBigDecimal(propertyName);
                    BigDecimal entryDecimalValue = entry.getBigDecimal(propertyName);
                    if (DBEntryDecimalValue.compareTo(entryDecimalValue) != 0) {
                        return true;
                    }
                } else if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection DBMmulBasedatas = DBEntry.getDynamicObjectCollection("mulbasedatafield");
                    DynamicObjectCollection mulBasedatas = entry.getDynamicObjectCollection("mulbasedatafield");
                    if(DBMmulBasedatas.size() != mulBasedatas.size()){
                        return true;
                    }
                    Set<Long> mulBasedataIds = new HashSet<>(DBMmulBasedatas.size());
                    for(DynamicObject mulBasedata : DBMmulBasedatas){
                        mulBasedataIds.add(mulBasedata.getLong("fbasedataid_id"));
                    }
                    for(DynamicObject mulBasedata : mulBasedatas){
                        if(mulBasedataIds.add(mulBasedata.getLong("fbasedataid_id"))){
                            return true;
                        }
                    }
                } else{
                    // Other fields use equals; one null and one non-null value is a change, and
                    // two nulls are equal.
                    Object DBEntryValue = DBEntry.get(propertyName);
                    Object entryValue = entry.get(propertyName);
                    if(DBEntryValue != null && entryValue != null && !DBEntryValue.equals(entryValue)){
                        return true;
                    }
                    if(DBEntryValue == null && entryValue != null|| DBEntryValue != null && entryValue == null){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private DynamicObject updatePaySetting(SWCDataServiceHelper helper, PaySalaryDTO matchRule, int index, Long perBankCardId){
        // seq is 1-based, so the first rule line gets seq 1; references with a null or 0 id are
        // set to null by getDynamicObjectById.
        DynamicObject payEntry = helper.generateEmptyEntryDynamicObject("entryentity");
        payEntry.set("seq", index + 1);
        payEntry.set("salaryitemshow", matchRule.getSalaryName());
        payEntry.set("salaryitemmark", matchRule.getSalaryItem());
        payEntry.set("salaryitem", getDynamicObjectById("hsbs_salaryitem", matchRule.getSalaryItemId()));
        payEntry.set("currency", getDynamicObjectById("bd_currency", matchRule.getPayCurrencyId()));
        payEntry.set("paymentway", matchRule.getPaymentWay());
        payEntry.set("payrate", matchRule.getPayScale());
        payEntry.set("payamount", matchRule.getPayAmount());
        payEntry.set("paysubject", getDynamicObjectById("hsbs_paysubject", matchRule.getPaySubjectId()));
        payEntry.set("paytype", getDynamicObjectById("hsbs_paymethod", matchRule.getPayType()));
        payEntry.set("perbankcard", getDynamicObjectById("hrpi_perbankcard", perBankCardId));
        return payEntry;
    }

    /**
     * 匹配基础资料-人员银行账号的信息
     * @param bankPurposeId 人员银行账号的用途ID
     * @param relationId 人员银行账号的相关方ID
     * @param perBankCardList 人员银行账号数据包
     * @return 匹配的人员银行账号ID
     */
    private Set<Long> matchPerBankCard(Long bankPurposeId, Long relationId, List<DynamicObject> perBankCardList) {
        // An id of 0 for purpose or relation matches any card, and the set holds the sourcevid of
        // each matching card, so duplicates collapse. Purpose 0 with relation 7 picks every card
        // whose account relation id is 7.
        return perBankCardList.stream().filter(card -> {
            Long bankRelationId = card.getLong("accountrelation.id");
            Set<Long> bankPurposeIdSet = card.getDynamicObjectCollection("cardpurpose")
                    .stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            return (bankPurposeId == 0 || bankPurposeIdSet.contains(bankPurposeId)) && (relationId == 0 || bankRelationId.equals(relationId));
        }).map(card -> card.getLong("sourcevid")).collect(Collectors.toSet());
    }

    /**
     * 匹配薪酬账户规则的数据
     * @param paySettingRule 薪酬账户规则数据
     * @param personRange 人员档案的数据
     * @return 匹配的工资项
     */
    private List<PaySalaryDTO> matchRule(DynamicObject paySettingRule, PersonRangeDTO personRange) {
        // The first special line whose rulecontent matches the person's name map wins; with no
        // special lines, a null personRange or no match, the default lines are used.
        DynamicObjectCollection specialEntity = paySettingRule.getDynamicObjectCollection("specialentryentity");
        if(!specialEntity.isEmpty() && personRange != null){
            GeneralFilterCompareService service =  new GeneralFilterCompareService();
            DynamicObject matchRule = specialEntity.stream().filter(obj -> service.isMatch(obj.getString("rulecontent"), personRange.getDtoNameLangMap())).findFirst().orElse(null);
            if(matchRule != null){
                DynamicObjectCollection specialRule = matchRule.getDynamicObjectCollection("subentryentity");
                return PaySalarySettingHelper.createSpecialRuleData(specialRule);
            }
        }
        DynamicObjectCollection defaultRule = paySettingRule.getDynamicObjectCollection("opentryentity");
        return PaySalarySettingHelper.createDefaultRuleData(defaultRule);
    }

    /**
     * 获取实体对象数据
     * @param entityName 实体标识
     * @param id 实体ID
     * @return 实体ID对应的实体对象
     */
    private DynamicObject getDynamicObjectById(String entityName, Long id){
        logger.info("entityName :{} id :{}", entityName, id);
        DynamicObjectType type = (DynamicObjectType)EntityMetadataCache.getDataEntityType(entityName);
        // A null or 0 id gives null so that the field is cleared; any other id is wrapped in an
        // object of the cached entity type.
        return (id !=null && id != 0L) ? new DynamicObject(type, id) : null;
    }
}
