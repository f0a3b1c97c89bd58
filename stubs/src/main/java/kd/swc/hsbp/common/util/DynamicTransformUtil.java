// Stand-in for the sibling module's DynamicTransformUtil: a dynamic object as a flat map
// (reference "x" gives "x_id", "x_number", ... for the values its nested object holds).
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicTransformUtil {

    private DynamicTransformUtil() {
    }

    /**
     * Keys are property names, nested names joined by "_". Properties in ignoreKeys are left out;
     * when needKeys is not null only those keys are kept. Entry rows become lists of maps.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dy, Set<String> ignoreKeys,
        Collection<String> needKeys) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (dy == null) {
            return map;
        }
        for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            Object value = dy.get(name);
            if (value instanceof DynamicObject) {
                putReference(map, name, (DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dynamicObjectToMap(row, ignoreKeys, null));
                }
                map.put(name, rows);
            } else if (property instanceof BasedataProp) {
                map.put(name + "_id", value);
            } else {
                map.put(name, plain(value));
            }
        }
        if (needKeys != null) {
            map.keySet().retainAll(needKeys);
        }
        return map;
    }

    private static void putReference(Map<String, Object> map, String name, DynamicObject reference) {
        map.put(name + "_id", reference.getPkValue());
        for (IDataEntityProperty property : reference.getDataEntityType().getProperties()) {
            Object value = reference.get(property.getName());
            if (value instanceof DynamicObject) {
                map.put(name + "_" + property.getName() + "_id", ((DynamicObject) value).getPkValue());
            } else if (!(value instanceof DynamicObjectCollection)) {
                map.put(name + "_" + property.getName(), plain(value));
            }
        }
    }

    private static Object plain(Object value) {
        return value instanceof LocaleString ? value.toString() : value;
    }
}
