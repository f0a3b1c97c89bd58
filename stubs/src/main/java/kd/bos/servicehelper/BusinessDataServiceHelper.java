// Stand-in for the host platform's business-data service: loads from the stand-in store (host.DataStore).
package kd.bos.servicehelper;

import java.util.Arrays;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return DataStore.query(entityName, selectProperties, filters, orderBy, top);
    }

    /** One page (pageIndex counts from 0) of the ordered rows. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        DynamicObject[] all = DataStore.query(entityName, selectProperties, filters, orderBy, -1);
        int from = Math.min(all.length, pageIndex * pageSize);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = DataStore.query(entityName, "", new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        DynamicObject found = loadSingle(pk, type.getName());
        return found != null ? found : DataStore.reference(type.getName(), pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    /** The stand-in keeps no cache apart from the store, so there is nothing to drop. */
    public static void removeCache(DynamicObjectType type) {
    }
}
