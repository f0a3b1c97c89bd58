/*
 * Looks up what the current user may see of salary files under one app id and entity. This covers
 * business units, plus value-id sets for admin org, employee group, payroll region and payroll
 * group per permission item. The admin org, employee group and payroll region lookups go through
 * getDimValueIds, which asks the permission service for one dimension's value ids for the
 * request's current user and turns them into Longs. The admin org dimension name is read from a
 * salary parameter on every call.
 */
package kd.swc.hsas.business.file;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

/**
 * 薪资档案的权限范围：业务单元与各数据维度
 */
public class SalaryFilePermissionHelper {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private static final String ENTITY = "hsas_salaryfile";

    private SalaryFilePermissionHelper() {
    }

    public static HasPermOrgResult getBusinessUnitPermissionResult() {
        return SWCPermissionServiceHelper.getPermOrgs(APP_ID, ENTITY);
    }

    /**
     * 有权限的行政组织（按行政组织权限字段取值），null 表示不限制
     */
    public static Set<Long> getOrgIdsByPermissionId(String permItemId) {
        // Passes through the null from getDimValueIds when the dimension result carries no id set.
        return getDimValueIds(permItemId, getAdminorgPermPropKey());
    }

    public static Set<Long> getEmpGroupIdsByPermissionId(String permItemId) {
        return getDimValueIds(permItemId, "empgroup");
    }

    public static Set<Long> getPayRollGroupIdsByPermissionId(String permItemId) {
        return SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(APP_ID, ENTITY, permItemId);
    }

    public static Set<Long> getCountrySetByPermItem(String permItemId) {
        return getDimValueIds(permItemId, "payrollregion");
    }

    /**
     * 行政组织的权限字段：薪酬参数 salaryfile_perm 的 adminorgpermprop，默认 adminorg，可配置为 adminorgvid
     */
    public static String getAdminorgPermPropKey() {
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryfile_perm");
        Object propKey = paramMap == null ? null : paramMap.get("adminorgpermprop");
        // Any value other than exactly "adminorgvid", including a missing parameter map or key,
        // gives "adminorg".
        return "adminorgvid".equals(propKey) ? "adminorgvid" : "adminorg";
    }

    private static Set<Long> getDimValueIds(String permItemId, String dimProp) {
        DimValueResult dimValueResult = SWCPermissionServiceHelper.getDimValueResult(
                RequestContext.get().getCurrUserId(), APP_ID, ENTITY, permItemId, dimProp);
        Set<String> dimValueIds = dimValueResult == null ? null : dimValueResult.getDimValueIds();
        // A null result or a null id set both give null, kept apart from an empty set.
        if (dimValueIds == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>(dimValueIds.size());
        for (String id : dimValueIds) {
            // An id that is not a decimal long makes Long.valueOf throw NumberFormatException.
            ids.add(Long.valueOf(id));
        }
        return ids;
    }
}
