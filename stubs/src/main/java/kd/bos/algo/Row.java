// Stand-in for the host platform's query result row: values by column name (any case) or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import host.Values;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Object> ordered = new ArrayList<>();

    public Row(Map<String, Object> columns) {
        values.putAll(columns);
        ordered.addAll(columns.values());
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object get(int index) {
        return ordered.get(index);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Values.toLong(value);
    }

    public Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : Values.toLong(value);
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : (int) Values.toLong(value);
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : Values.toBool(value);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    /** The columns in their order, by the names they were read under. */
    public Map<String, Object> columns() {
        return new java.util.LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
