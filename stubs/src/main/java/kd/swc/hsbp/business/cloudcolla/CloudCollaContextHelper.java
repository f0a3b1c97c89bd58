// Stand-in for the sibling module's cloud-collaboration context helper: reads which fields a collaboration
// copies from the common parameters it is given.
// commonParams: "collaFields" -> {entity: [fields]} (absent: every field of the entity but its key);
// "customizeFields" -> [fields] copied only when the existing data holds a value.
package kd.swc.hsbp.business.cloudcolla;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class CloudCollaContextHelper {

    private static final CloudCollaContextHelper INSTANCE = new CloudCollaContextHelper();

    public static CloudCollaContextHelper getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public Set<String> parseCurrentCollaFields(Map<String, Object> commonParams, String entityName) {
        Object collaFields = commonParams == null ? null : commonParams.get("collaFields");
        if (collaFields instanceof Map && ((Map<String, Object>) collaFields).get(entityName) instanceof Collection) {
            return new LinkedHashSet<>((Collection<String>) ((Map<String, Object>) collaFields).get(entityName));
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        String pkName = type.getPrimaryKey().getName();
        Set<String> fields = new LinkedHashSet<>(type.getProperties().size());
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!prop.getName().equals(pkName)) {
                fields.add(prop.getName());
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    public void parseAndSetCustomizeResultOnlyExistData(DynamicObject target, Map<String, Object> commonParams,
        DynamicObject existData) {
        Object customizeFields = commonParams == null ? null : commonParams.get("customizeFields");
        if (!(customizeFields instanceof Collection) || existData == null) {
            return;
        }
        for (String field : (Collection<String>) customizeFields) {
            Object value = existData.get(field);
            if (value != null && !"".equals(value)) {
                target.set(field, value);
            }
        }
    }
}
