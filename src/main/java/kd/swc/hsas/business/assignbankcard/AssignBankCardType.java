package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 按规则分配银行卡的过程数据：待匹配的明细，以及各线程写入的匹配成功、失败明细
 */
public class AssignBankCardType {

    private final List<AssignBankCardDTO> detailCardMatchByRule;

    private final List<AssignBankCardDTO> matchSuccessList = Collections.synchronizedList(new ArrayList<>(16));

    private final List<AssignBankCardDTO> matchFailList = Collections.synchronizedList(new ArrayList<>(16));

    public AssignBankCardType(List<AssignBankCardDTO> detailCardMatchByRule) {
        this.detailCardMatchByRule = detailCardMatchByRule;
    }

    public List<AssignBankCardDTO> getDetailCardMatchByRule() {
        return detailCardMatchByRule;
    }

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
