// Stand-in for the sibling module's SWCMServiceUtils: one plain local stand-in per remote service method that the
// project calls, working on the in-memory store. Every call is recorded as a row of "standin_remotecall".
// The calculation engine (hscs) is not rebuilt: its calls are recorded and answered with success (adding persons
// creates the uncalculated calculation persons, so that their ids can be answered).
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * Each of the four public invoke methods passes its call to one private invoke. That method joins
 * app, service and method into a key and looks it up in a table filled once in the static block.
 * An unknown key throws UnsupportedOperationException. A known key is first recorded as a store
 * row, with the arguments as JSON or deepToString if that fails, and then the handler runs on the
 * arguments, with null arguments becoming an empty array. The handlers read and write rows of the
 * in-memory store. Two of them share state through the application cache. A synchronous
 * calculation answers one row per id in the record's cached person list, so that list must be
 * cached first or the answer is empty. A refresh request puts a finished, empty progress under the
 * task's key. Some handlers wrap their data in a map with "success" and "data", while others
 * answer bare lists, maps or JSON text.
 */
@SuppressWarnings("unchecked")
public class SWCMServiceUtils {

    private static final Log LOGGER = LogFactory.getLog(SWCMServiceUtils.class);
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>(32);

    static {
        SERVICES.put("hcdm.IHCDMPersonService.modifyPersonNumber", args -> modifyPersonNumber("hcdm", args[0]));
        SERVICES.put("sitbs.ISITBSPersonService.modifyPersonNumber", args -> modifyPersonNumber("sitbs", args[0]));
        SERVICES.put("hscs.ICalPersonService.addCalPersonWhenCreateTask", args -> null);
        SERVICES.put("hscs.ICalPersonService.addCalPersonForApi", args -> addCalPersons(args[0], (List<Long>) args[1]));
        SERVICES.put("hscs.ICalPersonService.addPerson", args -> addCalPersons(args[0], (List<Long>) args[1]));
        SERVICES.put("hscs.ICalPersonService.getCalRefreshList", args -> refreshDone(args[0]));
        SERVICES.put("hscs.IHSCSService.calculate", args -> success(null));
        SERVICES.put("hscs.IHSCSService.cancelCal", args -> success(null));
        SERVICES.put("hscs.IHSCSService.syncSalaryCal", args -> syncCalResults(args[1]));
        SERVICES.put("hpdi.IHPDIBizDataService.updateBizData",
            args -> success(push("hpdi_bizdata", (List<Map<String, Object>>) args[0])));
        SERVICES.put("hsbs.IHSBSBizDataCodeService.getBizDataCodes",
            args -> freshCodes((String) args[0], ((Number) args[1]).intValue()));
        SERVICES.put("sitbs.ISITBSService.getInsuranceItemByStatus", args -> insuranceItems((Collection<Long>) args[0], args[1]));
        SERVICES.put("iit.TaxBaseDataApiService.findDataByCountry",
            args -> success(taxBaseData((Collection<Long>) args[0], (Collection<String>) args[1])));
        SERVICES.put("iit.IndividualTaxFileService.taxFilePreviewFormParameter", args -> success(taxFileForm(args)));
        SERVICES.put("iit.IndividualTaxFileService.saveTaxFile",
            args -> saveTaxFile((Map<String, Object>) args[0], Boolean.TRUE.equals(args[1])));
        SERVICES.put("hcsi.ICalResultService.getCalPersonByIds", args -> rowsToMaps("hcsi_calperson", (Collection<?>) args[0]));
        SERVICES.put("hcsi.ICalResultService.updateLog", args -> null);
        SERVICES.put("hrpi.IHRPIPersonService.listBatchPropPersonAttachs",
            args -> personAttachs((Collection<Long>) args[0], (String) args[1], (QFilter) args[2], (String) args[3]));
        SERVICES.put("hrpi.IHRPIPersonService.getUserIdByPersonInfo", args -> success(personUsers((Map<String, List<Long>>) args[0])));
        SERVICES.put("hrpi.IHRPIPersonService.getPrimaryEmpposorgrel", args -> primaryEmpPosOrgRel(Values.toLong(args[0])));
        SERVICES.put("hrcs.IHRCSDataPermissionService.getDataRule",
            args -> dataRule(Values.toLong(args[0]), (String) args[1], (String) args[2], (String) args[3]));
        SERVICES.put("hrcs.IHRCSCalendarService.getCalendarDataWithDay",
            args -> calendarDays(Values.toLong(args[0]), (Date) args[1], (Date) args[2]));
        SERVICES.put("cas.agentPayInfoService.cancelPayValidate", args -> cancelPay((List<String>) args[0], false));
        SERVICES.put("cas.agentPayInfoService.cancelPay", args -> cancelPay((List<String>) args[0], true));
    }

    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeFIService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        String key = appId + "." + serviceName + "." + methodName;
        Function<Object[], Object> service = SERVICES.get(key);
        if (service == null) {
            throw new UnsupportedOperationException("No stand-in for remote service " + key);
        }
        record(appId, serviceName, methodName, args);
        LOGGER.info("stand-in remote call {}", key);
        return service.apply(args == null ? new Object[0] : args);
    }

    private static void record(String appId, String serviceName, String methodName, Object[] args) {
        DynamicObject call = DataStore.newObject("standin_remotecall");
        call.set("app", appId);
        call.set("service", serviceName);
        call.set("method", methodName);
        String text;
        try {
            text = JSON.toJSONString(args);
        } catch (RuntimeException e) {
            text = java.util.Arrays.deepToString(args);
        }
        call.set("args", text);
        DataStore.save(call);
    }

    // A tax file needs its person and tax region; unless only validated, it is stored as "itc_taxfile" (audited).
    private static Map<String, Object> saveTaxFile(Map<String, Object> taxFile, boolean validateOnly) {
        for (String required : new String[] {"person", "taxregion"}) {
            if (Values.toLong(taxFile.get(required)) == 0L) {
                Map<String, Object> result = success(null);
                result.put("success", Boolean.FALSE);
                result.put("message", "\u201c" + required + "\u201d is required.");
                return result;
            }
        }
        if (validateOnly) {
            return success(null);
        }
        DynamicObject row = DataStore.newObject("itc_taxfile");
        for (Map.Entry<String, Object> entry : taxFile.entrySet()) {
            if (!"id".equals(entry.getKey()) && entry.getValue() != null) {
                row.set(entry.getKey(), entry.getValue());
            }
        }
        row.set("status", "C");
        DataStore.save(row);
        return success(row.getPkValue());
    }

    // A synchronous calculation answers one successful row per person that the record's calculation cached.
    private static List<Map<String, Object>> syncCalResults(Object recordId) {
        List<Object> ids = SWCAppCache.get("SWC_CAL_" + recordId).get("cache_calPersonIdList_Key_" + recordId, List.class);
        List<Map<String, Object>> rows = new ArrayList<>(ids == null ? 0 : ids.size());
        for (Object id : ids == null ? new ArrayList<>(0) : ids) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("calPersonId", id);
            row.put("success", Boolean.TRUE);
            row.put("status", 200);
            row.put("itemList", null);
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    // The sibling module renumbers its own copies of the persons; it reports how many it was given.
    private static Map<String, Object> modifyPersonNumber(String appId, Object param) {
        Object data = ((Map<String, Object>) param).get("data");
        Map<String, Object> dealInfo = new LinkedHashMap<>(2);
        dealInfo.put(appId + "#person", data instanceof Collection ? ((Collection<?>) data).size() : 0);
        Map<String, Object> resultData = new HashMap<>(2);
        resultData.put("dealInfo", dealInfo);
        return success(resultData);
    }

    // A calculation person for each salary file, in state "not calculated"; answers the new ids.
    private static List<Long> addCalPersons(Object calTaskId, List<Long> salaryFileIds) {
        List<Long> ids = new ArrayList<>(salaryFileIds.size());
        Date now = new Date();
        for (Long salaryFileId : salaryFileIds) {
            DynamicObject calPerson = DataStore.newObject("hsas_calperson");
            calPerson.set("caltask", calTaskId);
            calPerson.set("salaryfile", salaryFileId);
            calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
            calPerson.set("createtime", now);
            DataStore.save(calPerson);
            ids.add(Values.toLong(calPerson.getPkValue()));
        }
        return ids;
    }

    // The engine's refresh is not rebuilt: it publishes a finished progress that changed no persons.
    private static Object refreshDone(Object calTaskId) {
        CalPersonRefreshProgressInfo progress = new CalPersonRefreshProgressInfo();
        progress.setProgress(100);
        progress.setAddIds(new HashSet<Long>(0));
        progress.setUpdateIds(new HashSet<Long>(0));
        progress.setDelIds(new HashSet<Long>(0));
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put("cache_getrefreshlist_progress_" + calTaskId, progress);
        return null;
    }

    private static int push(String entityName, List<Map<String, Object>> dataList) {
        for (Map<String, Object> data : dataList) {
            DynamicObject row = DataStore.newObject(entityName);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (!"id".equals(entry.getKey())) {
                    row.set(entry.getKey(), entry.getValue());
                }
            }
            DataStore.save(row);
        }
        return dataList.size();
    }

    private static List<String> freshCodes(String prefix, int count) {
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add((prefix == null ? "" : prefix) + DataStore.newId());
        }
        return codes;
    }

    // Items of "sitbs_insuranceitem" (all when ids is null) whose status matches, when the row has one.
    private static Map<Long, Map<String, String>> insuranceItems(Collection<Long> ids, Object status) {
        Map<Long, Map<String, String>> items = new LinkedHashMap<>(16);
        for (DynamicObject row : DataStore.rows("sitbs_insuranceitem")) {
            long id = Values.toLong(row.getPkValue());
            String rowStatus = Values.toStr(row.get("status"));
            if ((ids != null && !ids.contains(id)) || (rowStatus != null && !rowStatus.isEmpty() && status != null
                && !String.valueOf(status).equals(rowStatus))) {
                continue;
            }
            Map<String, String> fields = new HashMap<>(4);
            fields.put("number", row.getString("number"));
            fields.put("name", row.getString("name"));
            Object dataType = row.get("datatype");
            fields.put("datatypeId", dataType == null ? null : String.valueOf(Values.toLong(dataType)));
            items.put(id, fields);
        }
        return items;
    }

    // Table country x property -> (value -> display text), from rows of "iit_taxbasedata" {country, prop, value, name}.
    private static HashBasedTable<Long, String, LinkedHashMap<String, String>> taxBaseData(Collection<Long> countryIds,
        Collection<String> props) {
        HashBasedTable<Long, String, LinkedHashMap<String, String>> table = HashBasedTable.create();
        for (DynamicObject row : DataStore.rows("iit_taxbasedata")) {
            long country = Values.toLong(row.get("country"));
            String prop = row.getString("prop");
            if ((countryIds != null && !countryIds.isEmpty() && !countryIds.contains(country))
                || (props != null && !props.contains(prop))) {
                continue;
            }
            LinkedHashMap<String, String> values = table.get(country, prop);
            if (values == null) {
                values = new LinkedHashMap<>(8);
                table.put(country, prop, values);
            }
            values.put(row.getString("value"), row.getString("name"));
        }
        return table;
    }

    private static FormShowParameter taxFileForm(Object[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_taxfile");
        parameter.setCustomParam("region", args[0]);
        parameter.setCustomParam("taxfileid", args[1]);
        parameter.setCustomParam("editstatus", args[2]);
        parameter.setParentPageId((String) args[4]);
        return parameter;
    }

    // Rows as maps: references by their id, entries as lists of maps.
    private static List<Map<String, Object>> rowsToMaps(String entityName, Collection<?> ids) {
        List<Map<String, Object>> maps = new ArrayList<>(ids.size());
        for (DynamicObject row : DataStore.rows(entityName)) {
            Long id = Values.toLong(row.getPkValue());
            if (ids.contains(id)) {
                maps.add(toMap(row));
            }
        }
        return maps;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            Object value = row.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>(((DynamicObjectCollection) value).size());
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    entries.add(toMap(entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                value = Values.toLong(((DynamicObject) value).getPkValue());
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            map.put(prop.getName(), value);
        }
        return map;
    }

    private static List<Map<String, Object>> personAttachs(Collection<Long> personIds, String select, QFilter filter,
        String entityName) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("person", QCP.in, personIds));
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObjectCollection rows =
            new SWCDataServiceHelper(entityName).queryOriginalCollection(select, filters.toArray(new QFilter[0]));
        List<Map<String, Object>> maps = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>(8);
            for (String field : select.split(",")) {
                if (!field.trim().isEmpty()) {
                    map.put(field.trim(), row.get(field.trim()));
                }
            }
            maps.add(map);
        }
        return maps;
    }

    // Person id -> {"user": user id}, from the "user" field of "hrpi_person" rows.
    private static Map<Long, Map<String, Long>> personUsers(Map<String, List<Long>> idMaps) {
        List<Long> personIds = idMaps.get("person");
        Map<Long, Map<String, Long>> users = new LinkedHashMap<>(16);
        for (DynamicObject person : DataStore.rows("hrpi_person")) {
            long personId = Values.toLong(person.getPkValue());
            long userId = Values.toLong(person.get("user"));
            if (personIds != null && personIds.contains(personId) && userId != 0L) {
                Map<String, Long> info = new HashMap<>(2);
                info.put("user", userId);
                users.put(personId, info);
            }
        }
        return users;
    }

    // The person's primary (isprimary true), current position relation from "hrpi_empposorgrel".
    private static Map<String, Object> primaryEmpPosOrgRel(long personId) {
        Map<String, Object> data = new HashMap<>(16);
        for (DynamicObject rel : DataStore.rows("hrpi_empposorgrel")) {
            String current = Values.toStr(rel.get("iscurrentversion"));
            if (Values.toLong(rel.get("person")) != personId || !Values.toBool(rel.get("isprimary"))
                || (current != null && !current.isEmpty() && !Values.toBool(current))) {
                continue;
            }
            // A reference (or a plain id) is also given as "<field>_id".
            for (Map.Entry<String, Object> entry : toMap(rel).entrySet()) {
                data.put(entry.getKey(), entry.getValue());
                if (!"id".equals(entry.getKey()) && entry.getValue() instanceof Long) {
                    data.put(entry.getKey() + "_id", entry.getValue());
                }
            }
            break;
        }
        return data;
    }

    private static QFilter dataRule(long userId, String appId, String entityName, String permItemId) {
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, entityName, permItemId);
        if (rules == null) {
            return new QFilter("1", "!=", 1);
        }
        QFilter rule = null;
        for (QFilter filter : rules) {
            rule = rule == null ? filter : rule.and(filter);
        }
        return rule;
    }

    // Every day of the range: the type that "bd_workcalendardate" {calendar, date, datetype} gives it,
    // else "1" (work day) on Monday to Friday and "2" on weekends.
    private static Map<String, String> calendarDays(long calendarId, Date start, Date end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> overrides = new HashMap<>(16);
        for (DynamicObject row : DataStore.rows("bd_workcalendardate")) {
            if (Values.toLong(row.get("calendar")) == calendarId && row.getDate("date") != null) {
                overrides.put(format.format(row.getDate("date")), row.getString("datetype"));
            }
        }
        Map<String, String> days = new LinkedHashMap<>(400);
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        while (!day.getTime().after(end)) {
            String key = format.format(day.getTime());
            int weekDay = day.get(Calendar.DAY_OF_WEEK);
            String defaultType = weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY ? "2" : "1";
            days.put(key, overrides.containsKey(key) ? overrides.get(key) : defaultType);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    // A bill can be cancelled unless "cas_agentpaybill" holds it ({sourcebillid, paystate}) as paid ("paid").
    private static String cancelPay(List<String> billIds, boolean doCancel) {
        List<String> successBills = new ArrayList<>(billIds.size());
        List<String> failBills = new ArrayList<>(2);
        for (String billId : billIds) {
            DynamicObject payBill = null;
            for (DynamicObject row : DataStore.rows("cas_agentpaybill")) {
                if (billId.equals(Values.toStr(row.get("sourcebillid")))) {
                    payBill = row;
                }
            }
            if (payBill != null && "paid".equals(payBill.getString("paystate"))) {
                failBills.add(billId);
                continue;
            }
            successBills.add(billId);
            if (doCancel && payBill != null) {
                payBill.set("paystate", "cancelled");
                DataStore.save(payBill);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("successBills", successBills);
        result.put("failBills", failBills);
        return JSON.toJSONString(result);
    }
}
