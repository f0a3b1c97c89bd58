/*
 * Turns pay detail records into Excel bank offer files. getDataList builds one row of cell values
 * for each pay detail id, reading from a table keyed by id and field seq. dealExportDataBefore
 * wraps each split batch in an ExcelBatchExportThread. The threads share the template, request
 * context, selected template and data type table taken from the DataPackage. Each thread's
 * getExportUrl lays out a workbook from the template, streams the batch rows into it and writes it
 * out, returning the file URL.
 */
package kd.swc.hsas.business.bankoffer.strategy;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.bankoffer.excel.PageBatchDataProvider;
import kd.swc.hsas.business.bankoffer.excel.WorkbookBankOfferDeclareExport;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
* @描述: Excel导出类
*/
public class ExcelExportService extends BaseExportService{

    private static final Log logger = LogFactory.getLog(ExcelExportService.class);

    public ExcelExportService(DataPackage dataPackage) {
        super(dataPackage);
    }

    /**
     * 组装EXCEL中的每一条报盘数据
     * @param splitPayDetailIds
     * @param exportFiledDTO
     * @param dataTable
     * @return
     */
    @Override
    public List<List<Object>> getDataList(List<Long> splitPayDetailIds, List<BankOfferExportFiledDTO> exportFiledDTO, HashBasedTable<Long, Integer, Object> dataTable) {
        // Rows come out in the same order as splitPayDetailIds, one row for each id.
        List<List<Object>> dataList = new ArrayList<>(splitPayDetailIds.size());
        splitPayDetailIds.forEach(payDetailId -> {
            List<Object> list = new ArrayList<>(exportFiledDTO.size());
            // list.add(seq, ...) inserts at index seq, so fields must arrive with seq values 0, 1,
            // 2, ... in that order. A seq larger than the current row size throws
            // IndexOutOfBoundsException.
            exportFiledDTO.forEach(exportFiled -> {
                String fieldSource = exportFiled.getFieldSource();
                Integer seq = exportFiled.getSeq();
                // Source "3" is a running row number. dataList.size()+1 is read before this row is
                // appended, so the first id gets "1" and the second gets "2".
                if ("3".equals(fieldSource)) {
                    list.add(seq, String.valueOf(dataList.size()+1));
                } else {
                    Object payDetailObjValue = dataTable.get(payDetailId, seq);
                    // A missing cell becomes "", so every seq still holds a value.
                    payDetailObjValue = payDetailObjValue != null ? payDetailObjValue : "";
                    int fieldLength = exportFiled.getFieldLength();
                    String fixWay = exportFiled.getFixWay();
                    String fixContent = exportFiled.getFixContent();
                    // Only fields with a fix way are turned into text and padded or cut by
                    // swallowField to fieldLength using fixContent. All other fields keep the
                    // original object type from the data table.
                    if (SWCStringUtils.isNotEmpty(fixWay)) {
                        String fieldValue = dealDataBefore(payDetailObjValue);
                        // Empty text skips swallowField, so an empty cell stays empty instead of
                        // being filled out to fieldLength.
                        if (SWCStringUtils.isNotEmpty(fieldValue)) {
                            fieldValue = BankOfferHelper.swallowField(fieldValue, fixWay, fieldLength, fixContent);
                        }
                        list.add(seq, fieldValue);
                    } else {
                        list.add(seq, payDetailObjValue);
                    }
                }
            });
            dataList.add(list);
        });
        return dataList;
    }

    /**
     * 导出文件前对数据进行处理
     * @param value
     * @return
     */
    private String dealDataBefore(Object value) {
        String str;
        // toPlainString keeps a BigDecimal out of exponent notation; for example 1E+3 becomes
        // "1000" rather than "1E+3".
        if (value instanceof BigDecimal) {
            str = ((BigDecimal) value).toPlainString();
        } else {
            str = String.valueOf(value);
        }
        return str;
    }

    class ExcelBatchExportThread extends BaseBankOfferBatchExportThread {
        /**
         * Per-field data types, handed to the workbook generator through the param map.
         */
        private HashBasedTable<String, String, String> filedDataTypeTable;

        public ExcelBatchExportThread(RequestContext requestContext, BankOfferSplitBatchDTO splitBatch, BankOfferBatchExportDTO dto,
                                      DynamicObject bankOfferTpl, BankOfferSelectTplDTO selectTpl,
                                      HashBasedTable<String, String, String> filedDataTypeTable) {
            super(requestContext, splitBatch, dto, bankOfferTpl, selectTpl);
            this.filedDataTypeTable = filedDataTypeTable;
        }

        @Override
        public String getExportUrl() throws Exception{
            Map<String, String> filedNameMap = splitBatch.getFiledNameMap();
            List<List<Object>> dataList = splitBatch.getDataList();
            ExportResult exportResult = new ExportResult(0);
            Map<String, Object> param = new HashMap<>(16);
            param.put("bankOfferTpl", bankOfferTpl);
            param.put("fieldNameMap", filedNameMap);
            param.put("filename", fileExportName);
            param.put("filedDataTypeTable", filedDataTypeTable);
            // 生成Excel导出框架
            WorkbookInfo workbookInfo = WorkbookBankOfferDeclareExport.generate(param);
            // SXSSFWorkbook keeps only getRowAccessWindowSize() rows in memory and flushes older
            // rows out, so large batches stream instead of being held whole.
            Workbook wb = new SXSSFWorkbook(workbookInfo.getRowAccessWindowSize());
            // writeData records a failure in exportResult instead of returning it, which is why
            // the flag is checked next.
            ExcelHelper.writeData(wb, workbookInfo, new PageBatchDataProvider() {}.addData(dataList), exportResult, exportFileDTO, false);
            String url = "";
            try {
                // On failure the method returns "" and writes no file. The finally block still
                // closes the workbook on this path.
                if (exportResult.isFailue()) {
                    return "";
                }
                url = BankOfferHelper.writeFile(wb, fileExportName);
            } finally {
                wb.close();
            }
            return url;
        }

    }

    @Override
    public List<BaseBankOfferBatchExportThread> dealExportDataBefore(List<BankOfferSplitBatchDTO> splitBatchDTOList) {
        DataPackage dataPackage = getDataPackage();
        BankOfferBatchExportDTO batchExport = dataPackage.getBatchExport();
        DynamicObject bankOfferTpl = dataPackage.getBankOfferTpl();
        RequestContext requestContext = dataPackage.getRequestContext();
        BankOfferSelectTplDTO selectTpl = dataPackage.getSelectTpl();
        HashBasedTable<String, String, String> filedDataTypeTable = dataPackage.getFiledDataTypeTable();
        List<BaseBankOfferBatchExportThread> exportThreadList = new ArrayList<>(splitBatchDTOList.size());
        splitBatchDTOList.forEach(data -> {
            exportThreadList.add(new ExcelBatchExportThread(requestContext, data, batchExport, bankOfferTpl, selectTpl, filedDataTypeTable));
        });
        return exportThreadList;
    }
}
