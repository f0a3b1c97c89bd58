// Stand-in host: keeps the entity store and the SQL tables one database, as the platform stores an entity
// in its tables. Entity E lives in table t_E where the schema declares it, and in the further tables that
// its metadata names under "tables" (an extension table of its rows: "", or the table of an entry: the
// entry's name). Columns follow the platform's naming: fid the id (in an entry table fentryid the entry
// row's id and fid its parent's), f<prop> a property, f<prop>id the id of reference <prop>; booleans are
// '1'/'0'. A column that no property names becomes one (f<prop>: <prop>); properties with no column stay
// in the store.
// The store writes its rows through to the tables; after given SQL that writes, the tables it names are
// read back into the store.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public final class TableSync {

    private static final Pattern NAMED = Pattern.compile("(?i)\\b(?:from|into|update|join|table)\\s+([a-z_][\\w]*)");
    private static Map<String, Table> byName;
    private static Map<String, List<Table>> byEntity;

    /** A table of an entity: its main or extension table (entry null), or the table of one entry. */
    private static final class Table {
        final String name;
        final String entity;
        final String entry;
        final List<String> columns = new ArrayList<>();

        Table(String name, String entity, String entry) {
            this.name = name;
            this.entity = entity;
            this.entry = entry == null || entry.isEmpty() ? null : entry;
        }
    }

    private TableSync() {
    }

    // ---- store to tables ----

    /** Writes the mapped columns of a stored row to its tables (upsert by id; an entry's rows replaced). */
    static void write(DynamicObject row) {
        List<Table> tables = index().get(row.getDataEntityType().getName());
        if (tables == null) {
            return;
        }
        Connection connection = DB.threadConnection();
        Object id = row.getPkValue();
        for (Table table : tables) {
            if (table.entry == null) {
                Map<String, Object> values = columns(table, row, false);
                if (!values.isEmpty() || table.name.equals("t_" + table.entity)) {
                    values.put("fid", id);
                    run(connection, "MERGE INTO " + table.name + " (" + String.join(", ", values.keySet()) + ") KEY (fid) VALUES ("
                            + marks(values.size()) + ")", values.values());
                }
            } else if (row.valueNames().contains(table.entry.toLowerCase())) {
                run(connection, "DELETE FROM " + table.name + " WHERE fid = ?", Collections.singletonList(id));
                for (DynamicObject entryRow : row.getDynamicObjectCollection(table.entry)) {
                    Map<String, Object> values = columns(table, entryRow, true);
                    values.put("fid", id);
                    if (table.columns.contains("fentryid")) {
                        values.put("fentryid", entryRow.getPkValue());
                    }
                    run(connection, "INSERT INTO " + table.name + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                            + marks(values.size()) + ")", values.values());
                }
            }
        }
    }

    static void delete(String entity, Collection<Object> ids) {
        List<Table> tables = index().get(entity);
        for (int i = 0; tables != null && i < tables.size(); i++) {
            for (Object id : ids) {
                run(DB.threadConnection(), "DELETE FROM " + tables.get(i).name + " WHERE fid = ?", Collections.singletonList(id));
            }
        }
    }

    private static Map<String, Object> columns(Table table, DynamicObject object, boolean entryRow) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String column : table.columns) {
            DynamicProperty property = property(object.getDataEntityType(), column, entryRow);
            if (property != null && !"id".equals(property.getName())
                    && object.valueNames().contains(property.getName().toLowerCase())) {
                Object value = object.get(property.getName());
                values.put(column, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof Boolean ? (Boolean) value ? "1" : "0"
                        : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
            }
        }
        return values;
    }

    // ---- tables to store ----

    /** After given SQL that writes: reads the mapped tables that it names back into the store. */
    public static void pull(Connection connection, String sql) {
        Set<String> named = new LinkedHashSet<>();
        for (Matcher matcher = NAMED.matcher(sql); matcher.find(); ) {
            named.add(matcher.group(1).toLowerCase());
        }
        index();
        for (String name : named) {
            Table table = byName.get(name);
            if (table == null) {
                continue;
            }
            List<Map<String, Object>> rows = select(connection, "SELECT * FROM " + name);
            synchronized (DataStore.class) {
                if (table.entry == null) {
                    pullRows(table, rows);
                } else {
                    pullEntries(table, rows);
                }
            }
        }
    }

    private static void pullRows(Table table, List<Map<String, Object>> rows) {
        Set<Object> present = new HashSet<>();
        for (Map<String, Object> row : rows) {
            if (row.get("fid") == null) {
                continue;
            }
            Long id = Values.toLong(row.get("fid"));
            present.add(id);
            DynamicObject stored = DataStore.stored(table.entity, id);
            DynamicObject next = stored == null ? DataStore.newObject(table.entity) : DataStore.copy(stored);
            next.set("id", id);
            if (apply(next, row, false) || stored == null) {
                DataStore.pulled(table.entity, id, next);
            }
        }
        if (table.name.equals("t_" + table.entity)) {
            for (DynamicObject stored : DataStore.rows(table.entity)) {
                if (!present.contains(Values.toLong(stored.getPkValue()))) {
                    DataStore.pulled(table.entity, Values.toLong(stored.getPkValue()), null);
                }
            }
        }
    }

    private static void pullEntries(Table table, List<Map<String, Object>> rows) {
        Map<Long, List<Map<String, Object>>> byParent = new LinkedHashMap<>();
        for (DynamicObject stored : DataStore.rows(table.entity)) {
            byParent.put(Values.toLong(stored.getPkValue()), new ArrayList<>());
        }
        for (Map<String, Object> row : rows) {
            byParent.computeIfAbsent(Values.toLong(row.get("fid")), k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<Long, List<Map<String, Object>>> parent : byParent.entrySet()) {
            DynamicObject stored = DataStore.stored(table.entity, parent.getKey());
            if (stored != null && parent.getValue().isEmpty() && !stored.valueNames().contains(table.entry.toLowerCase())) {
                continue;
            }
            DynamicObject next = stored == null ? DataStore.newObject(table.entity) : DataStore.copy(stored);
            next.set("id", parent.getKey());
            DynamicObjectType rowType = ((EntryProp) next.getDataEntityType().getProperty(table.entry))
                    .getDynamicCollectionItemPropertyType();
            DynamicObjectCollection old = next.getDynamicObjectCollection(table.entry);
            DynamicObjectCollection fresh = new DynamicObjectCollection(rowType, next);
            boolean changed = stored == null || old.size() != parent.getValue().size();
            for (int i = 0; i < parent.getValue().size(); i++) {
                Map<String, Object> row = parent.getValue().get(i);
                Object entryId = row.get("fentryid");
                DynamicObject entryRow = null;
                for (DynamicObject candidate : old) {
                    if (entryId != null && Values.toLong(candidate.getPkValue()) == Values.toLong(entryId)) {
                        entryRow = candidate;
                    }
                }
                if (entryId == null && i < old.size()) {
                    entryRow = old.get(i); // an entry table without entry ids: its rows in their order
                }
                if (entryRow == null) {
                    entryRow = new DynamicObject(rowType);
                    entryRow.set("id", entryId == null ? null : Values.toLong(entryId));
                }
                changed |= old.indexOf(entryRow) != i | apply(entryRow, row, true);
                fresh.add(entryRow);
            }
            if (changed) {
                next.set(table.entry, fresh);
                DataStore.pulled(table.entity, parent.getKey(), next);
            }
        }
    }

    /** Sets the properties that the row's columns map to, where they differ; answers whether any did. */
    private static boolean apply(DynamicObject object, Map<String, Object> row, boolean entryRow) {
        boolean changed = false;
        for (Map.Entry<String, Object> column : row.entrySet()) {
            DynamicProperty property = property(object.getDataEntityType(), column.getKey(), entryRow);
            if (property == null && column.getValue() != null && column.getKey().startsWith("f")
                    && !(entryRow && "fid".equals(column.getKey()))) {
                // a column that no property names yet becomes one, by the naming: f<prop>
                property = DataStore.propertyFor(column.getKey().substring(1), value(null, column.getValue()));
                object.getDataEntityType().registerProperty(property);
            }
            if (property == null || "id".equals(property.getName())) {
                continue;
            }
            Object value = value(property, column.getValue());
            boolean held = object.valueNames().contains(property.getName().toLowerCase());
            Object old = held ? object.get(property.getName()) : null;
            if (held ? old == null ? value != null : value == null || Values.compare(old, value) != 0 : value != null) {
                object.set(property.getName(), value);
                changed = true;
            }
        }
        return changed;
    }

    private static Object value(DynamicProperty property, Object column) {
        Class<?> type = property == null ? null : property.getPropertyType();
        if (column == null) {
            return null;
        }
        if (type == Boolean.class) {
            return Values.toBool(column);
        }
        if (type == Long.class || type == DynamicObject.class) {
            return Values.toLong(column);
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(column);
        }
        if (column instanceof Date) {
            return new Date(((Date) column).getTime());
        }
        if (type == String.class) {
            return column.toString();
        }
        return column instanceof Integer || column instanceof Short ? (Object) ((Number) column).longValue() : column;
    }

    // ---- naming ----

    /** The property of a column: fid the id (fentryid in an entry table), f<prop>, or f<prop>id of a reference. */
    private static DynamicProperty property(DynamicObjectType type, String column, boolean entryRow) {
        if (column.equals(entryRow ? "fentryid" : "fid")) {
            return type.getProperty("id");
        }
        if (entryRow && column.equals("fid") || !column.startsWith("f")) {
            return null;
        }
        String name = column.substring(1);
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("id")) {
            property = type.getProperty(name.substring(0, name.length() - 2));
        }
        return property == null || property.getPropertyType() == DynamicObjectCollection.class
                || property instanceof EntryProp ? null : property;
    }

    /** The tables of each entity: the schema's tables with a fid column, t_E for entity E, and those that
     * metadata files declare under "tables". */
    private static synchronized Map<String, List<Table>> index() {
        if (byEntity != null) {
            return byEntity;
        }
        Map<String, String[]> declared = new LinkedHashMap<>();
        try {
            java.util.Enumeration<java.net.URL> folders = TableSync.class.getClassLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                for (java.io.File file : new java.io.File(folders.nextElement().toURI()).listFiles()) {
                    String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                    JSONObject tables = text.contains("\"tables\"") ? JSON.parseObject(text).getJSONObject("tables") : null;
                    for (String name : tables == null ? Collections.<String>emptySet() : tables.keySet()) {
                        declared.put(name.toLowerCase(), new String[] {file.getName().replace(".json", ""), tables.getString(name)});
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("metadata tables: " + e.getMessage(), e);
        }
        Map<String, Table> tables = new LinkedHashMap<>();
        for (Map<String, Object> column : select(DB.connection(), "SELECT c.TABLE_NAME, c.COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS c"
                + " JOIN INFORMATION_SCHEMA.TABLES t ON t.TABLE_NAME = c.TABLE_NAME AND t.TABLE_SCHEMA = c.TABLE_SCHEMA"
                + " WHERE t.TABLE_SCHEMA = 'PUBLIC' AND t.TABLE_TYPE = 'BASE TABLE' ORDER BY c.TABLE_NAME, c.ORDINAL_POSITION")) {
            String name = column.get("table_name").toString().toLowerCase();
            String[] owner = declared.get(name);
            if (owner == null && !name.startsWith("t_")) {
                continue;
            }
            tables.computeIfAbsent(name, k -> owner != null ? new Table(name, owner[0], owner[1])
                    : new Table(name, name.substring(2), null)).columns.add(column.get("column_name").toString().toLowerCase());
        }
        byName = new LinkedHashMap<>();
        byEntity = new LinkedHashMap<>();
        for (Table table : tables.values()) {
            if (table.columns.contains("fid") && (table.entry == null
                    || EntityMetadataCache.getDataEntityType(table.entity).getProperty(table.entry) instanceof EntryProp)) {
                byName.put(table.name, table);
                byEntity.computeIfAbsent(table.entity, k -> new ArrayList<>()).add(table);
            }
        }
        return byEntity;
    }

    // ---- JDBC ----

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static void run(Connection connection, String sql, Collection<Object> params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int i = 0;
            for (Object param : params) {
                statement.setObject(++i, param instanceof Date ? new java.sql.Timestamp(((Date) param).getTime()) : param);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static List<Map<String, Object>> select(Connection connection, String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }
}
