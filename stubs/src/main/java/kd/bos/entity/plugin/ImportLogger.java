// Stand-in for the host platform's import logger: collects the error messages of each imported row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();

    public synchronized ImportLogger log(Integer rowIndex, String message) {
        rowErrors.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Error messages by row index, in row order. */
    public synchronized Map<Integer, List<String>> getRowErrors() {
        return new TreeMap<>(rowErrors);
    }
}
