// Stand-in for the HR platform's entity-bound data helper: every call reads or writes the
// stand-in host's in-memory store (host.DataStore) for the entity it is bound to.
package kd.hr.hbp.business.servicehelper;

import host.DataStore;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    // ---- queries that hand out full objects ----

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, selectProperties, filters, null, -1);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectProperties, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entityName, selectProperties, filters, orderBy, top);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(String selectProperties, Object[] pks) {
        return query(selectProperties, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] query(Object[] pks) {
        return query("", pks);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] found = DataStore.query(entityName, selectProperties, filters, orderBy, 1);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[] {filter});
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", pks);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[] {filter});
    }

    // ---- queries that hand out flat rows keyed by the selected names ----

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return DataStore.queryFlat(entityName, selectProperties, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.queryFlat(entityName, selectProperties, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return DataStore.queryFlat(entityName, selectProperties, filters, orderBy, top);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return queryOriginalOne(selectProperties, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = DataStore.queryFlat(entityName, selectProperties, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObjectCollection queryColl(String selectProperties, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectProperties, filters, orderBy);
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters, String orderBy) {
        return new DataSet(queryOriginalCollection(selectProperties, filters, orderBy));
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters) {
        return queryDataSet(algoKey, selectProperties, filters, null);
    }

    public boolean isExists(QFilter[] filters) {
        return queryOriginalOne("id", filters) != null;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(Object pk) {
        return isExists(new QFilter[] {new QFilter("id", "=", pk)});
    }

    public int count(QFilter[] filters) {
        return DataStore.queryFlat(entityName, "id", filters, null, -1).size();
    }

    // ---- writes ----

    /** Answers the saved objects (ids set), as the platform does. */
    public Object[] save(DynamicObject[] objects) {
        DataStore.save(objects);
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        DataStore.save(object);
        return object;
    }

    public void update(DynamicObject[] objects) {
        DataStore.save(objects);
    }

    public Object updateOne(DynamicObject object) {
        DataStore.save(object);
        return object;
    }

    public int delete(Object[] pks) {
        return DataStore.delete(entityName, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public int deleteOne(Object pk) {
        return DataStore.delete(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    // ---- new objects ----

    public DynamicObject generateEmptyDynamicObject() {
        return DataStore.newObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(entryType(entryName));
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return new DynamicObjectCollection(entryType(entryName), parent);
    }

    public DynamicObjectCollection genEmptyEntryCollection(DynamicObject parent, String entryName) {
        return generateEmptyEntryCollection(parent, entryName);
    }

    /** The stored object of another entity, with the selected properties. */
    public DynamicObject generateDynamicObject(String entity, Long pk, String selectProperties) {
        return new HRBaseServiceHelper(entity).queryOne(selectProperties, pk);
    }

    private DynamicObjectType entryType(String entryName) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName);
        return property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                : new DynamicObjectType(entryName);
    }
}
