/*
 * Looks up salary file records (entity "hsas_salaryfile") and returns each as a map of field
 * values. Callers either pass a raw map keyed by employee ids through querySalaryFileBoByEmp, or
 * pass a request model of business numbers through queryFileBoDetail and queryFileBoCount.
 * transferQueryParamToMap turns the model into the same map shape. Both paths then reach
 * buildQueryFileFilter, which builds the condition; the detail paths go on to
 * queryFileBoByEmpCore, which picks fields with buildSelectProperties, loads one page ordered by
 * number and flattens each object. queryFileBoCount counts with the same filter and no paging.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.openapi.salaryfile.model.request.SalaryFileQueryParamModel;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.DynamicTransformUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 *  SalaryFileQueryServiceHelper 薪资档案查询的帮助类
 *
 */
public class SalaryFileQueryServiceHelper {

    private static final Log LOG = LogFactory.getLog(SalaryFileQueryServiceHelper.class);

    /**
     * Shared entity helper; it supplies the count query and the entity name for the default field
     * list.
     */
    private static final SWCDataServiceHelper FILE_HELPER = new SWCDataServiceHelper("hsas_salaryfile");

    /**
     * Keys dropped from every converted map, even when the caller named them in selectProperties.
     */
    private static final List<String> IGNOR_ELIST = Arrays.asList("enable", "simplename", "index", "issyspreset",
            "disabler", "disabledate", "boid", "iscurrentversion", "datastatus", "bred", "brled", "bsed", "bsled",
            "ismodify",
            "salaryfile",
            "addtaxfilecheckbox", "department", "emptype");

    /**
     * Appended to id lists resolved from numbers so that buildQueryFileFilter still adds its
     * condition when no number resolves.
     */
    private static final Long NOTEXISTSID = -999999999L;

    /**
     * 通过人员信息查询薪资档案
     * @param param
     *            employees 人员id（必填）
     *            orgs 业务组织
     *            adminorgs 行政组织
     *            payrollgroups 薪资主体
     *            status 档案状态
     *            selectProperties 查询字段
     * @return
     */
    public static Map<String, Object> querySalaryFileBoByEmp(Map<String, Object> param) {
        // The result always carries "success", plus either "data" on success or "message" on
        // failure.
        Map<String, Object> result = new HashMap<>();
        try {
            // validateParam writes into result only on failure, so the presence of "success" after
            // it means the input was rejected.
            validateParam(param, result);
            if (result.containsKey("success")) {
                return result;
            }
            List<Map<String, Object>> datas = queryFileBoByEmpCore(param);
            result.put("success", Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            LOG.error("FileQueryServiceHelper...queryFile.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    private static void validateParam(Map<String, Object> param, Map<String, Object> result) {
        try {
            // Null, non-List or empty employees are rejected before any parsing.
            if (!(param.get("employees") instanceof List) || ((List<?>) param.get("employees")).size() == 0) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("参数错误。", "SalaryFileQueryServiceHelper_1",
                        "swc-hsas-business", new Object[0]));
                return;
            }
            List<Object> employees = (List<Object>) param.get("employees");
            List<Long> employeesNew = new ArrayList<>(10);
            // Each id goes through its string form, so "123", 123 and 123L all become Long 123; a
            // non-numeric value throws and is reported as a parameter error below.
            for (Object empId : employees) {
                employeesNew.add(Long.valueOf(Long.parseLong(String.valueOf(empId))));
            }

            // Replaces the list in the caller's map, so the List<Long> cast in
            // buildQueryFileFilter sees Long values.
            param.put("employees", employeesNew);

            // These casts throw when status is not a List or selectProperties is not a String,
            // which turns such input into the same parameter error.
            List<String> status = (List<String>) param.get("status");
            String s = (String) param.get("selectProperties");

        } catch (Exception ex) {
            LOG.error("FileQueryServiceHelper...validateParam.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("参数错误。", "SalaryFileQueryServiceHelper_1",
                    "swc-hsas-business", new Object[0]));
            return;
        }
    }

    /**
     * 查询档案件数
     *
     * @param queryParam
     * @return
     */
    public static int queryFileBoCount(SalaryFileQueryParamModel queryParam) {
        // Counts every current-version file matching the resolved ids with status A, B or C; page
        // values in the map are ignored here.
        Map<String, Object> param = transferQueryParamToMap(queryParam);
        QFilter fileIdFilter = buildQueryFileFilter(param);
        int count = FILE_HELPER.count(new QFilter[] {fileIdFilter});
        return count;
    }

    /**
     * 查询档案详情
     *
     * @param queryParam
     * @return
     */
    public static List<Map<String, Object>> queryFileBoDetail(SalaryFileQueryParamModel queryParam) {
        Map<String, Object> param = transferQueryParamToMap(queryParam);
        List<Map<String, Object>> list = queryFileBoByEmpCore(param);
        return list;
    }

    @NotNull
    private static Map<String, Object> transferQueryParamToMap(SalaryFileQueryParamModel queryParam) {
        // This filter limits number lookups for admin orgs, payroll groups and employees to
        // current history versions; the business-org lookup gets null instead.
        List<QFilter> filterList = new ArrayList<>(1);
        QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
        filterList.add(currFilter);

        // 传入编码时追加不存在的ID，使编码均未匹配时过滤条件仍然生效
        Map<String, Long> orgMap =
                SWCBaseDataHelper.buildBaseDataIdAndNumberRelation("bos_org", queryParam.getOrgnumbers(), null);
        List<Long> orgs = new ArrayList<>(orgMap.values());
        // Example: orgnumbers ["X","Y"] with only X resolving to 101 gives [101, -999999999]; if
        // neither resolves, the list is just [-999999999] and the org condition is still applied.
        // If no numbers are given, the list stays empty and the filter skips the condition.
        if (queryParam.getOrgnumbers() != null && queryParam.getOrgnumbers().size() >= 1) {
            orgs.add(NOTEXISTSID);
        }
        Map<String, Long> adminorgMap = SWCBaseDataHelper.buildBaseDataIdAndNumberRelation("haos_adminorghr",
                queryParam.getAdminorgnumbers(), filterList);
        List<Long> adminorgs = new ArrayList<>(adminorgMap.values());
        if (queryParam.getAdminorgnumbers() != null && queryParam.getAdminorgnumbers().size() >= 1) {
            adminorgs.add(NOTEXISTSID);
        }

        Map<String, Long> payrollgroupMap = SWCBaseDataHelper.buildBaseDataIdAndNumberRelation("hsas_payrollgrp",
                queryParam.getPayrollgroupnumbers(), filterList);
        List<Long> payrollgroups = new ArrayList<>(payrollgroupMap.values());
        if (queryParam.getPayrollgroupnumbers() != null && queryParam.getPayrollgroupnumbers().size() >= 1) {
            payrollgroups.add(NOTEXISTSID);
        }
        // Employees are matched on the "empnumber" field rather than the default number field.
        Map<String, Long> empMap = SWCBaseDataHelper.buildBaseDataIdAndNumberRelation("hsas_employee",
                queryParam.getEmpnumbers(), filterList, "empnumber");
        List<Long> employees = new ArrayList<>(empMap.values());
        if (queryParam.getEmpnumbers() != null && queryParam.getEmpnumbers().size() >= 1) {
            employees.add(NOTEXISTSID);
        }

        Map<String, Object> param = new HashMap<>(16);
        // Model-based queries always cover statuses A, B and C, while map callers without a status
        // default to C only.
        param.put("status", Arrays.asList("A", "B", "C"));
        param.put("employees", employees);
        param.put("orgs", orgs);
        param.put("adminorgs", adminorgs);
        param.put("payrollgroups", payrollgroups);
        // The getters' values are passed through unchanged; queryFileBoByEmpCore uses them only if
        // they are Integer instances.
        param.put("pageIndex", queryParam.getPageIndex());
        param.put("pageSize", queryParam.getPageSize());
        return param;
    }

    /**
     * 人员信息查询核心
     *
     * @param param
     * @return
     */
    public static List<Map<String, Object>> queryFileBoByEmpCore(Map<String, Object> param) {
        // 1.参数多条件判断拼装filter
        QFilter fileIdFilter = buildQueryFileFilter(param);

        // 2.拼装查询字段
        String selectProperties = buildSelectProperties(param);

        // 3.处理分页
        Integer pageIndex = 0;
        // A missing or non-Integer page index, such as a Long, falls back to page 0.
        Object pageIndexObj = param.get("pageIndex");
        if (pageIndexObj instanceof Integer) {
            pageIndex = (Integer) pageIndexObj;
        }

        // 未传分页大小时默认取10000条
        Integer pageSize = 10000;
        Object pageSizeObj = param.get("pageSize");
        if (pageSizeObj instanceof Integer) {
            pageSize = (Integer) pageSizeObj;
        }

        // Results are sorted by number, so paging stays consistent across calls with the same
        // filter.
        DynamicObject[] fileDys = BusinessDataServiceHelper.load("hsas_salaryfile", selectProperties,
                new QFilter[] {fileIdFilter}, "number", pageIndex, pageSize);

        // 4.转换并返回
        Set<String> ignoreKey = new HashSet<>(16);
        ignoreKey.addAll(IGNOR_ELIST);
        List<Map<String, Object>> fileMaps = new ArrayList<>(10);
        // A null needKeys makes the conversion keep every field not in the ignore set.
        List<String> needKeys = null;
        String selectPropertiesOrg =
                param.get("selectProperties") == null ? null : String.valueOf(param.get("selectProperties"));
        if (SWCStringUtils.isNotEmpty(selectPropertiesOrg)) {
            needKeys = new ArrayList<>();
            needKeys.add("employee_id");
            // The keys come from the augmented property string, not the caller's raw one. Example:
            // "org.id, number" becomes "org.id, number,employee.id", then
            // "org_id,number,employee_id", so needKeys is [employee_id, org_id, number,
            // employee_id].
            needKeys.addAll(Arrays.asList(selectProperties.replace(" ", "").replace('.', '_').split(",")));
        }
        for (DynamicObject fileDy : fileDys) {
            Map<String, Object> fileMap = DynamicTransformUtil.dynamicObjectToMap(fileDy, ignoreKey, needKeys);
            fileMaps.add(fileMap);
        }
        return fileMaps;
    }

    private static String buildSelectProperties(Map<String, Object> param) {
        String selectProperties =
                param.get("selectProperties") == null ? null : String.valueOf(param.get("selectProperties"));
        // Null or empty input selects the entity's full field list from the history helper.
        if (selectProperties == null || "".equals(selectProperties)) {
            selectProperties = SWCHisBaseDataHelper.getSelectProperties(FILE_HELPER.getEntityName());
        } else {
            // employee.id and number are added when missing, so every returned map can be tied to
            // a person and matched to the sort field. Both checks are substring tests, so any
            // requested field whose name contains "number" satisfies the second.
            if (!selectProperties.contains("employee.id")) {
                selectProperties += ",employee.id";
            }
            if (!selectProperties.contains("number")) {
                selectProperties += ",number";
            }
        }
        return selectProperties;
    }

    @NotNull
    private static QFilter buildQueryFileFilter(Map<String, Object> param) {
        // Starts from the current-history-version condition. Each id condition is ANDed only for a
        // non-empty list, so a null or empty list leaves that dimension unrestricted.
        QFilter fileIdFilter = BaseDataHisHelper.getHisCurrFilter();
        List<Long> orgs = (List<Long>) param.get("orgs");
        List<Long> adminorgs = (List<Long>) param.get("adminorgs");
        List<Long> payrollgroups = (List<Long>) param.get("payrollgroups");
        List<Long> employees = (List<Long>) param.get("employees");
        if (orgs != null && orgs.size() >= 1) {
            fileIdFilter.and("org.id", "in", orgs);
        }
        if (adminorgs != null && adminorgs.size() >= 1) {
            fileIdFilter.and("adminorg.id", "in", adminorgs);
        }
        if (payrollgroups != null && payrollgroups.size() >= 1) {
            fileIdFilter.and("payrollgroup.id", "in", payrollgroups);
        }
        if (employees != null && employees.size() >= 1) {
            fileIdFilter.and("employee.id", "in", employees);
        }

        // Only a null status defaults to ["C"]; an empty list is passed to the "in" condition as
        // it is.
        List status = param.get("status") == null ? null : (List<String>) param.get("status");
        if (status == null) {
            status = new ArrayList<>(1);
            status.add("C");
        }
        fileIdFilter.and("status", "in", status);
        return fileIdFilter;
    }
}
