package kd.swc.hsas.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Item statistics of one approve bill: how many calculation results it holds and, per salary item
 * (keyed by item field code plus item id), how many of them are zero and non-zero.
 */
public class ApproveBillAccountDTO {

    private long approveBillId;
    private int totalItemAccount;
    private Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap;

    public ApproveBillAccountDTO() {
        // Starts with a zero count and an insertion-ordered empty map. approveBillId stays 0 until
        // set.
        this(0, new LinkedHashMap<>(16));
    }

    public ApproveBillAccountDTO(int totalItemAccount, Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap) {
        this.totalItemAccount = totalItemAccount;
        // A null map becomes an empty one, so the getter never returns null.
        this.approveBillSalaryItemDTOMap = approveBillSalaryItemDTOMap == null
                ? new LinkedHashMap<>(16) : approveBillSalaryItemDTOMap;
    }

    public long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public int getTotalItemAccount() {
        return totalItemAccount;
    }

    public void setTotalItemAccount(int totalItemAccount) {
        this.totalItemAccount = totalItemAccount;
    }

    /**
     * Returns the live map. Callers add item counts into it directly.
     */
    public Map<String, ApproveBillSalaryItemDTO> getApproveBillSalaryItemDTOMap() {
        return approveBillSalaryItemDTOMap;
    }
}
