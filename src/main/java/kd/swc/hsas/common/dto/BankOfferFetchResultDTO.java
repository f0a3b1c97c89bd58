package kd.swc.hsas.common.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;

/**
 * What the export sources fetch for a batch of pay details: the cell values by pay detail and
 * column seq, the values of the file-name and head fields, the data type of each queried field,
 * and the pay details that failed.
 */
public class BankOfferFetchResultDTO {

    private final List<Long> payDetailIds;
    /**
     * Rows are pay detail ids and columns are the template column seq.
     */
    private final HashBasedTable<Long, Integer, Object> dataTable = HashBasedTable.create();
    private final HashBasedTable<Long, String, Object> headTable = HashBasedTable.create();
    private final HashBasedTable<String, String, String> filedDataTypeTable = HashBasedTable.create();
    /**
     * Insertion order is kept, so errors come out in the order their pay details first failed.
     */
    private final Map<Long, BankOfferExportErrorDTO> exportErrorMap = new LinkedHashMap<>(16);
    private Integer limitSeq;

    public BankOfferFetchResultDTO(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    /**
     * Errors are kept one per pay detail; a second error for the same pay detail adds its message
     * to the first.
     */
    public synchronized void addExportErrorDTOS(List<BankOfferExportErrorDTO> errorDTOS) {
        // A null list adds nothing.
        if (errorDTOS == null) {
            return;
        }
        for (BankOfferExportErrorDTO errorDTO : errorDTOS) {
            // Keyed by getId(). Errors with a null id all merge into one entry.
            BankOfferExportErrorDTO old = exportErrorMap.get(errorDTO.getId());
            if (old == null) {
                exportErrorMap.put(errorDTO.getId(), errorDTO);
            } else if (errorDTO.getErrorMsg() != null
                    && (old.getErrorMsg() == null || !old.getErrorMsg().contains(errorDTO.getErrorMsg()))) {
                old.setErrorMsg(old.getErrorMsg() == null ? errorDTO.getErrorMsg()
                        : old.getErrorMsg() + errorDTO.getErrorMsg());
            }
        }
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public HashBasedTable<Long, Integer, Object> getDataTable() {
        return dataTable;
    }

    public HashBasedTable<Long, String, Object> getHeadTable() {
        return headTable;
    }

    public HashBasedTable<String, String, String> getFiledDataTypeTable() {
        return filedDataTypeTable;
    }

    public Map<Long, BankOfferExportErrorDTO> getExportErrorMap() {
        return exportErrorMap;
    }

    public Integer getLimitSeq() {
        return limitSeq;
    }

    public void setLimitSeq(Integer limitSeq) {
        this.limitSeq = limitSeq;
    }
}
