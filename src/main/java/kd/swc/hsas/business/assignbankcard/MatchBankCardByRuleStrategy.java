/*
 * Decides which employee bank card a pay detail should be paid to. matchBankCard first checks the
 * DTO's pay detail, pay rule and seq. It then gets the rule rows from matchRule: the rows of the
 * first special entry that matches the person range, or else the default rows. From those rows it
 * takes the one at the 1-based position seq. Only when that row's pay category needs a card does
 * matchPerBankCard filter the person's cards, and exactly one card must match. On success the
 * chosen card's sourcevid and its bankdeposit id are written back into the DTO.
 */
package kd.swc.hsas.business.assignbankcard;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;

public class MatchBankCardByRuleStrategy {
    private static final Log logger = LogFactory.getLog(MatchBankCardByRuleStrategy.class);

    /**
     * 按照指定规则匹配账号
     */
    public boolean matchBankCard(AssignBankCardDTO assignBankCardDTO){
        DynamicObject payDetail = assignBankCardDTO.getPayDetail();
        if (payDetail == null){
            logger.info("Paydetail Null Pointer Exception\uff1a");
            return false;
        }
        Long payDetailId = payDetail.getLong("id");
        DynamicObject payRule = assignBankCardDTO.getPayRule();
        if (payRule == null){
            logger.info("PayRule Null Pointer Exception,paydetail Id\uff1a", payDetailId);
            return false;
        }
        PersonRangeDTO personRange = assignBankCardDTO.getPersonRange();
        Integer seq = assignBankCardDTO.getSeq();
        // seq is a 1-based position in the matched rule list, so a null or zero value is rejected
        // before it is used as seq-1.
        if (seq == null || seq == 0){
            logger.info("Seq Null Pointer Exception,paydetail Id:", payDetailId);
            return false;
        }

        List<PaySalaryDTO> matchRuleList = matchRule(payRule, personRange);
        if (matchRuleList == null || matchRuleList.isEmpty()){
            logger.info("Can't match rule,paydetail Id\uff1a", payDetailId);
            return false;
        }
        // Picks the rule row by position: seq 2 takes the second row, at index 1.
        PaySalaryDTO matchRule = matchRuleList.get(seq-1);

        Long payCategoryId = matchRule.getPayCategoryId();
        Long relationId = matchRule.getPayrollacRelationId();
        Long bankPurposeId = matchRule.getBankPurposeId();
        // Both ids start at 0, so a pay category that needs no card still succeeds and stores 0
        // for each.
        Long perBankCardId = 0L;
        Long bankCardId = 0L;
        // Only categories listed in NEEDBANKCARDIDS go through card matching; every other category
        // skips straight to storing the zero ids.
        if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)){
            List<DynamicObject> perBankCardList = assignBankCardDTO.getPerBankCardList();
            // Cards keyed by sourcevid, the same id matchPerBankCard returns. When two cards share
            // a sourcevid the first one is kept, and a null or empty list gives an empty map.
            Map<Long, DynamicObject> perBankCardMap = CollectionUtils.isNotEmpty(perBankCardList) ?
                    perBankCardList.stream().collect(Collectors.toMap(perBankCard -> perBankCard.getLong("sourcevid"), perBankCard-> perBankCard, (o1, o2) -> o1)) : new HashMap<>(16);
            // 查找上个步骤取得的员工银行账号是否有满足的卡号
            Set<Long> perBankCardSet = matchPerBankCard(payDetailId, bankPurposeId, relationId, perBankCardList);
            if (perBankCardSet == null || perBankCardSet.isEmpty()){
                logger.info("Person has no bank card match:", payDetailId);
                return false;
            }
            // Two or more matching cards are ambiguous, so the method fails rather than picking
            // one.
            if (perBankCardSet.size() > 1){
                logger.info("Person has more than one bank card match:", payDetailId);
                return false;
            }
            perBankCardId = perBankCardSet.iterator().next();
            // If no card with this sourcevid is in the map, bankCardId stays 0 while perBankCardId
            // is still set.
            DynamicObject perBankCard = perBankCardMap.get(perBankCardId);
            if (perBankCard != null) {
                bankCardId = perBankCard.getLong("bankdeposit.id");
            }
        }
        assignBankCardDTO.setChosenPerBankCard(perBankCardId);
        assignBankCardDTO.setChosenBankId(bankCardId);
        return true;
    }


    /**
     * 根据员工匹配规则
     * 无特殊规则或无人员范围时使用默认规则
     * @param payRule
     * @param personRange
     * @return
     */
    private List<PaySalaryDTO> matchRule(DynamicObject payRule, PersonRangeDTO personRange) {
        DynamicObjectCollection specialEntity = payRule.getDynamicObjectCollection("specialentryentity");
        // The default rows from opentryentity are used when the rule has no special entries or the
        // person range is missing.
        if (specialEntity.isEmpty() || personRange == null){
            DynamicObjectCollection defaultRule = payRule.getDynamicObjectCollection("opentryentity");
            return PaySalarySettingHelper.createDefaultRuleData(defaultRule);
        }
        GeneralFilterCompareService service = new GeneralFilterCompareService();
        // Special entries are tried in collection order and the first whose rulecontent matches
        // the person's name/language map wins. Any later entries that would also match are
        // ignored.
        DynamicObject matchRule = specialEntity.stream()
                .filter(object -> service.isMatch(object.getString("rulecontent"),personRange.getDtoNameLangMap()))
                .findFirst().orElse(null);
        if (matchRule != null) {
            DynamicObjectCollection specialRule = matchRule.getDynamicObjectCollection("subentryentity");
            return PaySalarySettingHelper.createSpecialRuleData(specialRule);
        }
        // Reached when special entries exist but none matches the person.
        DynamicObjectCollection defaultRule = payRule.getDynamicObjectCollection("opentryentity");
        return PaySalarySettingHelper.createDefaultRuleData(defaultRule);
    }


    /**
     * 根据薪资支付规则获取银行账号
     *
     * @param bankPurposeId
     * @param relationId
     * @return Set<Long> perBankCardId
     */
    private Set<Long> matchPerBankCard(Long payDetailId, Long bankPurposeId, Long relationId,
        List<DynamicObject> perBankCardList) {
        // The empty set returned here makes the caller log "no bank card match" and return false.
        if (perBankCardList == null || perBankCardList.size() == 0) {
            logger.info("Person Has No Bank Card Exception,paydetail Id is:", payDetailId);
            return Sets.newHashSetWithExpectedSize(16);
        }
        Set<Long> perBankCardSet = perBankCardList.stream()
            .filter(card -> {
                Long bankRelationId = card.getLong("accountrelation.id");
                Set<Long> bankPurposeIdSet = card.getDynamicObjectCollection("cardpurpose").stream().
                        map(object -> object.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                // A zero purpose or relation id acts as a wildcard. For example, with
                // bankPurposeId 0 and relationId 5, any card whose accountrelation.id is 5
                // matches, whatever its purposes.
                return (bankPurposeId == 0 || bankPurposeIdSet.contains(bankPurposeId)) &&
                        (relationId == 0 || bankRelationId.equals(relationId));
            }).map(card -> card.getLong("sourcevid")).collect(Collectors.toSet());
        return perBankCardSet;
    }
}
