/*
 * Handles an insurance-data message in one of two modes chosen by its type: "1" links calculated
 * insurance results into hsas_insurancedata records, and "2" unlinks them by deleting records.
 * Linking pulls calculated persons from the hcsi ICalResultService and maps each employee to a
 * department-employee record for its period. It then lets an extension point adjust the new
 * records, saves them, and updates the batch id on records that already exist. Unlinking deletes
 * only records not marked as used and reports the others with a reason. Both modes end by calling
 * updateLog on the same remote service with the message's logId.
 */
package kd.swc.hsas.business.insurancedata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.insurancedata.ISaveInsuranceDataSynExtService;
import kd.sdk.swc.hsas.common.events.insurancedata.BeforeSaveInsuranceDataListEvent;
import kd.swc.hsas.business.insurancedata.service.SaveInsuranceDataSynExtService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 保险数据操作类
 */

public class InsuranceDataServiceHelper {

    /**
     * Reads ids, type, logId, withholdtype and withholddate from the message map. Any type other
     * than "1" or "2" does nothing, and a null type throws NullPointerException at the string
     * switch.
     */
    public void dealInsuranceMsg(Map<String,Object> message) {

        List<Long> ids = (List<Long>) message.get("ids");
        String type = (String) message.get("type");
        Long logId = (Long) message.get("logId");
        String withholdtype =  (String) message.get("withholdtype");
        String withholddateStr = (String) message.get("withholddate");
        Date withholddate = null;
        // An empty or absent withholddate leaves the field null. Otherwise the text must match
        // yyyy-MM, and a parse failure is rethrown as KDBizException with an empty error code and
        // the parser's message.
        if (SWCStringUtils.isNotEmpty(withholddateStr)) {
            try {
                withholddate = SWCDateTimeUtils.parseDate(withholddateStr,"yyyy-MM");
            } catch (ParseException e) {
                throw new KDBizException(e,new ErrorCode("",e.getMessage()));
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        switch(type) {
            //保险数据关联
            case "1" :
                // Each returned map describes one calculated person and is read for keys such as
                // id, person, employee, perioddate, batchid and an entryentity list of item rows;
                // the result id becomes the insurance-data id.
                List<Map<String, Object>> resultList = (List<Map<String, Object>>) SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "getCalPersonByIds", new Object[]{ids});
                MainEntityType metatype = EntityMetadataCache.getDataEntityType("hsas_insurancedata");
                EntityType entityType = (EntityType) metatype.getAllEntities().get("entryentity");
                List<DynamicObject> results = new ArrayList<>(ids.size());
                // Built before the loop so each new record can look up its department-employee by
                // normalized period date and employee id.
                Map<Date, Map<Long, Long>> dateEmployeeDepempMap = getDepempByEmploeeIds(resultList);
                // 重复数据过滤 已存在的数据只更新批次号
                Map<Long, DynamicObject> existDataMap = new HashMap<>(16);
                // Only ids already stored come back; on duplicate ids the merge keeps the first
                // object. The map holds the same objects as existDatas, so the batchid set in the
                // loop is what helper.update writes later.
                DynamicObject[] existDatas = helper.query("id,batchid",new QFilter[] {new QFilter("id", "in", ids)});
                if (existDatas != null && existDatas.length > 0) {
                    existDataMap = Arrays.stream(existDatas)
                            .collect(Collectors.toMap(o->o.getLong("id"),o->o,(v1,v2)->v1));
                }
                long currUserId = RequestContext.get().getCurrUserId();
                for (Map<String, Object> result : resultList) {
                    Long id = (Long)result.get("id");
                    DynamicObject existData = existDataMap.get(id);
                    // A known id is not recreated: only its batch id is refreshed, and the rest of
                    // the stored row is left as it is.
                    if (existData != null) {
                        existData.set("batchid", result.get("batchid"));
                        continue;
                    }

                    Date perioddate = (Date)result.get("perioddate");
                    // Normalized to the month's last day exactly as getDepempByEmploeeIds keys its
                    // map, so the lookup below finds the right group; changing one without the
                    // other makes every lookup miss.
                    if(perioddate!=null){
                        perioddate = SWCDateTimeUtils.lastDayOfMonth(perioddate);
                    }
                    Long employeeId = ((Long)result.get("employee"));

                    DynamicObject instance = (DynamicObject)metatype.createInstance();
                    instance.set("id", id);
                    instance.set("filenumber", result.get("filenumber"));
                    instance.set("person", result.get("person"));
                    instance.set("withholdtype", withholdtype);
                    instance.set("withholddate", withholddate);
                    instance.set("employee",employeeId);
                    instance.set("sinsurperiodnumber", result.get("sinsurperiodnumber"));
                    instance.set("perioddate", perioddate);
                    instance.set("batchid", result.get("batchid"));
                    // New rows start as unused ("0"); the unlink branch refuses to delete rows
                    // whose usestatus is "1".
                    instance.set("usestatus", "0");
                    Date now = new Date();
                    instance.set("id", id);
                    instance.set("createtime",now);
                    instance.set("modifytime",now);
                    instance.set("creator",currUserId);
                    instance.set("modifier",currUserId);

                    Map<Long, Long> employeeDepempMap = dateEmployeeDepempMap.get(perioddate);
                    // Only a missing period group is skipped; an employee with no matching record
                    // inside the group still gets depemp set to the map's null result.
                    if (employeeDepempMap != null) {
                        instance.set("depemp",employeeDepempMap.get(employeeId));
                    }
                    DynamicObjectCollection calResults = instance.getDynamicObjectCollection("entryentity");
                    List<Map<String, Object>> entryentity =(List<Map<String, Object>>)result.get("entryentity");
                    // A result without an entryentity list yields a record with no entry rows;
                    // otherwise each map becomes one entry row with its values copied as given.
                    if(entryentity != null){
                        for (Map<String, Object> entity : entryentity) {
                            DynamicObject entityObj = (DynamicObject)entityType.createInstance();
                            entityObj.set("seq", entity.get("seq"));
                            entityObj.set("insuranceitem", entity.get("insuranceitem"));
                            entityObj.set("numvalue", entity.get("numvalue"));
                            entityObj.set("amountvalue", entity.get("amountvalue"));
                            entityObj.set("isnull" , entity.get("isnull"));
                            entityObj.set("currency", entity.get("currency"));
                            entityObj.set("storagetype", entity.get("storagetype"));
                            calResults.add(entityObj);
                        }
                    }
                    results.add(instance);
                }
                // The event carries both the built records and the raw service results. The list
                // is read back afterwards because an extension may replace it or change it.
                BeforeSaveInsuranceDataListEvent beforeSaveInsuranceDataListEvent = new BeforeSaveInsuranceDataListEvent(results,resultList);
                invokeBeforeSaveInsuranceDataList(beforeSaveInsuranceDataListEvent);
                results = beforeSaveInsuranceDataListEvent.getSaveInsuranceDataList();
                // New rows are saved before existing rows are updated, and updateLog is reached
                // only if both calls return without throwing.
                helper.save(results.toArray(new DynamicObject[0]));
                if (existDatas != null && existDatas.length > 0) {
                    helper.update(existDatas);
                }
                // Linking reports no failures, so the fail-reason map is null and all requested
                // ids are passed.
                SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "updateLog", new Object[]{type, ids,null, logId});

                break;
            //保险数据取消关联
            case "2" :
                // Starts from every requested id; ids found in use are removed, leaving only those
                // to delete.
                List<Long> successIds = new ArrayList<>(ids);
                Map<Long, String> failReasonMap = new HashMap<>(16);
                DynamicObjectCollection usedObj = helper
                        .queryOriginalCollection("id", new QFilter("usestatus", "=", "1").and("id", "in", ids).toArray());
                // The same localized reason is recorded for every id that cannot be unlinked.
                String failReason = ResManager.loadKDString("\u5df2\u88ab\u6838\u7b97\u4efb\u52a1\u4f7f\u7528", "InsuranceDataServiceHelper_0", "swc-hsas-business", new Object[0]);
                for (DynamicObject obj : usedObj) {
                    long failId = obj.getLong("id");
                    failReasonMap.put(failId, failReason);
                    // failId is boxed to Long, so List.remove(Object) removes by value rather than
                    // by index.
                    successIds.remove(failId);
                }
                helper.delete(successIds.toArray());
                // Reports the deleted ids together with the id-to-reason map for the ids that were
                // kept.
                SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "updateLog", new Object[]{type, successIds,failReasonMap, logId});

                break;
        }
    }

    /**
     * Passes the event to the service the HR plugin proxy resolves for the named extension point.
     * The built-in SaveInsuranceDataSynExtService, which leaves the event unchanged, is given as
     * the default. The lambda returns null because no result is used.
     */
    private static void invokeBeforeSaveInsuranceDataList(BeforeSaveInsuranceDataListEvent args) {
        ISaveInsuranceDataSynExtService extService = new SaveInsuranceDataSynExtService();
        HRPluginProxy<ISaveInsuranceDataSynExtService> hrPluginProxy = HRPlugInProxyFactory
                .create(extService, ISaveInsuranceDataSynExtService.class,
                        "kd.sdk.swc.hsas.business.extpoint.insurancedata.ISaveInsuranceDataSynExtService#beforeSaveInsuranceDataList",
                        null);
        hrPluginProxy.callReplaceIfPresent(service-> {
            service.beforeSaveInsuranceDataList(args);
            return null;
        });
    }

    /**
     * Groups employee ids by month-end period date, then runs one hsas_depemp query per group and
     * keeps, for each employee, the record that sorts first. For example, an employee with two
     * valid primary records that both started by the period end is mapped to the one with the
     * later start. On equal starts the later end wins, because the sort puts it first and the
     * toMap merge keeps the first value.
     */
    private Map<Date, Map<Long, Long>> getDepempByEmploeeIds(List<Map<String, Object>> resultList)
    {
        Map<Date, List<Long>> dateEmployeesMap = new HashMap<>(16);
        for (Map<String, Object> result : resultList) {
            Date perioddate = (Date)result.get("perioddate");
            // Null period dates stay null and form their own group, since HashMap accepts a null
            // key.
            if(perioddate!=null){
                perioddate = SWCDateTimeUtils.lastDayOfMonth(perioddate);
            }
            List<Long> employeeIds = dateEmployeesMap.computeIfAbsent(perioddate, o-> new ArrayList<>(10));
            employeeIds.add((Long)result.get("employee"));
        }

        Map<Date, Map<Long, Long>> dateEmployeeDepempMap = new HashMap<>(16);
        // 1 查主任职经历（有效）
        // 2 取最大开始时间，多个取最大结束时间【排序】
        for (Map.Entry<Date, List<Long>> entry : dateEmployeesMap.entrySet()) {
            List<Long> employeeIds = entry.getValue();
            Date perioddate = entry.getKey();
            // Matches primary, valid, current-version records of the group's employees that had
            // started by the period end. The end date is not filtered here; it is used only in
            // sorting.
            QFilter qFilter = new QFilter("isprimary", "=", Boolean.TRUE);
            qFilter.and("employee.id", "in", employeeIds);
            qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            BaseDataHisHelper.addHisCurrFilter(qFilter);
            qFilter.and("startdate", "<=", perioddate);

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_depemp");
            DynamicObjectCollection dempList = helper.queryOriginalCollection("id,employee.id", qFilter.toArray(), "employee.id asc,startdate desc,enddate desc");
            Map<Long, Long> employeeDepempMap =
                    (Map<Long, Long>)dempList.stream().collect(Collectors.toMap(o->o.getLong("employee.id"), o->o.getLong("id"),(v1,v2)->v1));
            dateEmployeeDepempMap.put(perioddate, employeeDepempMap);
        }
        return dateEmployeeDepempMap;
    }
}
