// Stand-in for the HR base module's HRDynamicObjectUtils: copies property values between dynamic objects.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every property of the source, id included; entry rows are copied as new rows. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, null);
    }

    /** Copies the named properties of the source (all of them when the names are null). */
    public static void copy(DynamicObject source, DynamicObject target, Collection<String> propertyNames) {
        if (source == null || target == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        if (propertyNames == null) {
            for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                names.add(property.getName());
            }
        } else {
            names.addAll(propertyNames);
        }
        for (String name : names) {
            if (!source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, targetRows.addNew(), null);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
