package kd.swc.hsas.common.constants;

/**
 * Paging and cache settings of the calculation detail export.
 */
public interface CalTableExportProgressConstants {

    /** Rows read and written per page. */
    int PAGE_SIZE = 2000;

    /** Rows an SXSSF workbook keeps in memory before flushing. */
    int ROW_ACCESS_WINDOWS_SIZE = 500;

    /** App cache region of the export progress, keyed by download task id. */
    String CACHE_REGION = "SWC_CALTABLE_EXPORT_PROGRESS";
}
