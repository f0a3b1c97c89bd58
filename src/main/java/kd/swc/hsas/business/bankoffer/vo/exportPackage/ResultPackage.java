/*
 * Holds the list of split batch results produced by an export; the list stays null until the
 * setter is called.
 */
package kd.swc.hsas.business.bankoffer.vo.exportPackage;

import java.util.List;

import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;

public class ResultPackage {
    private List<BankOfferSplitBatchDTO> splitBatchDTOList;

    public List<BankOfferSplitBatchDTO> getSplitBatchDTOList() {
        return splitBatchDTOList;
    }

    public void setSplitBatchDTOList(List<BankOfferSplitBatchDTO> splitBatchDTOList) {
        this.splitBatchDTOList = splitBatchDTOList;
    }
}
