// Stand-in for the host platform's spreadsheet reader: reads the first sheet with Apache POI and hands each row to a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.SAXException;

public class ExcelReader {

    private final DataFormatter formatter = new DataFormatter();

    /** Hands every row of the first sheet, in order, to the handler, then ends the document. */
    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            handler.setRowCount(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1);
            handler.startDocument();
            for (Row row : sheet) {
                if (handler.isInterrupt()) {
                    break;
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), cellTexts(row)));
            }
            handler.endDocument();
        }
    }

    private Map<Integer, String> cellTexts(Row row) {
        Map<Integer, String> texts = new TreeMap<>();
        for (Cell cell : row) {
            String text = cellText(cell);
            if (text != null && !text.trim().isEmpty()) {
                texts.put(cell.getColumnIndex(), text);
            }
        }
        return texts;
    }

    private String cellText(Cell cell) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue()).replace(" 00:00:00", "");
        }
        if (type == CellType.NUMERIC) {
            return new java.math.BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
        }
        if (cell.getCellType() == CellType.FORMULA) {
            return type == CellType.STRING ? cell.getStringCellValue() : formatter.formatCellValue(cell);
        }
        return formatter.formatCellValue(cell);
    }
}
