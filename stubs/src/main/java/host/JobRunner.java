// Stand-in host: the runner that does the host's part of starting a job, and no more.
//   java -cp <classes+dependencies> host.JobRunner DATA.json ENTRY [ARGS.json]
// DATA.json {"entities": {"hsas_x": [{...}]}, "sql": ["INSERT ..."]} is loaded into the store and the
// database. ENTRY is task:CLASS (execute(context, params)), mq:CLASS (onMessage) or call:CLASS#METHOD
// (static, or on an instance from the no-arg constructor, getInstance() or createInstance()).
// ARGS.json holds the params, the message, or the argument list. It prints the result as JSON, every
// entity row written (and deleted) during the run, the rows of the SQL queries that DATA.json lists
// under "show" (run after the job), the MQ messages, and what the stand-ins recorded.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.mq.MQFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public final class JobRunner {

    /** Interfaces that a job's parameters name, and the stand-in class the runner hands in for them. */
    private static final Map<String, String> STAND_INS = new LinkedHashMap<>();
    private static final List<Object> RECORDERS = new ArrayList<>();
    private static final List<String> RECORDED = new ArrayList<>();
    /** The arguments of a void call, as they are after it: a void method answers through them. */
    private static Object[] voidCallArgs;
    private static JSONArray constructorArgs;
    /** A chain "call:CLASS#a+b" runs its methods on this one instance; CALLS keeps each call's arguments. */
    private static Object chainInstance;
    private static final List<Object[]> CALLS = new ArrayList<>();

    static {
        STAND_INS.put("kd.bos.form.IFormView", "kd.bos.form.StandInFormView");
    }

    private JobRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: host.JobRunner DATA.json ENTRY [ARGS.json]");
            System.exit(2);
        }
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        String arguments = args.length > 2 ? new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)
                : null;
        System.out.println(run(data, args[1], arguments));
        System.exit(0);
    }

    /** Loads the data, runs the entry and answers what main prints; tests call this in-process. */
    public static String run(String dataJson, String entry, String argsJson) throws Exception {
        reset();
        JSONObject data = JSON.parseObject(dataJson, Feature.OrderedField);
        load(data);
        Object result = invoke(entry, argsJson == null ? null : JSON.parse(argsJson, Feature.OrderedField));
        ThreadPools.awaitIdle(120000L);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", plain(result));
        Map<String, Object> written = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> table : DataStore.written().entrySet()) {
            written.put(table.getKey(), plain(table.getValue()));
        }
        out.put("written", written);
        out.put("deleted", DataStore.deleted());
        if (voidCallArgs != null) {
            out.put("arguments", plain(voidCallArgs));
        }
        JSONArray show = data.getJSONArray("show");
        if (show != null) {
            Map<String, Object> tables = new LinkedHashMap<>();
            for (Object query : show) {
                List<Object> rows = new ArrayList<>();
                for (Row row : DB.queryDataSet("show", null, query.toString())) {
                    rows.add(plain(row.columns()));
                }
                tables.put(query.toString(), rows);
            }
            out.put("tables", tables);
        }
        if (!MQFactory.messages().isEmpty()) {
            out.put("messages", plain(MQFactory.messages()));
        }
        List<Object> recorded = new ArrayList<>(RECORDED);
        for (Object recorder : RECORDERS) {
            Method getRecorded = recorder.getClass().getMethod("getRecorded");
            recorded.addAll((Collection<?>) getRecorded.invoke(recorder));
        }
        out.put("recorded", recorded);
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static void reset() throws Exception {
        DataStore.clear();
        EntityMetadataCache.clear();
        RECORDERS.clear();
        RECORDED.clear();
        voidCallArgs = null;
        constructorArgs = null;
        chainInstance = null;
        CALLS.clear();
        kd.swc.hsbp.common.cache.SWCAppCache.clear();
        kd.bos.mvc.cache.PageCache.clear();
        kd.bos.dlock.DLock.clear();
        kd.bos.form.StandInFormView.clear();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.clear();
        ScheduleServiceHelper.clear();
        MQFactory.clear();
        DB.connection().createStatement().execute("DROP ALL OBJECTS");
        DB.connection().close();
        RequestContext.set(new RequestContext());
    }

    private static void load(JSONObject data) {
        JSONObject entities = data.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object row : entities.getJSONArray(entity)) {
                    DataStore.load(toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
                }
            }
        }
        JSONArray sql = data.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                DB.execute(null, statement.toString());
            }
        }
        // {"appCache": {region: {key: value}}}: what the host's pages put in the app cache before the job.
        JSONObject appCache = data.getJSONObject("appCache");
        if (appCache != null) {
            for (String region : appCache.keySet()) {
                for (Map.Entry<String, Object> value : appCache.getJSONObject(region).entrySet()) {
                    kd.swc.hsbp.common.cache.SWCAppCache.get(region).put(value.getKey(), value.getValue());
                }
            }
        }
    }

    /** A JSON object as a dynamic object of the type: objects become references, arrays of objects entries. */
    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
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
    private static Object scalar(Object value) {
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

    // ---- entries ----

    private static Object invoke(String entry, Object args) throws Exception {
        String kind = entry.substring(0, entry.indexOf(':'));
        String target = entry.substring(entry.indexOf(':') + 1);
        try {
            switch (kind) {
                case "task":
                    AbstractTask task = (AbstractTask) Class.forName(target).getDeclaredConstructor().newInstance();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> params = args == null ? new LinkedHashMap<>() : (Map<String, Object>) scalar(args);
                    String taskId = params.get("taskId") == null ? "task-1" : params.get("taskId").toString();
                    // A task whose code names its preset schedule gets that id from the params ("scheduleId").
                    String scheduleId = params.get("scheduleId") == null ? "schedule-" + taskId
                            : params.get("scheduleId").toString();
                    ScheduleServiceHelper.register(taskId, "job-" + taskId, scheduleId);
                    task.setTaskId(taskId);
                    task.execute(RequestContext.get(), params);
                    Map<String, Object> schedule = new LinkedHashMap<>();
                    schedule.put("jobEnabled", ScheduleServiceHelper.isJobEnabled("job-" + taskId));
                    schedule.put("scheduleEnabled", ScheduleServiceHelper.isScheduleEnabled(scheduleId));
                    return schedule;
                case "mq":
                    return call(Class.forName(target), "onMessage", args);
                case "call":
                    String[] parts = target.split("#");
                    Object callArgs = args == null ? new JSONArray() : args;
                    if (callArgs instanceof JSONObject && ((JSONObject) callArgs).containsKey("new")) {
                        // {"new": [constructor arguments], "args": [method arguments]}
                        constructorArgs = ((JSONObject) callArgs).getJSONArray("new");
                        callArgs = ((JSONObject) callArgs).getJSONArray("args");
                    }
                    if (parts[1].contains("+")) {
                        // methods in turn on one instance; ARGS.json holds one argument list per method, and
                        // {"$arg": [call, argument, index...]} hands on an argument of an earlier call
                        Class<?> type = Class.forName(parts[0]);
                        chainInstance = instance(type);
                        Map<String, Object> results = new LinkedHashMap<>();
                        String[] methods = parts[1].split("\\+");
                        for (int i = 0; i < methods.length; i++) {
                            results.put(methods[i], call(type, methods[i], ((JSONArray) callArgs).get(i)));
                        }
                        return results;
                    }
                    return call(Class.forName(parts[0]), parts[1], callArgs);
                default:
                    throw new IllegalArgumentException("unknown entry kind: " + kind);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Calls the method of that name whose parameter count fits: the message alone for mq, else the list. */
    private static Object call(Class<?> type, String name, Object args) throws Exception {
        List<Object> values = "onMessage".equals(name) && !(args instanceof JSONArray) ? null : (JSONArray) args;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            int count = method.getParameterCount();
            if (values != null && values.size() != count) {
                continue;
            }
            Object[] converted = new Object[count];
            try {
                for (int i = 0; i < count; i++) {
                    Object value = values != null ? values.get(i) : i == 0 ? args : null;
                    // A message body keeps the number types JSON gives (small whole numbers Integer, large Long).
                    converted[i] = values == null && i == 0 ? value
                            : convert(value, method.getGenericParameterTypes()[i], method.getParameterTypes()[i]);
                }
            } catch (com.alibaba.fastjson.JSONException | ClassCastException e) {
                continue; // the arguments do not convert to this overload's parameter types
            }
            if (!fits(method.getParameterTypes(), converted)) {
                continue; // an overload with the same count but other parameter types
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null
                    : chainInstance != null ? chainInstance : instance(type);
            CALLS.add(converted);
            Object result = method.invoke(instance, converted);
            if (method.getReturnType() == void.class) {
                voidCallArgs = converted;
            }
            return result;
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + " with " + (values == null ? "a message"
                : values.size() + " argument(s)"));
    }

    private static boolean fits(Class<?>[] types, Object[] values) {
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isPrimitive() && values[i] != null && !types[i].isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object instance(Class<?> type) throws Exception {
        if (constructorArgs != null) {
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == constructorArgs.size()) {
                    Object[] converted = new Object[constructorArgs.size()];
                    for (int i = 0; i < converted.length; i++) {
                        converted[i] = convert(constructorArgs.get(i), constructor.getGenericParameterTypes()[i],
                                constructor.getParameterTypes()[i]);
                    }
                    return constructor.newInstance(converted);
                }
            }
        }
        for (String factory : new String[] {"getInstance", "createInstance"}) {
            try {
                Method method = type.getMethod(factory);
                if (Modifier.isStatic(method.getModifiers())) {
                    return method.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // try the next way to get an instance
            }
        }
        return type.getDeclaredConstructor().newInstance();
    }

    private static Object convert(Object value, Type generic, Class<?> raw) throws Exception {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$arg")) {
            JSONArray path = ((JSONObject) value).getJSONArray("$arg");
            Object earlier = CALLS.get(path.getIntValue(0))[path.getIntValue(1)];
            for (int i = 2; i < path.size(); i++) {
                earlier = ((List<?>) earlier).get(path.getIntValue(i));
            }
            return earlier;
        }
        if (raw.isInterface() && !Collection.class.isAssignableFrom(raw) && !Map.class.isAssignableFrom(raw)
                && (value == null || STAND_INS.containsKey(raw.getName()))) {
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
        if ((raw == List.class || raw == Map.class) && generic instanceof java.lang.reflect.ParameterizedType
                && generic.getTypeName().contains(DynamicObject.class.getName())) {
            Type[] parts = ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments();
            Type part = parts[parts.length - 1];
            Class<?> partRaw = (Class<?>) (part instanceof java.lang.reflect.ParameterizedType
                    ? ((java.lang.reflect.ParameterizedType) part).getRawType() : part);
            if (raw == List.class) {
                List<Object> items = new ArrayList<>();
                for (Object item : (JSONArray) value) {
                    items.add(convert(item, part, partRaw));
                }
                return items;
            }
            Map<String, Object> items = new LinkedHashMap<>();
            for (Map.Entry<String, Object> item : ((JSONObject) value).entrySet()) {
                items.put(item.getKey(), convert(item.getValue(), part, partRaw));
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
        if (raw == Object.class || raw == Map.class || raw == List.class) {
            return scalar(value);
        }
        if (value instanceof JSONArray && Collection.class.isAssignableFrom(raw) && !raw.isInterface()) {
            // a list class of its own (e.g. the selected rows of a list): its items as beans
            return JSON.parseObject(((JSONArray) value).toJSONString(), generic);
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
    private static Object construct(Class<?> raw, JSONArray args) throws Exception {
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
    private static void openAs(kd.bos.form.IFormView view, JSONObject json) {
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

    private static void setValues(kd.bos.entity.datamodel.IDataModel model, JSONObject values) {
        for (Map.Entry<String, Object> field : values.entrySet()) {
            if (!"$entity".equals(field.getKey())) {
                model.setValue(field.getKey(), scalar(field.getValue()));
            }
        }
    }

    /** The stand-in the runner hands in for an interface: the named class, or a proxy that records each call. */
    private static Object standIn(Class<?> type) throws Exception {
        String name = STAND_INS.get(type.getName());
        if (name != null) {
            Object view = Class.forName(name).getDeclaredConstructor().newInstance();
            RECORDERS.add(view);
            return view;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, callArgs) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : method.invoke(type, callArgs);
            }
            RECORDED.add(type.getSimpleName() + "." + method.getName()
                    + (callArgs == null ? "()" : JSON.toJSONString(plain(java.util.Arrays.asList(callArgs)))));
            Class<?> returns = method.getReturnType();
            return returns == boolean.class ? false : returns.isPrimitive() && returns != void.class ? 0 : null;
        });
    }

    // ---- output ----

    /** A project's own value object by its getters, sorted by name, each value made plain. */
    private static Object bean(Object value) {
        Map<String, Object> map = new java.util.TreeMap<>();
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || getter.getParameterCount() > 0
                    || getter.getDeclaringClass() == Object.class || Modifier.isStatic(getter.getModifiers())) {
                continue;
            }
            try {
                map.put(java.beans.Introspector.decapitalize(name.substring(prefix)), plain(getter.invoke(value)));
            } catch (ReflectiveOperationException e) {
                map.put(name, String.valueOf(e.getCause()));
            }
        }
        return map;
    }

    /** Dynamic objects as maps (references and entries nested), dates as text; other values as they are. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            DynamicObject object = (DynamicObject) value;
            for (String name : object.valueNames()) {
                map.put(name, plain(object.get(name)));
            }
            return map;
        }
        if (value instanceof DynamicObjectType) {
            return ((DynamicObjectType) value).getName();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof kd.bos.orm.query.QFilter) {
            return value.toString();
        }
        if (value instanceof kd.bos.entity.datamodel.IDataModel) {
            return plain(((kd.bos.entity.datamodel.IDataModel) value).getDataEntity());
        }
        if (RECORDERS.contains(value) || value != null && Proxy.isProxyClass(value.getClass())) {
            // a stand-in handed in for an interface: what it recorded is listed under "recorded"
            return value.getClass().getInterfaces().length > 0 ? value.getClass().getInterfaces()[0].getSimpleName()
                    : value.getClass().getSimpleName();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Date) {
            return Values.toStr(value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value != null && value.getClass().getName().startsWith("kd.swc.hsas.") && !(value instanceof Enum)) {
            return bean(value);
        }
        return value;
    }
}
