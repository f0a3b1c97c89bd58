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
        RECORDERS.clear();
        RECORDED.clear();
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
    }

    /** A JSON object as a dynamic object of the type: objects become references, arrays of objects entries. */
    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            Object value = field.getValue();
            if (value instanceof JSONObject) {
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
                value = Values.toDate(value);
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
                    ScheduleServiceHelper.register(taskId, "job-" + taskId, "schedule-" + taskId);
                    task.setTaskId(taskId);
                    task.execute(RequestContext.get(), params);
                    Map<String, Object> schedule = new LinkedHashMap<>();
                    schedule.put("jobEnabled", ScheduleServiceHelper.isJobEnabled("job-" + taskId));
                    schedule.put("scheduleEnabled", ScheduleServiceHelper.isScheduleEnabled("schedule-" + taskId));
                    return schedule;
                case "mq":
                    return call(Class.forName(target), "onMessage", args);
                case "call":
                    String[] parts = target.split("#");
                    return call(Class.forName(parts[0]), parts[1], args == null ? new JSONArray() : args);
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
            for (int i = 0; i < count; i++) {
                Object value = values != null ? values.get(i) : i == 0 ? args : null;
                converted[i] = convert(value, method.getGenericParameterTypes()[i], method.getParameterTypes()[i]);
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null : instance(type);
            return method.invoke(instance, converted);
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + " with " + (values == null ? "a message"
                : values.size() + " argument(s)"));
    }

    private static Object instance(Class<?> type) throws Exception {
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
        if (raw.isInterface() && !Collection.class.isAssignableFrom(raw) && !Map.class.isAssignableFrom(raw)
                && (value == null || STAND_INS.containsKey(raw.getName()))) {
            return standIn(raw);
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
            return Values.toDate(value);
        }
        if (raw == Object.class || raw == Map.class || raw == List.class) {
            return scalar(value);
        }
        return com.alibaba.fastjson.util.TypeUtils.cast(value, generic, com.alibaba.fastjson.parser.ParserConfig
                .getGlobalInstance());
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
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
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
        return value;
    }
}
