/*
 * Reads and writes the data behind approval bills of entity hsas_approvebill. Read helpers turn
 * bills into calculation-detail ids, audited-bill membership maps and per-bill payroll-group
 * lists, and turn calculation tasks into comma-joined payroll-group ids. setCalTasks and
 * setPayRollGroups write such ids back into a bill's multi-basedata collections as id-only
 * objects. The two validateGrpPerm overloads compare a permission item's payroll-group set with
 * each bill's groups, and afterSetBillData hands a filled bill to the approve-bill extension
 * point. No state is shared apart from the logger.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSetValueEvent;
import kd.swc.hsas.business.cal.impl.ApproveBillExtServiceImpl;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class HSASCalApproveBillHelper {

    private static final Log logger = LogFactory.getLog(HSASCalApproveBillHelper.class);

    /**
     * 获取审批单分录对应的计算明细
     */
    public DynamicObject[] getNeedUpdateCalPersonList(List<Long> approveBillIdList, SWCDataServiceHelper calHelper){
        // Loads the full bills so their calentryentity rows are available, collects each row's
        // calpersonid (duplicates are kept and simply repeat in the IN filter), then queries id,
        // calstatus and calresultid from whatever entity calHelper is bound to.
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject[] approveBills = approveHelper.loadDynamicObjectArray(approveBillIdList.toArray());
        List<Long> calPersonIdList = new ArrayList<>();
        for (DynamicObject approveBill : approveBills) {
            DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                calPersonIdList.add(calPersonId);
            }
        }
        return calHelper.query("id,calstatus,calresultid", new QFilter[]{new QFilter("id", "in", calPersonIdList)});
    }

    /**
     * 获取已审核审批单中的计算明细
     * @param calTaskIdList 薪酬计算任务id列表
     * @param unAuditCalPersonMap 待填充反审核状态为1的计算明细，用于返回
     * @return 已审核审批单中的计算明细id
     */
    public Map<Long, Integer> getNotPassCalPersonIds(List<Long> calTaskIdList, Map<Long, Integer> unAuditCalPersonMap) {
        // Only bills whose billstatus is E and whose caltasks include one of calTaskIdList are
        // read. Every calentryentity row maps its calpersonid to 1 in the returned map; rows whose
        // unauditstatus is "1" are also put into the caller's unAuditCalPersonMap, which must be
        // non-null and writable.
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        String approveBillFields = "id,calentryentity,calpersonid,unauditstatus";
        QFilter filter = new QFilter("caltasks.fbasedataid_id", "in", calTaskIdList);
        filter.and("billstatus", "=", "E");
        DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[]{filter});
        Map<Long, Integer> calTableMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : calTableList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                String unauditstatus = calEntryEntityDy.getString("unauditstatus");
                Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                if ("1".equals(unauditstatus)){
                    unAuditCalPersonMap.put(calPersonId, 1);
                }
                calTableMap.put(calPersonId, 1);
            }
        }
        return calTableMap;
    }

    /**
     * The count is the number of primary keys the operation reports as successful.
     */
    public int getSuccessSize(OperationResult operationResult) {
        List<Object> successPkIdsObj = operationResult.getSuccessPkIds();
        return successPkIdsObj.size();
    }

    public String createDefaultBillName(String orgName, Date date) {
        // The result is orgName, a hyphen, then the localized text of resource key
        // HSASCalApproveBillHelper_24 filled with the year, month and day of date.
        int year = SWCDateTimeUtils.getYear(date);
        int month = SWCDateTimeUtils.getMonth(date);
        int day = SWCDateTimeUtils.getDay(date);
        StringBuilder sb = new StringBuilder();
        String dateInfo = ResManager.loadKDString("{0}年{1}月{2}日", "HSASCalApproveBillHelper_24", "swc-hsas-business", String.valueOf(year), month, day);
        logger.info("calapproveBillName{}", dateInfo);
        return sb.append(orgName)
                .append('-')
                .append(dateInfo)
                .toString();
    }

    /**
     * 设置审批单 薪酬福利计算任务
     *
     * @param approveBillDy      审批单动态
     * @param calTaskIdStr 薪酬福利计算任务
     */
    public static void setCalTasks(DynamicObject approveBillDy, String calTaskIdStr) {
        // Each comma-separated token becomes one appended caltasks row whose fbasedataid is an
        // hsas_calpayrolltask object carrying only its id. Unlike setPayRollGroups there is no
        // empty check: an empty string or a non-numeric token makes Long.valueOf throw
        // NumberFormatException, and repeated ids produce repeated rows.
        String[] caltaskIds = calTaskIdStr.split(",");
        DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
        DynamicObjectType dynamicObjectType = caltasks.getDynamicObjectType();
        MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        for (String caltaskId : caltaskIds) {
            DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
            DynamicObject task = (DynamicObject) taskType.createInstance();
            task.set("id", Long.valueOf(caltaskId));
            instance.set("fbasedataid", task);
            caltasks.add(instance);
        }
    }

    /**
     * 设置薪酬组
     * @param approveBillDy      审批单动态
     * @param payRollGroupStr 薪酬组
     */
    public static void setPayRollGroups(DynamicObject approveBillDy,String payRollGroupStr){
        // Empty input leaves the bill untouched; otherwise the ids pass through a Set, so "5,7,5"
        // adds rows for 5 and 7 only.
        if (SWCStringUtils.isEmpty(payRollGroupStr)){
            return;
        }
        String[] payRollGroupStrs = payRollGroupStr.split(",");
        Set<Long> payRollGroupIds = new HashSet<>(payRollGroupStrs.length);
        for (String payRollGroupId : payRollGroupStrs) {
            payRollGroupIds.add(Long.valueOf(payRollGroupId));
        }
        setPayRollGroups(approveBillDy, payRollGroupIds);
    }

    /**
     * 设置薪酬组
     * @param approveBillDy      审批单动态
     * @param payRollGroupIds 薪酬组id
     */
    public static void setPayRollGroups(DynamicObject approveBillDy,Set<Long> payRollGroupIds) {
        // Rows are appended after any existing ones, each pointing at an hsas_payrollgrp object
        // holding only the id.
        DynamicObjectCollection payRollGroups = approveBillDy.getDynamicObjectCollection("payrollgroups");
        DynamicObjectType dynamicObjectType = payRollGroups.getDynamicObjectType();
        MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_payrollgrp");
        for (Long payRollGroupId : payRollGroupIds) {
            DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
            DynamicObject payRollGroup = (DynamicObject) taskType.createInstance();
            payRollGroup.set("id", payRollGroupId);
            instance.set("fbasedataid", payRollGroup);
            payRollGroups.add(instance);
        }
    }

    /**
     * 验证当前配置的权限项是否包含计算任务所有权限项中薪酬组范围
     * @param payrollGrpSetByPermItem 用户有权限的薪酬组
     * @param payRollGroupIds 计算任务所有薪酬组
     * @return true 校验通过
     */
    public static boolean validateGrpPerm(Set<Long> payrollGrpSetByPermItem, List<Long> payRollGroupIds) {
        // A bill with no payroll groups fails, and a null permission set passes. Otherwise
        // removeAll strips permitted groups from the caller's list in place, and the check passes
        // only if none remain: for groups [1,2] and permitted {1}, the list is left as [2] and the
        // result is false.
        if (payRollGroupIds==null||payRollGroupIds.size()==0){
            return false;
        }
        if (payrollGrpSetByPermItem==null){
            return true;
        }
        payRollGroupIds.removeAll(payrollGrpSetByPermItem);
        return payRollGroupIds.size() == 0;
    }

    /**
     * 验证指定权限项是否有批量权限操作指定薪酬组id列表
     * @param permItemId 权限项id
     * @param approveBillIds 审批单id
     * @return approveBillPermMap 审批单id对应有无审批权限
     */
    public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> approveBillIds) {
        // A null payroll-group set from the permission service makes this method return null
        // instead of a map, so callers must treat that apart from per-bill false entries.
        // Otherwise every requested id gets an entry; an id the query does not find has no group
        // list and therefore maps to false.
        Set<Long> payrollGrpSetByPermItem = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHMBBGZQ65X",
                "hsas_approvebill",
                permItemId);
        if (payrollGrpSetByPermItem == null) {
            return  null;
        }
        Map<Long, Boolean> approveBillGrpPermMaps = new HashMap<>(approveBillIds.size());
        Map<Long, List<Long>> approveBillPayRollGroupMaps = getApproveBillPayRollGroups(approveBillIds);
        for (Long approveBillId : approveBillIds) {
            List<Long> payRollGroupIds = approveBillPayRollGroupMaps.get(approveBillId);
            approveBillGrpPermMaps.put(approveBillId, validateGrpPerm(payrollGrpSetByPermItem, payRollGroupIds));
        }
        return approveBillGrpPermMaps;

    }

    /**
     * 获取审批单的薪酬组id list <审批单id,薪酬组id list>
     * @param approveBillIds 审批单id
     * @return approveBillGrMap
     */
    private static Map<Long, List<Long>> getApproveBillPayRollGroups(List<Long> approveBillIds) {
        // One list is built per bill found, in payrollgroups row order; requested ids that the
        // query does not return get no key.
        Map<Long, List<Long>> approveBillPayRollGroupMaps = new HashMap<>(approveBillIds.size());
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject[] query = swcDataServiceHelper.query("id,payrollgroups", new QFilter[]{new QFilter("id", "in", approveBillIds)});
        for (DynamicObject approveBill : query) {
            DynamicObjectCollection payrollgroups = approveBill.getDynamicObjectCollection("payrollgroups");
            List<Long> payRollGroupIds = new ArrayList<>(payrollgroups.size());
            for (DynamicObject payrollgroup : payrollgroups) {
                payRollGroupIds.add(payrollgroup.getLong("fbasedataid_id"));
            }
            approveBillPayRollGroupMaps.put(approveBill.getLong("id"), payRollGroupIds);
        }
        return approveBillPayRollGroupMaps;
    }

    public static String getPayRollGroupStrByTaskId(Set<Long> calTaskIds) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] calPayRollTaskArray = swcDataServiceHelper.queryOriginalArray("id,payrollgroup.id", new QFilter[]{new QFilter("id", "in", calTaskIds)});
        StringBuilder sb = new StringBuilder();

        for (DynamicObject dynamicObject : calPayRollTaskArray) {
            // Each task adds its group id and a comma, and the last comma is cut off: groups 5 and
            // 7 give "5,7", and no matching tasks give "". Tasks sharing a group repeat its id,
            // which setPayRollGroups(String) would collapse through its Set.
            sb.append(dynamicObject.getLong("payrollgroup.id")).append(',');
        }
        String payRollGroupIds;
        if (sb.length() > 0) {
            payRollGroupIds = sb.substring(0, sb.length() - 1);
        } else {
            payRollGroupIds = sb.toString();
        }
        return payRollGroupIds;
    }

    public static String getPayRollGroupStr(List<CalPayRollTask> calPayRollTasks) {
        // Task ids pass through a Set, so a task listed twice is queried once.
        Set<Long> calTaskIds = new HashSet<>(calPayRollTasks.size());
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            calTaskIds.add(calPayRollTask.getCalPayRollTaskId());
        }
        return getPayRollGroupStrByTaskId(calTaskIds);

    }

    public static List<Long>getCalTask(DynamicObject approveBillDy){
        // A null bill yields an empty list rather than null.
        List<Long> calTaskIds = new ArrayList<>(10);
        if (approveBillDy != null) {
            DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        return calTaskIds;
    }

    //根据计算任务id获取计算任务
    public static DynamicObject queyTaskDateById(long taskId) {
        // 查询薪酬计算任务
        QFilter filter = new QFilter("id", "=", taskId);
        // Only payrolldate and calcount are read for the task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject dynamicObject = helper.queryOne("payrolldate,calcount", new QFilter[]{filter});
        return dynamicObject;
    }

    /**
     * 获取计算明细对应的未废弃发放明细id
     *
     * @param unPayDetailCalPersonIds 计算明细
     * @return calPersonId: payDetailIds
     */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> unPayDetailCalPersonIds) {
        // Only pay details whose abandonedstatus is false are read. They are grouped into id sets
        // by calpersonid; a calculation detail with no such pay detail gets no key.
        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter calPersonIdsFilter = new QFilter("calpersonid", "in", unPayDetailCalPersonIds);
        calPersonIdsFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetails =  payDetailDataServiceHelper
                .query("id, calpersonid", new QFilter[]{calPersonIdsFilter});
        Map<Long, Set<Long>> payDetailMap = new HashMap<>(16);
        for (DynamicObject payDetail : payDetails) {
            long calPersonId = payDetail.getLong("calpersonid");
            long id = payDetail.getLong("id");
            Set<Long> idSet = payDetailMap.get(calPersonId);
            if (!CollectionUtils.isEmpty(idSet)){
                idSet.add(id);
                payDetailMap.put(calPersonId, idSet);
            }else {
                Set<Long> payDetailSet = new HashSet<>(16);
                payDetailSet.add(id);
                payDetailMap.put(calPersonId, payDetailSet);
            }
        }
        return payDetailMap;
    }

    /**
     * 生成审批单后
     * 执行审批单实体扩展接口实现方法
     * @param approveBillDy 审批单实体动态对象
     * @param calTaskIdList 计算任务id列表
     */
    public void afterSetBillData(DynamicObject approveBillDy, List<Long> calTaskIdList){
        // The event carries the bill and the task ids. The proxy wraps ApproveBillExtServiceImpl
        // under the afterSetApproveBillData extension key, and callReplaceIfPresent runs
        // afterSetApproveBillData with the event on the service it resolves; the lambda returns
        // null because the callback must return a value.
        CreateApproveBillSetValueEvent event = new CreateApproveBillSetValueEvent();
        event.setApproveBillDy(approveBillDy);
        event.setCalTaskIdList(calTaskIdList);

        IApproveBillExtService approveBillExtService = new ApproveBillExtServiceImpl();
        HRPluginProxy<IApproveBillExtService> hrPluginProxy = HRPlugInProxyFactory.create(approveBillExtService,
                IApproveBillExtService.class, "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService#afterSetApproveBillData", null);

        hrPluginProxy.callReplaceIfPresent(approveBillService ->  {
            approveBillService.afterSetApproveBillData(event);
            return null;
        });
    }
}
