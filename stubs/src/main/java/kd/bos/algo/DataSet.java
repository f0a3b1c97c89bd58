// Stand-in for the host platform's query result set: the rows read at once, walked with hasNext/next.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();
    private int position;

    public DataSet(List<Row> rows) {
        this.rows.addAll(rows);
    }

    /** A data set over flat query rows (see host.DataStore.queryFlat). */
    public DataSet(Iterable<DynamicObject> flatRows) {
        for (DynamicObject flat : flatRows) {
            Map<String, Object> columns = new LinkedHashMap<>();
            for (String name : flat.valueNames()) {
                columns.put(name, flat.get(name));
            }
            rows.add(new Row(columns));
        }
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
