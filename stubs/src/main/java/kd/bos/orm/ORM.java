// Stand-in for the host platform's ORM entry: ids from the store's counter, flat collections from data sets.
package kd.bos.orm;

import java.util.Map;

import host.DataStore;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return DataStore.newId();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject plain = new DynamicObject(type);
            Map<String, Object> columns = row.columns();
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                plain.set(column.getKey(), column.getValue());
            }
            rows.add(plain);
        }
        return rows;
    }
}
