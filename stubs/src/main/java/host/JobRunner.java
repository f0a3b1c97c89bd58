// Stand-in host: the runner that does the host's part of starting a job, and no more.
//   java -cp <classes+dependencies> host.JobRunner DATA.json ENTRY [ARGS.json]
// DATA.json {"entities": {"hsas_x": [{...}]}, "sql": ["INSERT ..."]} is loaded into the store and the
// database. ENTRY is task:CLASS (execute(context, params)), mq:CLASS (onMessage) or call:CLASS#METHOD
// (static, or on an instance from the no-arg constructor, getInstance() or createInstance()).
// ARGS.json holds the params, the message, or the argument list. It prints the result as JSON, every
// entity row written (and deleted) during the run, the app-cache entries written during the run, the rows
// of the SQL queries that DATA.json lists under "show" (run after the job), the MQ messages, and what the
// stand-ins recorded.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MQFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public final class JobRunner {

    /** Interfaces that a job's parameters name, and the stand-in class the runner hands in for them. */
    static final Map<String, String> STAND_INS = new LinkedHashMap<>();
    static final List<Object> RECORDERS = new ArrayList<>();
    static final List<String> RECORDED = new ArrayList<>();
    /** The arguments of a void or boolean call, as they are after it: such a method answers through them. */
    private static Object[] voidCallArgs;
    private static JSONArray constructorArgs;
    /** A chain "call:CLASS#a+b" runs its methods on this one instance; CALLS keeps each call's arguments. */
    private static Object chainInstance;
    static final List<Object[]> CALLS = new ArrayList<>();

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
        kd.swc.hsbp.common.cache.SWCAppCache.forgetWritten(); // what DATA.json put there is not the job's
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
        if (!kd.swc.hsbp.common.cache.SWCAppCache.written().isEmpty()) {
            out.put("appCache", plain(kd.swc.hsbp.common.cache.SWCAppCache.written()));
        }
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
        // one database: a row loaded under "sql" is read into the store, and one under "entities" written to its tables
        JSONArray sql = data.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                DB.execute(null, statement.toString());
            }
        }
        JSONObject entities = data.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object row : entities.getJSONArray(entity)) {
                    DataStore.load(Arguments.toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
                }
            }
        }
        DataStore.forgetWrites();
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

    // ---- entries ----

    private static Object invoke(String entry, Object args) throws Exception {
        String kind = entry.substring(0, entry.indexOf(':'));
        String target = entry.substring(entry.indexOf(':') + 1);
        try {
            switch (kind) {
                case "task":
                    AbstractTask task = (AbstractTask) Class.forName(target).getDeclaredConstructor().newInstance();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> params = args == null ? new LinkedHashMap<>() : (Map<String, Object>) Arguments.scalar(args);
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
                        boolean lookup = type.isEnum();
                        String[] methods = parts[1].split("\\+");
                        // a chain of static methods needs no instance
                        chainInstance = lookup || onlyStatic(type, methods) ? null : instance(type);
                        Map<String, Object> results = new LinkedHashMap<>();
                        for (int i = 0; i < methods.length; i++) {
                            Object result = call(type, methods[i], ((JSONArray) callArgs).get(i));
                            results.put(methods[i], result);
                            // a static lookup (an enum's getHandler) hands the next methods the object it returned
                            if (i + 1 < methods.length && lookup && chainInstance == null && result != null) {
                                type = result.getClass();
                                chainInstance = result;
                            }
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
                            : Arguments.convert(value, method.getGenericParameterTypes()[i], method.getParameterTypes()[i]);
                }
            } catch (com.alibaba.fastjson.JSONException | ClassCastException | NoSuchMethodException e) {
                continue; // the arguments do not convert to this overload's parameter types
            }
            if (!fits(method.getParameterTypes(), converted)) {
                continue; // an overload with the same count but other parameter types
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null
                    : chainInstance != null ? chainInstance : instance(type);
            CALLS.add(converted);
            Object result = method.invoke(instance, converted);
            if (method.getReturnType() == void.class || method.getReturnType() == boolean.class) {
                voidCallArgs = converted; // a check also answers through the lists it fills
            }
            return result;
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + " with " + (values == null ? "a message"
                : values.size() + " argument(s)"));
    }

    private static boolean onlyStatic(Class<?> type, String[] names) {
        for (Method method : type.getMethods()) {
            if (java.util.Arrays.asList(names).contains(method.getName()) && !Modifier.isStatic(method.getModifiers())) {
                return false;
            }
        }
        return true;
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
                        converted[i] = Arguments.convert(constructorArgs.get(i), constructor.getGenericParameterTypes()[i],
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
    static Object plain(Object value) {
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
