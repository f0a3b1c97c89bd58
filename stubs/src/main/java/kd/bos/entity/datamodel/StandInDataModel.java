// Stand-in for the host platform's form data model: one data entity whose values are read and set by name, entry rows as collections.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class StandInDataModel implements IDataModel {

    private final String entityName;
    private DynamicObject dataEntity;
    /** The entry a row was last created in; row values of fields that no entry type declares go there. */
    private String currentEntry;

    public StandInDataModel() {
        this("standin_form");
    }

    public StandInDataModel(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public synchronized DynamicObject getDataEntity() {
        if (dataEntity == null) {
            dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        }
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = getDataEntity().getDataEntityType();
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return getDataEntity().getDataEntityType().getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        return getDataEntity().get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return entryRows(entryOf(name)).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        put(getDataEntity(), name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        put(entryRows(entryOf(name)).get(rowIndex), name, value);
    }

    /** Sets the value; a base-data field given an id holds the record it references, as on a real form. */
    private static void put(DynamicObject target, String name, Object value) {
        target.set(name, value);
        if (value != null && !(value instanceof DynamicObject)
                && target.getDataEntityType().getProperty(name) instanceof BasedataProp) {
            target.set(name, target.getDynamicObject(name));
        }
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = entryRows(entryName);
        rows.addNew();
        currentEntry = entryName;
        return rows.size() - 1;
    }

    @Override
    public void updateCache() {
        // values live in the data entity itself; there is no separate cache to refresh
    }

    private DynamicObjectCollection entryRows(String entryName) {
        if (entryName == null) {
            throw new IllegalArgumentException("no entry holds this field and no entry row was created");
        }
        return getDataEntity().getDynamicObjectCollection(entryName);
    }

    /** The entry whose row type declares the field, else the entry a row was last created in. */
    private String entryOf(String fieldName) {
        DynamicObject entity = getDataEntity();
        for (IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
            Object value = property.getValue(entity);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
                if (rowType != null && rowType.getProperty(fieldName) != null) {
                    return property.getName();
                }
            }
        }
        return currentEntry;
    }
}
