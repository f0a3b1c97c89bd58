// Stand-in for the sibling module's SWCHisBaseDataHelper: field lists read from entity metadata, and a field-wise copy.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    // Every header field and every entry field ("entry.field"), each followed by a comma so a caller can append one more.
    public static String getSelectProperties(String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        StringBuilder select = new StringBuilder();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (IDataEntityProperty entryProp : entryType((EntryProp) prop).getProperties()) {
                    select.append(prop.getName()).append('.').append(entryProp.getName()).append(',');
                }
            } else {
                select.append(prop.getName()).append(',');
            }
        }
        return select.toString();
    }

    public static List<String> getFields(DynamicObjectType type) {
        List<String> fields = new ArrayList<>(type.getProperties().size());
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                fields.add(prop.getName());
            }
        }
        return fields;
    }

    // Header fields; a base data field is named by its id ("org.id").
    public static List<String> getEntityFieldsOnlyId(DynamicObjectType type, String entityName) {
        List<String> fields = new ArrayList<>(type.getProperties().size());
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                continue;
            }
            fields.add(prop instanceof BasedataProp ? prop.getName() + ".id" : prop.getName());
        }
        return fields;
    }

    public static List<String> getEntryEntitys(DynamicObjectType type) {
        List<String> entries = new ArrayList<>(4);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                entries.add(prop.getName());
            }
        }
        return entries;
    }

    // Key: the entity name for the header fields, each entry name for that entry's fields.
    public static Map<String, List<String>> getEntityFieldsMap(DynamicObjectType type) {
        Map<String, List<String>> fieldsMap = new LinkedHashMap<>(8);
        fieldsMap.put(type.getName(), getFields(type));
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                fieldsMap.put(prop.getName(), getFields(entryType((EntryProp) prop)));
            }
        }
        return fieldsMap;
    }

    // Copies the source's values onto the target, except the primary key and the ignored fields.
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreFields,
        Set<String> onlyFields) {
        DynamicObjectType type = source.getDataEntityType();
        String pkName = type.getPrimaryKey().getName();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (name.equals(pkName) || (ignoreFields != null && ignoreFields.contains(name))
                || (onlyFields != null && !onlyFields.contains(name))) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }

    private static DynamicObjectType entryType(EntryProp prop) {
        return prop.getDynamicCollectionItemPropertyType();
    }
}
