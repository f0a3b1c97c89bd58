/*
 * Resolves numbers to accumulator, employee and salary file records and narrows them to what the
 * current user may access for hsas_accresult. Each lookup method maps numbers to rows of
 * hsas_accumulator, hsas_employee or hsas_salaryfile. Each paired getHasPerms method re-queries
 * those ids with organization and data-rule filters from SWCPermissionServiceHelper and returns
 * only the ids that pass. The returned id sets never contain ids that were not in the input.
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 累加结果权限适配
 */
public class AccResultPermService {

    /**
     * Returns accumulators with status C and enable 1, keyed by number; numbers with no match are
     * absent. toMap throws IllegalStateException if two returned rows share a number.
     */
    public Map<String, DynamicObject> getAccDataMap(Set<String> accNumberSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        String fields = "id,number,datatype.id,dataprecision.scale,dataround.id,periodtype,startdatetype,startdate," +
                "startmonth,startday,accdimension,accdimitementry.dimitemtype";

        QFilter filter = new QFilter("number", QCP.in, accNumberSet);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");

        DynamicObject[] result = helper.query(fields, new QFilter[] { filter });

        return Arrays.asList(result).stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * A row survives only if it passes two checks: the org filter, applied when the user lacks
     * all-org permission, and the data rule for the acc property, applied when one exists.
     */
    public Set<Long> getHasPermsAccDataSet(Map<String, DynamicObject> existAccDataMap) {
        if (existAccDataMap.size() == 0) {
            return new HashSet<>(0);
        }

        Set<Long> accIdSet = existAccDataMap.values().stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());

        // 过滤出组织范围内的累加项数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");

        QFilter filter = new QFilter("id", QCP.in, accIdSet);

        // 1、以累加项所在核算组织进行过滤，组织范围为空的数据会被过滤掉
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                "29", "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");
        // A null result or all-org permission adds no org condition, which leaves only the data
        // rule.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator",
                    hasPermOrgResult.getHasPermOrgs(), true);
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
        }

        // 2、通过数据权限获取到具备权限的累加项
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
                "hsas_accresult","acc");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }

        // Only ids are read, since the caller already holds the full rows in existAccDataMap.
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[]{filter});

        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * employeeIdSet is an output parameter: every matched employee id is added to it for the later
     * permission check. The result maps empnumber to rows, each list in descending startdate order
     * because rows are appended in query order. Unmatched numbers get no key.
     */
    public Map<String, List<DynamicObject>> getEmployeeDataMap(Set<String> empNumberSet, Set<Long> employeeIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter filter = new QFilter("empnumber", QCP.in, empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);

        // 一人可以多档，这里按照启用日期倒序
        DynamicObjectCollection result = helper.queryOriginalCollection("id,empnumber,person.personindexid",
                new QFilter[]{filter}, "startdate desc");

        // 借用人员列表值的原有排序返回
        Map<String, List<DynamicObject>> employeeMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        for (DynamicObject obj : result) {
            employeeIdSet.add(obj.getLong("id"));
            tempList = employeeMap.get(obj.getString("empnumber"));
            // The first row for a number creates its list; later rows for that number are appended
            // behind it.
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                employeeMap.put(obj.getString("empnumber"), tempList);
            }

            tempList.add(obj);
        }

        return employeeMap;
    }

    /**
     * Unlike the accumulator and salary file checks, only the data rule for the employee property
     * applies here, with no org filter. Without a rule, every existing id passes.
     */
    public Set<Long> getHasPermsEmployeeDataSet(Set<Long> employeeIdSet) {
        if (employeeIdSet.size() == 0) {
            return new HashSet<>(0);
        }

        // 过滤出数据权限内的人员数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter filter = new QFilter("id", QCP.in, employeeIdSet);

        // 人员的数据权限方案
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
                "hsas_accresult","employee");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[]{filter});

        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Keys salary files with status C by number, after the history filter, including the linked
     * employee's number and id. toMap rejects duplicate numbers with IllegalStateException.
     */
    public Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        if (fileNumberSet.size() == 0) {
            return new HashMap<>(0);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,number,employee.empnumber,employee.id";
        QFilter filter = new QFilter("number", QCP.in, fileNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", QCP.equals, "C");
        DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[]{filter});

        return list.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * Uses the same two-stage narrowing as getHasPermsAccDataSet. The difference is that the org
     * condition is an org.id IN filter on the file itself rather than a base-data filter; the data
     * rule for the salaryfile property follows.
     */
    public Set<Long> getHasPermsSalaryFileDataSet(Map<String, DynamicObject> fileMap) {
        if (fileMap.size() == 0) {
            return new HashSet<>(0);
        }

        Set<Long> salaryFileIdSet = fileMap.values().stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());

        // 过滤出数据权限内的薪资档案数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", QCP.in, salaryFileIdSet);

        // 基础数据权限方案
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                "29", "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {

            // 有限组织，如果不具备对应的组织，则进行过滤
            filter.and(new QFilter("org.id", QCP.in, hasPermOrgResult.getHasPermOrgs()));
        }

        //  数据权限方案
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
                "hsas_accresult","salaryfile");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }

        // Ids removed by either condition are simply absent, so the result does not tell an org
        // failure from a data-rule failure.
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[]{filter});

        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }
}
