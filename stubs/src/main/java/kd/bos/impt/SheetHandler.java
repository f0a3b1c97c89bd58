// Stand-in for the host platform's sheet handler: receives the rows of a spreadsheet one by one from ExcelReader.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {

    private int rowCount;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    /** Number of rows of the sheet being read, known before the first row is handled. */
    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** Asks the reader to stop before the next row. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** One sheet row: its 0-based row number and its non-empty cell texts by 0-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data == null ? new TreeMap<>() : data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int column) {
            return data.get(column);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }
}
