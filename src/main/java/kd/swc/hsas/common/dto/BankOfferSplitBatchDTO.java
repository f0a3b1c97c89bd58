/*
 * Holds one output file's content in two stages. Pay detail ids, batch id and file-name values are
 * fixed at construction. Rows and column definitions are set later and stay null until then, so
 * readers must not use them before both setters have run.
 */
package kd.swc.hsas.common.dto;

import java.util.List;
import java.util.Map;

/**
 * One file of an export: the pay details in it, the values of its file-name fields, its rows and
 * the column definitions used to write them.
 */
public class BankOfferSplitBatchDTO {

    private List<Long> payDetailIdList;
    private Long batchId;
    private Map<String, String> filedNameMap;
    private List<List<Object>> dataList;
    private List<BankOfferExportFiledDTO> exportFiledDTOList;

    public BankOfferSplitBatchDTO(List<Long> payDetailIdList, Long batchId, Map<String, String> filedNameMap) {
        this.payDetailIdList = payDetailIdList;
        this.batchId = batchId;
        this.filedNameMap = filedNameMap;
    }

    public List<Long> getPayDetailIdList() {
        return payDetailIdList;
    }

    public Long getBatchId() {
        return batchId;
    }

    /**
     * The batch id can be replaced after construction, unlike the pay detail list and the name
     * map, which have getters only.
     */
    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public Map<String, String> getFiledNameMap() {
        return filedNameMap;
    }

    public List<List<Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<Object>> dataList) {
        this.dataList = dataList;
    }

    public List<BankOfferExportFiledDTO> getExportFiledDTOList() {
        return exportFiledDTOList;
    }

    /**
     * Stores the list as given; with BankOfferExportFiledDTO.cloneThis, that list can be per-batch
     * copies that are changed without touching the template.
     */
    public void setExportFiledDTOList(List<BankOfferExportFiledDTO> exportFiledDTOList) {
        this.exportFiledDTOList = exportFiledDTOList;
    }
}
