// Stand-in host: the one in-memory store, keyed by entity name, behind every data call of the stand-ins.
// Saved objects are copied in; queries hand out copies. It records which rows a run wrote. Its rows are
// also the rows of their SQL tables (TableSync), and a transaction (TX) undoes its changes on rollback.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> WRITTEN = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> DELETED = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        WRITTEN.clear();
        DELETED.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    // ---- writing ----

    /** Inserts new objects (ids handed out where missing) and merges the given properties into existing ones. */
    public static Object[] save(DynamicObject... objects) {
        Object[] ids = new Object[objects.length];
        List<DynamicObject> saved = new ArrayList<>();
        synchronized (DataStore.class) {
            for (int i = 0; i < objects.length; i++) {
                DynamicObject object = objects[i];
                String entity = object.getDataEntityType().getName();
                assignIds(object);
                Object id = key(object.getPkValue());
                touch(entity, id);
                DynamicObject stored = table(entity).get(id);
                if (stored == null) {
                    for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                        if (property instanceof kd.bos.entity.property.CreateDateProp && object.get(property.getName()) == null) {
                            object.set(property.getName(), new Date());
                        }
                    }
                    table(entity).put(id, stored = copy(object));
                } else {
                    for (String name : object.valueNames()) {
                        stored.set(name, copyValue(object.get(name)));
                    }
                }
                WRITTEN.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
                ids[i] = object.getPkValue();
                saved.add(copy(stored));
            }
        }
        // the store's rows are also its tables' rows; written outside the lock, as the database may wait on a row lock
        saved.forEach(TableSync::write);
        return ids;
    }

    /** Loads rows as they are, without counting them as written (the run's input); a row the input's SQL
     * loaded takes the given properties. */
    public static void load(DynamicObject object) {
        DynamicObject stored;
        synchronized (DataStore.class) {
            assignIds(object);
            stored = table(object.getDataEntityType().getName()).putIfAbsent(key(object.getPkValue()), object);
            for (String name : stored == null ? Collections.<String>emptySet() : object.valueNames()) {
                stored.set(name, object.get(name));
            }
            stored = copy(stored == null ? object : stored);
        }
        TableSync.write(stored);
    }

    /** The run's input is loaded: what loading wrote does not count as written by the run. */
    public static synchronized void forgetWrites() {
        WRITTEN.clear();
        DELETED.clear();
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        synchronized (DataStore.class) {
            for (DynamicObject row : rows(entity)) {
                if (QFilter.testAll(filters, row)) {
                    Object id = key(row.getPkValue());
                    touch(entity, id);
                    table(entity).remove(id);
                    DELETED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
                    ids.add(id);
                }
            }
        }
        TableSync.delete(entity, ids);
        return ids.size();
    }

    // ---- rows read back from the tables, and undone by a transaction ----

    static DynamicObject stored(String entity, Object id) {
        return table(entity).get(key(id));
    }

    /** A row as given SQL left it in its tables (null: gone), counted as written (deleted) by the run. */
    static synchronized void pulled(String entity, Object id, DynamicObject row) {
        touch(entity, id);
        if (row == null) {
            table(entity).remove(id);
            DELETED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
        } else {
            assignIds(row);
            table(entity).put(id, row);
            WRITTEN.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
        }
    }

    /** Before a row changes in a transaction: the transaction keeps how the row and its bookkeeping stood
     * (first change only), to put them back on rollback. */
    private static void touch(String entity, Object id) {
        kd.bos.db.tx.TXHandle scope = kd.bos.db.tx.TX.current();
        if (scope != null) {
            scope.remember(entity + "#" + id, () -> {
                DynamicObject before = table(entity).containsKey(id) ? copy(table(entity).get(id)) : null;
                boolean written = WRITTEN.containsKey(entity) && WRITTEN.get(entity).contains(id);
                boolean deleted = DELETED.containsKey(entity) && DELETED.get(entity).contains(id);
                return () -> restore(entity, id, before, written, deleted);
            });
        }
    }

    private static synchronized void restore(String entity, Object id, DynamicObject before, boolean written, boolean deleted) {
        if (before == null) {
            table(entity).remove(id);
        } else {
            table(entity).put(id, before);
        }
        for (Map<String, Set<Object>> marks : Arrays.asList(WRITTEN, DELETED)) {
            if (marks == WRITTEN ? written : deleted) {
                marks.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
            } else if (marks.containsKey(entity) && marks.get(entity).remove(id) && marks.get(entity).isEmpty()) {
                marks.remove(entity);
            }
        }
    }

    private static void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || Values.toLong(id) == 0L) {
            object.set(object.getDataEntityType().getPrimaryKey().getName(), newId());
        } else {
            IDS.accumulateAndGet(Values.toLong(id), Math::max);
        }
        for (String name : object.valueNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    assignIds(entryRow);
                }
            }
        }
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    // ---- reading ----

    public static synchronized DynamicObject[] query(String entity, String select, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> found = find(entity, filters, orderBy, top);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(found.get(i));
        }
        return result;
    }

    /** Flat rows keyed by the selected names ("a.b", or the alias of "a.b as c"); one row per entry row
     * when the selection reaches into an entry. */
    public static synchronized DynamicObjectCollection queryFlat(String entity, String select, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = selectFields(entity, select);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        String entry = null;
        for (String[] field : fields) {
            String root = field[0].split("\\.")[0];
            if (field[0].contains(".") && EntityMetadataCache.getDataEntityType(entity)
                    .getProperty(root) instanceof EntryProp) {
                entry = root;
                break;
            }
        }
        for (DynamicObject row : find(entity, filters, orderBy, -1)) {
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(row);
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    DynamicObject view = shallow(row);
                    DynamicObjectCollection only = new DynamicObjectCollection(null, view);
                    only.add(entryRow);
                    view.set(entry, only);
                    if (QFilter.testAll(filters, view)) {
                        views.add(view);
                    }
                }
            }
            for (DynamicObject view : views) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String[] field : fields) {
                    Object value = path(view, field[0]);
                    flat.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
                if (top > 0 && result.size() >= top) {
                    return result;
                }
            }
        }
        return result;
    }

    private static List<String[]> selectFields(String entity, String select) {
        List<String[]> fields = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                fields.add(new String[] {property.getName(), property.getName()});
            }
            return fields;
        }
        for (String part : select.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+(?i:as)\\s+|\\s+");
            fields.add(new String[] {words[0], words.length > 1 ? words[words.length - 1] : words[0]});
        }
        return fields;
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : queried(entity)) {
            if (QFilter.testAll(filters, row)) {
                found.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(comparator(orderBy));
        }
        return top > 0 && found.size() > top ? found.subList(0, top) : found;
    }

    /** The rows a query reads: a query entity's are the rows of the entity it stands over (its select paths,
     * such as "salaryfilehis.person.name", read on them through the references). */
    private static Collection<DynamicObject> queried(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String source = type instanceof QueryEntityType ? ((QueryEntityType) type).getSource() : null;
        return table(source == null ? entity : source).values();
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = path(a, words[0]);
                Object y = path(b, words[0]);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                return Values.compare(x, y);
            };
            result = result.thenComparing(desc ? one.reversed() : one);
        }
        return result;
    }

    // ---- paths and references ----

    /** The first value at a dotted path, or null. */
    public static Object path(DynamicObject row, String path) {
        List<Object> values = pathValues(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** All values at a dotted path: through references (resolved from the store when they hold only an
     * id) and through entries (one value per row). */
    public static List<Object> pathValues(DynamicObject row, String path) {
        List<Object> current = new ArrayList<>();
        List<Object> owners = current;
        String[] segments = path.split("\\.");
        // an entry's field named without its entry (field names are unique in an entity): read on the entry's rows
        String entry = entryOf(row, segments[0]);
        current.add(entry == null ? row : row.get(entry));
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                for (Object item : value instanceof DynamicObjectCollection ? (Collection<?>) value
                        : Collections.singletonList(value)) {
                    if (item instanceof DynamicObject) {
                        DynamicObject object = (DynamicObject) item;
                        next.add(object.valueNames().contains(segments[i].toLowerCase()) || i == 0 ? object.get(segments[i])
                                : full(object).get(segments[i]));
                    } else if (item != null && "id".equalsIgnoreCase(segments[i])) {
                        next.add(item);
                    } else if (item != null && i > 0) {
                        DynamicObject ref = resolve(owners, segments[i - 1], item);
                        next.add(ref == null ? null : ref.get(segments[i]));
                    }
                }
            }
            owners = current;
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object value : current) {
            if (value instanceof DynamicObjectCollection) {
                result.addAll((DynamicObjectCollection) value);
            } else {
                result.add(value);
            }
        }
        return result;
    }

    private static String entryOf(DynamicObject row, String name) {
        if (row.getDataEntityType().getProperty(name) != null || row.valueNames().contains(name.toLowerCase())) {
            return null;
        }
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private static DynamicObject resolve(List<Object> owners, String property, Object id) {
        for (Object owner : owners) {
            if (owner instanceof DynamicObjectCollection && !((DynamicObjectCollection) owner).isEmpty()) {
                owner = ((DynamicObjectCollection) owner).get(0);
            }
            if (owner instanceof DynamicObject) {
                IDataEntityProperty p = ((DynamicObject) owner).getDataEntityType().getProperty(property);
                if (p instanceof BasedataProp) {
                    return reference(((BasedataProp) p).getBaseEntityId(), id);
                }
            }
        }
        return null;
    }

    /** The stored object of a reference that holds only some of its properties, or the object itself. */
    private static DynamicObject full(DynamicObject reference) {
        String entity = reference.getDataEntityType().getName();
        synchronized (DataStore.class) {
            DynamicObject stored = TABLES.containsKey(entity) ? table(entity).get(key(reference.getPkValue())) : null;
            return stored != null ? stored : reference;
        }
    }

    /** A copy of the named value of the object's stored row, when the object is another copy of that row. */
    public static synchronized Object storedValue(DynamicObject object, String name) {
        String pk = object.getDataEntityType().getPrimaryKey().getName().toLowerCase();
        Map<Object, DynamicObject> table = TABLES.get(object.getDataEntityType().getName());
        if (table == null || !object.valueNames().contains(pk)) {
            return null;
        }
        DynamicObject stored = table.get(key(object.get(pk)));
        return stored == null || stored == object || !stored.valueNames().contains(name) ? null
                : copyValue(stored.get(name));
    }

    /** The referenced object: a copy of the stored row, or a bare object holding only the id. */
    public static synchronized DynamicObject reference(String entity, Object id) {
        DynamicObject stored = entity == null ? null : table(entity).get(key(id));
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject bare = new DynamicObject(entity == null ? new DynamicObjectType("ref")
                : EntityMetadataCache.getDataEntityType(entity));
        bare.set("id", id);
        return bare;
    }

    // ---- copies and types ----

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (String name : source.valueNames()) {
            target.set(name, copyValue(source.get(name)));
        }
        return target;
    }

    private static DynamicObject shallow(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (String name : source.valueNames()) {
            target.set(name, source.get(name));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType(), null);
            for (DynamicObject row : source) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The property that a new name gets on a type without metadata, from the first value set. */
    public static DynamicProperty propertyFor(String name, Object value) {
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            EntryProp entry = new EntryProp();
            entry.setDynamicCollectionItemPropertyType(((DynamicObjectCollection) value).getDynamicObjectType());
            property = entry;
        } else if (value instanceof DynamicObject) {
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
            property = ref;
        } else if (value instanceof Date) {
            property = new DateProp();
        } else if (value instanceof BigDecimal) {
            property = new DecimalProp();
        } else if (value instanceof Long || value instanceof Integer) {
            property = new LongProp();
        } else if (value instanceof Boolean) {
            property = new BooleanProp();
        } else if (value instanceof String) {
            property = new TextProp();
        } else {
            property = new DynamicProperty(name, Object.class);
        }
        property.setName(name);
        return property;
    }

    // ---- what a run wrote ----

    public static synchronized Map<String, List<DynamicObject>> written() {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Object>> entry : WRITTEN.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object id : entry.getValue()) {
                DynamicObject row = table(entry.getKey()).get(id);
                if (row != null) {
                    rows.add(row);
                }
            }
            result.put(entry.getKey(), rows);
        }
        return result;
    }

    public static synchronized Map<String, Set<Object>> deleted() {
        return new LinkedHashMap<>(DELETED);
    }
}
