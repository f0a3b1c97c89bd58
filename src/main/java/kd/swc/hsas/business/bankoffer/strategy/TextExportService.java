/*
 * Turns pay detail records into plain-text bank offer files. getDataList renders each field to
 * text, and assembleExportDataAfter then appends tab padding and column separators to the field
 * names and to every cell. The separator is chosen by the template's separate way, and padding is
 * applied only when that way is "3". dealExportDataBefore makes one TextBatchExportThread per
 * split batch. Each thread's getExportUrl chains the template header, the column header and the
 * data rows into one UTF-8 stream with CRLF line ends. It then uploads that stream as an
 * attachment and returns its URL.
 */
package kd.swc.hsas.business.bankoffer.strategy;

import com.google.common.collect.HashBasedTable;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;
import kd.swc.hsas.common.dto.BankOfferTXTSeparateWayDTO;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
* @描述: 普通TXT文本导出类
*/
public class TextExportService extends BaseExportService {

    private static final Log logger = LogFactory.getLog(TextExportService.TextBatchExportThread.class);

    public TextExportService(DataPackage dataPackage) {
        super(dataPackage);
    }

    /**
     * 组装TXT中的每一条报盘数据
     * @param splitPayDetailIds
     * @param exportFiledDTO
     * @param dataTable
     * @return
     */
    @Override
    public List<List<Object>> getDataList(List<Long> splitPayDetailIds, List<BankOfferExportFiledDTO> exportFiledDTO, HashBasedTable<Long, Integer, Object> dataTable) {
        List<List<Object>> dataList = new ArrayList<>(splitPayDetailIds.size());
        splitPayDetailIds.forEach(payDetailId -> {
            List<Object> list = new ArrayList<>(exportFiledDTO.size());
            exportFiledDTO.forEach(exportFiled -> {
                String fieldSource = exportFiled.getFieldSource();
                Integer seq = exportFiled.getSeq();
                // Source "3" is a running row number. The value is dataList.size()+1 taken before
                // the row is added, so rows are numbered 1, 2, 3 and so on.
                if ("3".equals(fieldSource)) {
                    list.add(seq, String.valueOf(dataList.size()+1));
                } else {
                    // Rows are built by list.add(seq, ...), so seq values must run 0, 1, 2, ... in
                    // field order.
                    Object payDetailObjValue = dataTable.get(payDetailId, seq);
                    payDetailObjValue = payDetailObjValue != null ? payDetailObjValue : "";
                    int fieldLength = exportFiled.getFieldLength();
                    // Unlike the Excel export, every value becomes text here, including thousand
                    // separators when the field asks for them.
                    String fieldValue = dealDataBefore(payDetailObjValue, exportFiled);
                    String fixWay = exportFiled.getFixWay();
                    String fixContent = exportFiled.getFixContent();
                    // Padding or cutting to fieldLength happens only when both the value and the
                    // fix way are non-empty, so empty cells stay empty.
                    if (SWCStringUtils.isNotEmpty(fieldValue) && SWCStringUtils.isNotEmpty(fixWay)) {
                        fieldValue = BankOfferHelper.swallowField(fieldValue, fixWay, fieldLength, fixContent);
                    }
                    list.add(seq, fieldValue);
                }
            });
            dataList.add(list);
        });
        return dataList;
    }

    /**
     * 导出文件前对数据进行处理
     * @param value
     * @param exportFiled
     * @return
     */
    private String dealDataBefore(Object value, BankOfferExportFiledDTO exportFiled) {
        String str;
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation before any thousand separators are added.
            str = ((BigDecimal) value).toPlainString();
        } else {
            str = String.valueOf(value);
        }
        if (exportFiled.getShowThousandth()) {
            return BankOfferHelper.fmtMicrometer(str);
        }
        return str;
    }

    @Override
    public void assembleExportDataAfter(List<List<Object>> dataList, List<BankOfferExportFiledDTO> exportFiledCopy) {
        // 获取txt文件数据分隔符的设置信息
        BankOfferTXTSeparateWayDTO txtSeparateWay = getTXTSeparateWay();
        String separator = getTxTSeparateWay(txtSeparateWay);
        // Only separate way "3" aligns columns with tabs. Widths must be computed first because
        // setTabLength reads each DTO's fieldMaxLength. Separators are appended after the padding,
        // so each one follows the padded text.
        if ("3".equals(txtSeparateWay.getSeparateWay())){
            getFiledMaxLength(dataList, exportFiledCopy);
            setTabLength(dataList, exportFiledCopy);
        }
        setSeparator(dataList, exportFiledCopy, separator);
    }

    @Override
    public List<BaseBankOfferBatchExportThread> dealExportDataBefore(List<BankOfferSplitBatchDTO> splitBatchDTOList) {
        DataPackage dataPackage = getDataPackage();
        BankOfferBatchExportDTO batchExport = dataPackage.getBatchExport();
        DynamicObject bankOfferTpl = dataPackage.getBankOfferTpl();
        RequestContext requestContext = dataPackage.getRequestContext();
        BankOfferSelectTplDTO selectTpl = dataPackage.getSelectTpl();
        List<BaseBankOfferBatchExportThread> exportThreadList = new ArrayList<>(splitBatchDTOList.size());
        splitBatchDTOList.forEach(data -> {
            exportThreadList.add(new TextBatchExportThread(requestContext, data, batchExport, bankOfferTpl, selectTpl));
        });
        return exportThreadList;
    }

    class TextBatchExportThread extends BaseBankOfferBatchExportThread {
        public TextBatchExportThread(RequestContext requestContext, BankOfferSplitBatchDTO splitBatch, BankOfferBatchExportDTO dto,
                                     DynamicObject bankOfferTpl, BankOfferSelectTplDTO selectTpl) {
            super(requestContext, splitBatch, dto, bankOfferTpl, selectTpl);
        }

        @Override
        public String getExportUrl() throws Exception{
            Map<String, String> filedNameMap = splitBatch.getFiledNameMap();
            List<List<Object>> dataList = splitBatch.getDataList();
            // Each call appends ".txt" to the shared fileExportName field.
            fileExportName += ".txt";
            // LinkedHashSet keeps insertion order. ByteArrayInputStream does not override equals,
            // so every stream added is kept, even when two hold the same bytes.
            LinkedHashSet<ByteArrayInputStream> headSet = new LinkedHashSet<ByteArrayInputStream>(16);
            String txtHead = bankOfferTpl.getString("txthead");
            // A non-empty template header has placeholders filled from filedNameMap by
            // extractMessage. It then gets a trailing line feed, and every line feed is turned
            // into CRLF.
            if (SWCStringUtils.isNotEmpty(txtHead)) {
                txtHead = BankOfferHelper.extractMessage(txtHead, null, filedNameMap);
                txtHead += "\n";
                // 换行符统一替换为\r\n
                txtHead = txtHead.replaceAll("\n", "\r\n");
            }
            ByteArrayInputStream inStreamHead = new ByteArrayInputStream(txtHead.getBytes("UTF-8"));
            headSet.add(inStreamHead);
            StringBuilder builder = new StringBuilder();
            // Field names are joined with nothing in between. Any padding or separator must
            // already be part of each name, as setTabLength and setSeparator add through
            // addSeparateToFieldName.
            for (BankOfferExportFiledDTO dto : exportFileDTO) {
                String fieldName = dto.getFieldName();
                builder.append(fieldName);
            }
            builder.append('\n');
            String columnHead = builder.toString();
            columnHead = columnHead.replaceAll("\n", "\r\n");
            ByteArrayInputStream inStreamColumnHead = new ByteArrayInputStream(columnHead.getBytes("UTF-8"));
            headSet.add(inStreamColumnHead);

            // 每500条数据拼接为一个输入流
            List<List<List<Object>>> splitDataList = SWCListUtils.split(dataList, 500);
            for(List<List<Object>> splitList : splitDataList){
                String exportContent = getBatchTextExportContent(splitList);
                exportContent = exportContent.replaceAll("\n", "\r\n");
                ByteArrayInputStream inStream = new ByteArrayInputStream(exportContent.getBytes("UTF-8"));
                headSet.add(inStream);
            }
            Iterator<ByteArrayInputStream> it = headSet.iterator();
            // This adapter exposes the set's iterator to SequenceInputStream, which reads the
            // streams in insertion order: template header, column header, then each chunk.
            Enumeration<ByteArrayInputStream> enumeration = new Enumeration<ByteArrayInputStream>(){
                @Override
                public boolean hasMoreElements() {
                    return it.hasNext();
                }
                @Override
                public ByteArrayInputStream nextElement() {
                    return it.next();
                }
            };
            // try-with-resources closes the sequence stream after the upload, and that also closes
            // any streams it has not yet finished.
            try (SequenceInputStream sis = new SequenceInputStream(enumeration)) {
                return getTxTDownUrl(fileExportName, sis);
            }
        }

        private String getBatchTextExportContent(List<List<Object>> splitList){
            StringBuilder builder = new StringBuilder();
            getTXTTableValue(builder, splitList);
            return builder.toString();
        }

        private void getTXTTableValue(StringBuilder builder, List<List<Object>> splitList) {
            // Cells are joined as they stand, since separators and padding were appended earlier.
            // Each row ends with a line feed that getExportUrl later turns into CRLF.
            for (List<Object> data : splitList) {
                StringBuilder tempBuilder = new StringBuilder();
                for (Object aData : data) {
                    tempBuilder.append(aData);
                }
                tempBuilder.append('\n');
                builder.append(tempBuilder);
            }
        }

    }

    /**
     * 返回txt文件的分隔方式
     * @return
     */
    private BankOfferTXTSeparateWayDTO getTXTSeparateWay() {
        // The template fields separateways, separator, fixlength and isshowseq fill the DTO.
        DynamicObject bankOfferTpl = getDataPackage().getBankOfferTpl();
        String separateWay = bankOfferTpl.getString("separateways");
        String separator = bankOfferTpl.getString("separator");
        int fixLength = bankOfferTpl.getInt("fixlength");
        Boolean isShowSeq = bankOfferTpl.getBoolean("isshowseq");
        return new BankOfferTXTSeparateWayDTO(separateWay, separator, fixLength, isShowSeq);
    }

    /**
     * 获取分隔类型
     * @param txtSeparateWay
     * @return
     */
    private String getTxTSeparateWay(BankOfferTXTSeparateWayDTO txtSeparateWay) {
        String separateWay = txtSeparateWay.getSeparateWay();
        // Way "5" uses the template's own separator string. Way "4" uses fixLength spaces; for
        // example, fixLength 3 gives "   ". Any other code is looked up in
        // BankOfferHelper.getSeparateDropDownMap().
        if ("5".equals(separateWay)) {
            return txtSeparateWay.getSeparator();
        } else if ("4".equals(separateWay)) {
            Integer fixLength = txtSeparateWay.getFixLength();
            StringBuilder separator = new StringBuilder();
            for(int i = 0; i < fixLength; i++){
                separator.append(' ');
            }
            return separator.toString();
        }
        return (String)BankOfferHelper.getSeparateDropDownMap().get(separateWay);
    }

    /**
     * 计算出数据和标题栏的每一列的最大长度
     * @param dataList
     * @param exportFiledDTO
     */
    private void getFiledMaxLength(List<List<Object>> dataList, List<BankOfferExportFiledDTO> exportFiledDTO) {
        // Each field's width is the larger of its name's length and its longest value, both
        // measured by BankOfferHelper.length.
        for (BankOfferExportFiledDTO dto : exportFiledDTO) {
            // 字段名称长度
            String fieldName = dto.getFieldName();
            int fieldNameLength = BankOfferHelper.length(fieldName);
            // 字段对应所有值的最大长度
            int fieldValueLength = getFieldValueMaxLength(dataList, dto.getSeq());
            int maxLength = fieldNameLength > fieldValueLength ? fieldNameLength : fieldValueLength;
            // tab符个数计算：长度/8向上取整，长度恰为8的倍数时多加一个tab。当前列的最大长度则为tab个数*8
            if (maxLength % 8 == 0) {
                maxLength += 8;
            }
            double maxTabNum = Math.ceil(maxLength / 8f);
            maxLength = (int) (8 * maxTabNum);
            dto.setFieldMaxLength(maxLength);
        }
    }

    /**
     * 获取字段的最大长度值
     * @param dataList
     * @param seq
     * @return
     */
    private int getFieldValueMaxLength(List<List<Object>> dataList, Integer seq) {
        // An empty dataList gives 0, so the width then comes from the field name alone.
        int maxLength = 0;
        for (List<Object> list : dataList) {
            Object payDetailObjValue = list.get(seq);
            // A null cell is measured as " ".
            String payDetailValue = payDetailObjValue != null ? payDetailObjValue.toString() : " ";
            int length = BankOfferHelper.length(payDetailValue);
            if(length > maxLength) {
                maxLength = length;
            }
        }
        return maxLength;
    }

    /**
     * 补齐文本中的各个tab符没对齐的列
     * @param dataList
     * @param exportFiledDTO
     */
    private void setTabLength(List<List<Object>> dataList, List<BankOfferExportFiledDTO> exportFiledDTO) {
        for (BankOfferExportFiledDTO dto : exportFiledDTO) {
            Integer seq = dto.getSeq();
            int fieldMaxLength = dto.getFieldMaxLength();
            String fieldName = dto.getFieldName();
            // The field name and every value in this column get the tab string that
            // BankOfferHelper.getTabString returns for their own length and fieldMaxLength, so
            // padding fills each entry out to the column width.
            dto.addSeparateToFieldName(BankOfferHelper.getTabString(BankOfferHelper.length(fieldName), fieldMaxLength));
            dataList.forEach(data -> {
                // Cells are replaced in place, turning each into a String.
                String val = String.valueOf(data.get(seq));
                data.set(seq, val + BankOfferHelper.getTabString(BankOfferHelper.length(val), fieldMaxLength));
            });
        }
    }

    /**
     * 为文本文件的每一列数据设置列分隔符
     * @param dataList
     * @param exportFiledDTO
     * @param separator
     */
    private void setSeparator(List<List<Object>> dataList, List<BankOfferExportFiledDTO> exportFiledDTO, String separator) {
        // The loop stops before the last field, so the last column gets no trailing separator. An
        // empty field list gives a bound of -1, and nothing changes. The index walks the field
        // list, while seq picks the cell.
        for (int index = 0; index < exportFiledDTO.size() - 1; index++) {
            BankOfferExportFiledDTO dto = exportFiledDTO.get(index);
            Integer seq = dto.getSeq();
            dto.addSeparateToFieldName(separator);
            dataList.forEach(data -> {
                String val = String.valueOf(data.get(seq));
                data.set(seq, val + separator);
            });
        }
    }

    /**
     * 获取txt文档下载路径
     * @param fileName
     * @param sis
     * @return
     */
    private String getTxTDownUrl(String fileName, SequenceInputStream sis) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // The stored path combines tenant id, account id, a random UUID and the file name, so two
        // uploads with the same file name get different paths.
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                UUID.randomUUID().toString(), fileName);
        FileItem item = new FileItem(fileName, pathParam, sis);
        // upload returns the stored path, which UrlService turns into the full download URL.
        String path = fileService.upload(item);
        return UrlService.getAttachmentFullUrl(path);
    }
}
