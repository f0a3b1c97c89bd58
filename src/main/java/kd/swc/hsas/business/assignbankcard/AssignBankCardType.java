package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按规则分配银行卡的过程数据：待匹配的明细，以及各线程写入的匹配成功、失败明细
 */
public class AssignBankCardType {

    private final List<AssignBankCardDTO> detailCardMatchByRule;

    /**
     * Synchronized because several matching threads call addMatchResult at once. Iterate under the
     * list's lock while those threads may still be running.
     */
    private final List<AssignBankCardDTO> matchSuccessList = Collections.synchronizedList(new ArrayList<>(16));

    private final List<AssignBankCardDTO> matchFailList = Collections.synchronizedList(new ArrayList<>(16));

    public AssignBankCardType(List<AssignBankCardDTO> detailCardMatchByRule) {
        this.detailCardMatchByRule = detailCardMatchByRule;
    }

    /**
     * Assigns bank cards by pay rule to the given pay details, in the order the pay-detail list calls the steps:
     * the details that may get a card, their pay setting, entry seq, salary file, cards, pay rule (of the pay
     * setting) and person range; then the matching, and the matched cards are saved.
     */
    public static AssignBankCardType assignByRule(List<Long> payDetailIds) {
        // Sized by the requested ids. Details that cannot be assigned are skipped, so dtos may end
        // up shorter than payDetailIds.
        List<AssignBankCardDTO> dtos = new ArrayList<>(payDetailIds.size());
        for (DynamicObject payDetail : AssignBankCardHelper.findDetailAbleToAssign(payDetailIds)) {
            AssignBankCardDTO dto = new AssignBankCardDTO();
            dto.setPayDetail(payDetail);
            dtos.add(dto);
        }
        AssignBankCardHelper.setPaySettingForBatchDTO(dtos);
        AssignBankCardHelper.setPaySettingEntryIdForBatchDTO(dtos);
        AssignBankCardHelper.setSeqForBatchDTO(dtos);
        AssignBankCardHelper.setSalaryFileForBatchDTO(dtos);
        AssignBankCardHelper.setEableBankCardSetForBatchDTO(dtos);
        // Reads the pay setting filled in above. A detail without a pay setting gets a null pay
        // rule instead of failing.
        for (AssignBankCardDTO dto : dtos) {
            dto.setPayRule(dto.getPaySetting() == null ? null : dto.getPaySetting().getDynamicObject("payrule"));
        }
        AssignBankCardHelper.setPersonRangeForBatchDTO(dtos);
        AssignBankCardType result = new MatchBankCardByRuleService(new AssignBankCardType(dtos)).matchBankCardByRule();
        // Cards are saved only for matched details. Failed details are just returned in the
        // result.
        if (!result.getMatchSuccessList().isEmpty()) {
            AssignBankCardHelper.setBankCardForBatchDetail(result.getMatchSuccessList());
        }
        return result;
    }

    public List<AssignBankCardDTO> getDetailCardMatchByRule() {
        return detailCardMatchByRule;
    }

    /**
     * Called from worker threads. Each call puts the DTO into exactly one of the two lists.
     */
    public void addMatchResult(AssignBankCardDTO dto, boolean success) {
        if (success) {
            matchSuccessList.add(dto);
        } else {
            matchFailList.add(dto);
        }
    }

    public List<AssignBankCardDTO> getMatchSuccessList() {
        return matchSuccessList;
    }

    public List<AssignBankCardDTO> getMatchFailList() {
        return matchFailList;
    }
}
