/*
 * Export source for blank fields: it stores an empty string for every pay detail id and every
 * export field's sequence number.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import com.google.common.collect.HashBasedTable;

import java.util.List;

import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;

/**
 * 空白导出项值来源类
 */
public class BlankExportSource extends BaseExportSource {
    @Override
    public void getExportData(BankOfferFetchResultDTO fetchDTO,List<BankOfferExportFiledDTO> exportFileDTO){
        // 空白字段入库固定为 ""
        List<Long> payDetailIds = fetchDTO.getPayDetailIds();
        HashBasedTable<Long,Integer,Object> dataTable = fetchDTO.getDataTable();
        payDetailIds.forEach(payDetailId ->{
            //行字段
              exportFileDTO.forEach(exportFile -> {
                 // The cell goes into the fetch DTO's shared table at row payDetailId and column
                 // seq. Any value already in that cell is replaced.
                 dataTable.put(payDetailId,exportFile.getSeq(),"");
              });
           });
    }
}
