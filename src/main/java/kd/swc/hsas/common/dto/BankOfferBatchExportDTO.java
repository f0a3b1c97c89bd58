package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One export run of one template: the pay details it covers, the rows that failed and the urls of
 * the files written. It is kept in the app cache under SWC_BANKOFFER_BATCH_{id}.
 */
public class BankOfferBatchExportDTO implements Serializable {

    private static final long serialVersionUID = -2101846725839254401L;

    private String recordId;
    private String id;
    private List<Long> ids;
    /**
     * Start empty, so errors and urls can be added without null checks.
     */
    private List<BankOfferExportErrorDTO> exportErrorDTOS = new ArrayList<>(10);
    private List<String> urls = new ArrayList<>(10);

    /**
     * The id list is kept as given: ids that fail are removed from the caller's list.
     */
    public BankOfferBatchExportDTO(String recordId, String id, List<Long> ids) {
        this.recordId = recordId;
        this.id = id;
        this.ids = ids;
    }

    /**
     * Only adding is synchronized. getUrls hands out the live list, so read it after all adds
     * finish.
     */
    public synchronized void addUrl(String url) {
        urls.add(url);
    }

    public String getRecordId() {
        return recordId;
    }

    public String getId() {
        return id;
    }

    public List<Long> getIds() {
        return ids;
    }

    public List<BankOfferExportErrorDTO> getExportErrorDTOS() {
        return exportErrorDTOS;
    }

    public void setExportErrorDTOS(List<BankOfferExportErrorDTO> exportErrorDTOS) {
        // Null becomes an empty list, so getExportErrorDTOS never returns null.
        this.exportErrorDTOS = exportErrorDTOS == null ? new ArrayList<>(10) : exportErrorDTOS;
    }

    public List<String> getUrls() {
        return urls;
    }
}
