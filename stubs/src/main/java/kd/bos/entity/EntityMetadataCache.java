// Stand-in for the host platform's metadata cache: the type of an entity comes from the resource
// metadata/<entity>.json where one ships; else it is built from the properties its objects hold.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::load);
    }

    /** Forgets the types, so that properties one run's objects added do not carry over into the next run. */
    public static void clear() {
        TYPES.clear();
    }

    public static MainEntityType loadMainEntityType(String entityName) {
        return getDataEntityType(entityName);
    }

    private static MainEntityType load(String entityName) {
        JSONObject meta = null;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityName + ".json")) {
            if (in != null) {
                meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entityName, e);
        }
        JSONArray selectFields = meta == null ? null : meta.getJSONArray("selectFields");
        MainEntityType type = selectFields != null ? new QueryEntityType(entityName) : new MainEntityType(entityName);
        type.registerProperty(newProp("id", "long"));
        if (meta != null && meta.getJSONObject("fields") != null) {
            addFields(type, meta.getJSONObject("fields"));
        }
        if (selectFields != null) {
            ((QueryEntityType) type).setSource(meta.getString("source"));
        }
        for (int i = 0; selectFields != null && i < selectFields.size(); i++) {
            JSONObject field = selectFields.getJSONObject(i);
            ((QueryEntityType) type).getSelectFields().add(
                    new QuerySelectField(field.getString("alias"), field.getString("displayName")));
        }
        return type;
    }

    /** Metadata: {"fields": {...}} and, for a query entity, "selectFields": [{"alias", "displayName"}] and
     * "source": the entity it stands over.
     * Field specs: "text", "long", "decimal", "boolean", "date", "combo", "basedata:ENTITY", {"entry": {...}}. */
    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            DynamicProperty property;
            if (field.getValue() instanceof JSONObject) {
                EntryProp entry = new EntryProp();
                entry.setName(field.getKey());
                DynamicObjectType rowType = new EntityType(field.getKey());
                rowType.registerProperty(newProp("id", "long"));
                addFields(rowType, ((JSONObject) field.getValue()).getJSONObject("entry"));
                rowType.setParent(type);
                entry.setDynamicCollectionItemPropertyType(rowType);
                property = entry;
            } else {
                property = newProp(field.getKey(), field.getValue().toString());
            }
            type.registerProperty(property);
        }
    }

    private static DynamicProperty newProp(String name, String spec) {
        String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String ref = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
        DynamicProperty property;
        switch (kind) {
            case "long": property = new LongProp(); break;
            case "decimal": property = new DecimalProp(); break;
            case "amount": property = new AmountProp(); break;
            case "boolean": property = new BooleanProp(); break;
            case "date": property = new DateProp(); break;
            case "datetime": property = new DateTimeProp(); break;
            case "createdate": property = new CreateDateProp(); break;
            case "modifydate": property = new ModifyDateProp(); break;
            case "combo": property = new ComboProp(); break;
            case "largetext": property = new LargeTextProp(); break;
            case "multilang": property = new MuliLangTextProp(); break;
            case "creator": property = new CreaterProp(); break;
            case "modifier": property = new ModifierProp(); break;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(ref);
                property = basedata;
                break;
            case "mulbasedata":
                MulBasedataProp mulBasedata = new MulBasedataProp();
                mulBasedata.setBaseEntityId(ref);
                property = mulBasedata;
                break;
            default: property = new TextProp();
        }
        property.setName(name);
        return property;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
