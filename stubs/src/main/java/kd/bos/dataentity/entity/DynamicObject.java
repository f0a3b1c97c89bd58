// Stand-in for the host platform's dynamic object: a property bag typed by a DynamicObjectType.
// A reference holds a nested DynamicObject (or only its id, resolved through the store on read);
// an entry holds a DynamicObjectCollection. Dotted names walk through references ("salaryfile.id").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {

    /** A multi-reference row's "fbasedataid_id" is the id of its "fbasedataid", not a value of its own. */
    private static final String REF_ID = "fbasedataid_id";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("dynamic");
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set(this.type.getPrimaryKey().getName(), pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Names of the properties that hold a value, in the order they were set. */
    public java.util.Set<String> valueNames() {
        return values.keySet();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String k = key(name);
        if (REF_ID.equals(k)) {
            Object ref = get("fbasedataid");
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (values.containsKey(k)) {
            return values.get(k);
        }
        if (name.indexOf('.') > 0) {
            return DataStore.path(this, name);
        }
        // A stored object loaded with only some of its properties (a reference holding its id) reads the
        // others from the store, as a loaded reference holds them; the value is kept on the object.
        Object stored = DataStore.storedValue(this, k);
        if (stored != null) {
            values.put(k, stored);
            return stored;
        }
        IDataEntityProperty property = type.getProperty(name);
        // an entry, or a multi-reference field (an entry of rows holding "fbasedataid"), is empty until filled
        DynamicObjectType rowType = property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                : property instanceof kd.bos.entity.property.MulBasedataProp
                        ? ((kd.bos.entity.property.MulBasedataProp) property).getDynamicCollectionItemPropertyType() : null;
        if (rowType != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
            values.put(k, rows);
            return rows;
        }
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDefValue() : null;
    }

    public void set(String name, Object value) {
        if (REF_ID.equals(key(name))) {
            if (Values.toLong(get(REF_ID)) != Values.toLong(value)) {
                set("fbasedataid", value); // the reference by its id, read from the store
            }
            return;
        }
        if (type.getProperty(name) == null) {
            type.registerProperty(DataStore.propertyFor(name, value));
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((DynamicObjectCollection) value).getDynamicObjectType(), this, (DynamicObjectCollection) value);
            value = rows;
        }
        values.put(key(name), value);
    }

    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        if (Values.toLong(value) == 0L) {
            return null;
        }
        IDataEntityProperty property = type.getProperty(name);
        String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
        return DataStore.reference(entity, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (name.indexOf('.') > 0 && !values.containsKey(key(name))) {
            // an entry reached through a reference ("periodtype.entryentity"): its rows
            DynamicObjectCollection reached = new DynamicObjectCollection(new DynamicObjectType(name), null);
            for (Object row : DataStore.pathValues(this, name)) {
                if (row instanceof DynamicObject) {
                    reached.add(DataStore.copy((DynamicObject) row));
                }
            }
            return reached;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        set(name, rows);
        return rows;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
