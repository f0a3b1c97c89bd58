/*
 * Turns a header map into the list form used for columns, and stores an SXSSF workbook as a file.
 * writeFile buffers the whole workbook in memory, wraps the bytes in an input stream and hands
 * them, under an .xlsx name, to StreamUtil.storeFile. storeFile wraps writeFile and turns any
 * failure into null.
 */
package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.stream.StreamUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出数据公共方法：表头转换、工作薄存为附件
 */
public class SWCExportDataHelper {

    private static final Log LOGGER = LogFactory.getLog(SWCExportDataHelper.class);

    private static final String SUFFIX = ".xlsx";

    private SWCExportDataHelper() {
    }

    /**
     * 表头 {字段: 名称} 按顺序转为列表，每列一个 {key, name}
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        List<Map<String, String>> headList = new ArrayList<>(headers == null ? 0 : headers.size());
        if (headers == null) {
            return headList;
        }
        // The order follows the map's iteration order, so a LinkedHashMap keeps the header order
        // and a HashMap does not.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Map<String, String> head = new HashMap<>(2);
            head.put("key", entry.getKey());
            head.put("name", entry.getValue());
            headList.add(head);
        }
        return headList;
    }

    /**
     * 工作薄存为附件，返回下载地址；写出失败时抛出异常
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = null;
        try {
            wb.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The suffix is added when missing, so "report" becomes "report.xlsx".
            String name = fileName != null && fileName.endsWith(SUFFIX) ? fileName : fileName + SUFFIX;
            return StreamUtil.storeFile(name, inStream);
        } finally {
            // Runs on success and failure alike, so both byte streams are closed.
            StreamUtil.closeSafely(outStream, inStream);
        }
    }

    /**
     * 工作薄存为附件，失败时返回 null
     */
    public static String storeFile(SXSSFWorkbook wb, String fileName) {
        try {
            return writeFile(wb, fileName);
        } catch (Exception e) {
            LOGGER.error("storeFile error", e);
            return null;
        }
    }
}
