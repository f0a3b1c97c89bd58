// Stand-in host: how the runner turns DATA.json rows and ARGS.json values into what the job's code takes:
// dynamic objects, dates, numbers, filters, views, models, page caches, lists and maps of the declared types.
package host;

import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;

final class Arguments {

    private Arguments() {
    }

    /** A JSON object as a dynamic object of the type: objects become references, arrays of objects entries. */
    static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            Object value = field.getValue();
            if (value instanceof JSONObject && !((JSONObject) value).containsKey("$date")) {
                String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                        : ((JSONObject) value).getString("$entity");
                value = toObject(entity != null ? EntityMetadataCache.getDataEntityType(entity)
                        : new DynamicObjectType(field.getKey()), (JSONObject) value);
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectType rowType = property instanceof EntryProp
                        ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                        : new DynamicObjectType(field.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, object);
                for (Object row : (JSONArray) value) {
                    rows.add(toObject(rowType, (JSONObject) row));
                }
                value = rows;
            } else if (property instanceof DateTimeProp) {
                value = Values.toDate(scalar(value));
            } else {
                value = scalar(value);
            }
            if (!"$entity".equals(field.getKey())) {
                object.set(field.getKey(), value);
            }
        }
        return object;
    }

    /** Whole numbers become Long and fractions BigDecimal, as the platform hands them out; {"$date": "..."} a Date. */
    static Object scalar(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$date")) {
            return Values.toDate(((JSONObject) value).get("$date"));
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$entity")) {
            return toObject(EntityMetadataCache.getDataEntityType(((JSONObject) value).getString("$entity")),
                    (JSONObject) value);
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$array")) {
            return ((List<?>) scalar(((JSONObject) value).get("$array"))).toArray();
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                map.put(e.getKey(), scalar(e.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(scalar(item));
            }
            return list;
        }
        return value;
    }

    static Object convert(Object value, Type generic, Class<?> raw) throws Exception {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$arg")) {
            JSONArray path = ((JSONObject) value).getJSONArray("$arg");
            Object earlier = JobRunner.CALLS.get(path.getIntValue(0))[path.getIntValue(1)];
            for (int i = 2; i < path.size(); i++) {
                earlier = ((List<?>) earlier).get(path.getIntValue(i));
            }
            return earlier;
        }
        if (raw.isInterface() && !Collection.class.isAssignableFrom(raw) && !Map.class.isAssignableFrom(raw)
                && (value == null || JobRunner.STAND_INS.containsKey(raw.getName()))) {
            Object standIn = standIn(raw);
            if (standIn instanceof kd.bos.form.IFormView && value instanceof JSONObject) {
                openAs((kd.bos.form.IFormView) standIn, (JSONObject) value);
            }
            return standIn;
        }
        if (raw == kd.bos.form.IPageCache.class && value instanceof JSONObject) {
            kd.bos.form.IPageCache cache = new kd.bos.mvc.cache.PageCache(java.util.UUID.randomUUID().toString());
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                cache.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return cache;
        }
        if (raw == kd.bos.entity.datamodel.IDataModel.class && value instanceof JSONObject) {
            String entity = ((JSONObject) value).getString("$entity");
            kd.bos.entity.datamodel.IDataModel model = entity == null
                    ? new kd.bos.entity.datamodel.StandInDataModel()
                    : new kd.bos.entity.datamodel.StandInDataModel(entity);
            setValues(model, (JSONObject) value);
            return model;
        }
        if (value == null && raw == kd.bos.context.RequestContext.class) {
            return kd.bos.context.RequestContext.get(); // the caller's context, which a worker task copies
        }
        if (value == null && raw == java.util.concurrent.CountDownLatch.class) {
            return new java.util.concurrent.CountDownLatch(1); // the caller waits for this one task
        }
        if (value == null) {
            return raw == long.class ? 0L : raw == int.class ? 0 : raw == boolean.class ? false : null;
        }
        if (raw == DynamicObject.class) {
            JSONObject json = (JSONObject) value;
            String entity = json.getString("$entity");
            return toObject(entity == null ? new DynamicObjectType("dynamic")
                    : EntityMetadataCache.getDataEntityType(entity), json);
        }
        if (raw == DynamicObject[].class || raw == DynamicObjectCollection.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) value) {
                rows.add((DynamicObject) convert(item, DynamicObject.class, DynamicObject.class));
            }
            return raw == DynamicObjectCollection.class ? rows : rows.toArray(new DynamicObject[0]);
        }
        if (raw == Date.class) {
            return Values.toDate(scalar(value));
        }
        // A filter is ["property", "cp", value]; filters are an array of those.
        if (raw == kd.bos.orm.query.QFilter.class) {
            JSONArray filter = (JSONArray) value;
            return new kd.bos.orm.query.QFilter(filter.getString(0), filter.getString(1), scalar(filter.get(2)));
        }
        if ((raw == kd.bos.orm.query.QFilter[].class || raw == List.class) && value instanceof JSONArray
                && (raw.isArray() || generic.getTypeName().contains("QFilter"))) {
            List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                filters.add((kd.bos.orm.query.QFilter) convert(item, kd.bos.orm.query.QFilter.class,
                        kd.bos.orm.query.QFilter.class));
            }
            return raw.isArray() ? filters.toArray(new kd.bos.orm.query.QFilter[0]) : filters;
        }
        if ((raw == List.class || raw == java.util.Set.class || raw == Map.class)
                && generic instanceof java.lang.reflect.ParameterizedType
                && generic.getTypeName().contains(DynamicObject.class.getName())) {
            Type[] parts = ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments();
            Type part = parts[parts.length - 1];
            Class<?> partRaw = (Class<?>) (part instanceof java.lang.reflect.ParameterizedType
                    ? ((java.lang.reflect.ParameterizedType) part).getRawType() : part);
            if (raw != Map.class) {
                Collection<Object> items = raw == List.class ? new ArrayList<>() : new java.util.LinkedHashSet<>();
                for (Object item : (JSONArray) value) {
                    items.add(convert(item, part, partRaw));
                }
                return items;
            }
            Map<Object, Object> items = new LinkedHashMap<>();
            boolean longKeys = parts[0] == Long.class; // a map keyed by ids: JSON's text keys as Long
            for (Map.Entry<String, Object> item : ((JSONObject) value).entrySet()) {
                items.put(longKeys ? (Object) Long.valueOf(item.getKey()) : item.getKey(),
                        convert(item.getValue(), part, partRaw));
            }
            return items;
        }
        if (raw == List.class && value instanceof JSONArray && generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class
                && !((Class<?>) ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0])
                        .getName().startsWith("java.")) {
            Class<?> element = (Class<?>) ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(convert(item, element, element));
            }
            return list;
        }
        if (raw == List.class && generic instanceof java.lang.reflect.ParameterizedType) {
            Type item = ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0];
            if (item instanceof Class && !((Class<?>) item).getName().startsWith("java.")) {
                return com.alibaba.fastjson.util.TypeUtils.cast(scalar(value), generic,
                        com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
            }
        }
        if (raw == Map.class && generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] == Long.class) {
            // a map keyed by ids: JSON's text keys as Long
            return com.alibaba.fastjson.util.TypeUtils.cast(scalar(value), generic,
                    com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        if ((raw == Map.class || raw == List.class) && generic.getTypeName().contains("Map<java.lang.Integer")) {
            // rows of a sheet: maps keyed by column index
            return JSON.parseObject(JSON.toJSONString(value), generic);
        }
        if (raw == List.class && value instanceof JSONArray && generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] == Long.class) {
            for (Object item : (JSONArray) value) {
                if (item instanceof JSON) { // not an id list: an overload taking filters or rows fits it
                    throw new com.alibaba.fastjson.JSONException("no id: " + item);
                }
            }
        }
        if (raw == String.class && value instanceof JSONObject) {
            throw new com.alibaba.fastjson.JSONException("an object is not text: " + value); // another overload fits it
        }
        if (raw == Object.class || raw == Map.class || raw == List.class) {
            return scalar(value);
        }
        if (value instanceof JSONArray && Collection.class.isAssignableFrom(raw) && !raw.isInterface()) {
            // a list class of its own (e.g. the selected rows of a list): its items as beans, whole numbers Long
            Type item = ((java.lang.reflect.ParameterizedType) raw.getGenericSuperclass()).getActualTypeArguments()[0];
            @SuppressWarnings("unchecked")
            Collection<Object> items = (Collection<Object>) raw.getDeclaredConstructor().newInstance();
            for (Object each : (JSONArray) value) {
                items.add(com.alibaba.fastjson.util.TypeUtils.cast(scalar(each), item,
                        com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance()));
            }
            return items;
        }
        if (DynamicObjectType.class.isAssignableFrom(raw) && value instanceof String) {
            return EntityMetadataCache.getDataEntityType((String) value);
        }
        if (value instanceof String && raw != String.class && !raw.isEnum() && !raw.isPrimitive()
                && !Number.class.isAssignableFrom(raw)) {
            // A helper bound by name (e.g. an entity-bound data helper) is built from its text.
            try {
                return raw.getConstructor(String.class).newInstance(value);
            } catch (NoSuchMethodException e) {
                // not built from text; cast below
            }
        }
        if (value instanceof JSONArray && !raw.isArray() && !Collection.class.isAssignableFrom(raw)) {
            return construct(raw, (JSONArray) value);
        }
        return com.alibaba.fastjson.util.TypeUtils.cast(value, generic, com.alibaba.fastjson.parser.ParserConfig
                .getGlobalInstance());
    }

    /** An object without setters (an event, say) given as the list of its constructor's arguments. */
    static Object construct(Class<?> raw, JSONArray args) throws Exception {
        for (java.lang.reflect.Constructor<?> constructor : raw.getConstructors()) {
            if (constructor.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), constructor.getGenericParameterTypes()[i],
                            constructor.getParameterTypes()[i]);
                }
                return constructor.newInstance(values);
            }
        }
        throw new NoSuchMethodException(raw.getName() + " constructor with " + args.size() + " argument(s)");
    }

    /** A view given as {"formId", "status": "VIEW", "customParams": {...}, "model": {...}}: the state it is open in. */
    @SuppressWarnings("unchecked")
    static void openAs(kd.bos.form.IFormView view, JSONObject json) {
        kd.bos.form.FormShowParameter parameter = view.getFormShowParameter();
        if (json.containsKey("formId")) {
            parameter.setFormId(json.getString("formId"));
        }
        if (json.containsKey("status")) {
            parameter.setStatus(kd.bos.bill.OperationStatus.valueOf(json.getString("status")));
        }
        if (json.containsKey("customParams")) {
            parameter.setCustomParams((Map<String, Object>) scalar(json.get("customParams")));
        }
        if (json.getJSONObject("model") != null) {
            setValues(view.getModel(), json.getJSONObject("model"));
        }
    }

    static void setValues(kd.bos.entity.datamodel.IDataModel model, JSONObject values) {
        for (Map.Entry<String, Object> field : values.entrySet()) {
            if (!"$entity".equals(field.getKey())) {
                model.setValue(field.getKey(), scalar(field.getValue()));
            }
        }
    }

    /** The stand-in the runner hands in for an interface: the named class, or a proxy that records each call. */
    static Object standIn(Class<?> type) throws Exception {
        String name = JobRunner.STAND_INS.get(type.getName());
        if (name != null) {
            Object view = Class.forName(name).getDeclaredConstructor().newInstance();
            JobRunner.RECORDERS.add(view);
            return view;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, callArgs) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : method.invoke(type, callArgs);
            }
            JobRunner.RECORDED.add(type.getSimpleName() + "." + method.getName()
                    + (callArgs == null ? "()" : JSON.toJSONString(JobRunner.plain(java.util.Arrays.asList(callArgs)))));
            Class<?> returns = method.getReturnType();
            return returns == boolean.class ? false : returns.isPrimitive() && returns != void.class ? 0 : null;
        });
    }
}
