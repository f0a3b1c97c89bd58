/*
 * Helpers for result cover: ask the extension point which salary item ids must not be covered,
 * read the cal persons the user may access under a permission item, and delete stored result cover
 * and segment cover values for a list of cal persons. The static methods keep no state between
 * calls and need no call order; each builds its own filters and data service helper.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin;
import kd.swc.hsas.business.cal.impl.CalResultCoverSalaryItemExtPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 计算结果覆盖公共方法
 */
public class CalResultCoverHelper {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private CalResultCoverHelper() {
    }

    /**
     * 调用扩展点，返回不允许覆盖的薪酬项目id
     */
    public static List<Long> invokeResultCoverSalaryItemExtPoint(long taskId) {
        CalResultCoverSalaryItemEvent event = new CalResultCoverSalaryItemEvent(taskId);
        HRPluginProxy<ICalResultCoverSalaryItemExtPlugin> proxy = HRPlugInProxyFactory.create(
                new CalResultCoverSalaryItemExtPlugin(), ICalResultCoverSalaryItemExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin#fillExtSalaryItem", null);
        // The plugin fills the shared event instead of returning a value (the lambda returns
        // null), so the excluded ids are read back from the event afterwards.
        proxy.callReplaceIfPresent(plugin -> {
            plugin.fillExtSalaryItem(event);
            return null;
        });
        List<Long> excludeItemIdList = event.getExcludeSalaryItemIdList();
        // A null list from the event becomes an empty mutable list, so callers can iterate and add
        // without a null check.
        return excludeItemIdList == null ? new ArrayList<>(0) : excludeItemIdList;
    }

    /**
     * 按权限项查询有数据权限的核算名单
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIdList, String permItemId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("id", "in", calPersonIdList));
        // Data rule filters for the permission item are added on top of the id filter; when the
        // call returns null no data rule restriction is added and every listed id is queried.
        List<QFilter> dataRuleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, "hsas_calperson", permItemId);
        if (dataRuleFilters != null) {
            filters.addAll(dataRuleFilters);
        }
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,calstatus",
                filters.toArray(new QFilter[0]));
    }

    /**
     * 清理核算名单的结果覆盖值与分段覆盖值
     */
    public static void cleanPersonCoverData(List<Long> calPersonIdList) {
        // The same calperson filter array is used for both entities, so result cover rows and
        // segment cover rows of these persons are removed in one call.
        QFilter[] filters = new QFilter[] {new QFilter("calperson", "in", calPersonIdList)};
        new SWCDataServiceHelper("hsas_calresultcoverdata").deleteByFilter(filters);
        new SWCDataServiceHelper("hsas_proratecoverdata").deleteByFilter(filters);
    }
}
