/*
 * Copies each template column's fixed value into the data table for every pay-detail id, keyed by
 * id and column seq. Every row therefore gets the same value per column, with no queries, no
 * checks and no header or error output.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import com.google.common.collect.HashBasedTable;

import java.util.List;

import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;

/**
 * “固定值”从模板替换出来，直接放模板值即可
 *
 *
 */
public class FixedExportSource extends BaseExportSource {

    @Override
    public void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFiledDTO) {
        List<Long> payDetailIds = fetchDTO.getPayDetailIds();
        HashBasedTable<Long, Integer, Object> dataTable = fetchDTO.getDataTable();

        payDetailIds.forEach(payDetailId -> exportFiledDTO.forEach(exportFile -> dataTable.put(
                payDetailId,
                exportFile.getSeq(),
                exportFile.getFieldValue())));

	}

}
