/*
 * Helpers for attendance business data list pages, covering two jobs: opening list or form pop-ups
 * on a given view, and turning filter-panel values into QFilter conditions.
 * getAttBizdataFilterList decodes a Base64 parameter map and adds one filter for each non-empty
 * known key. For dates it calls getMonthAndYearFilter, and for usage counts it calls
 * buildUsageCountOptionFilter, whose selected options are ORed together. getDepEmp queries
 * hrpi_depemp records, and getAttBizDataBizItemFilter limits hsbs_attbizitem data to the
 * organizations the user is permitted to see. The static methods open pages, while the instance
 * methods read no fields and share no state.
 */
package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * List页面帮助类
 */
public class AttBizDataListHelper {

    private static final Log LOGGER = LogFactory.getLog(AttBizDataListHelper.class);

    public static final String KEY_SHOWTYPE = "showType";

    public static final String KEY_HORIZONTALTAB = "horizontaltab";

    public static final String KEY_LONGITUDINALTAB = "longitudinaltab";

    public static final String OP_VIEWHISATT = "donothing_viewhisatt";

    public static final String OP_CLOSE = "close";

    // 过滤面板
    public static final String FILTERPANELAP = "filterpanelap";

    // Listpanel
    public static final String LISTPANELAP = "listpanelap";

    /**
     * 弹出页面
     * 
     * @param billFormId 实体标识
     * @param formId 表单标识
     * @param targetKey 目标容器标识
     * @param showType 显示方式
     * @param view 表单页面
     * @return String pageId 打开页面唯一标识
     */
    public static String openPopPage(String billFormId, String formId, String targetKey, ShowType showType,
        IFormView view) {
        // A ListShowParameter is used so the pop-up shows a list of the billFormId entity inside
        // the formId form.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        // The security flag is placed on the parameter before it is handed to showForm.
        SWCSecurityServiceHelper.setSwcSecurityFlag(listShowParameter);
        listShowParameter.setFormId(formId);
        listShowParameter.setSendToClient(true);
        listShowParameter.getOpenStyle().setShowType(showType);
        // 弹页需要指定特殊标识属性
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(listShowParameter);
        // Returns the page id held by the same parameter object that was passed to showForm.
        return listShowParameter.getPageId();
    }

    /**
     * usagecount过滤
     * 实现单选或者多选
     * @param value
     * @return QFilter usagecount过滤
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        // value may be a single String option or a List<String> of options; an empty value gives
        // null, meaning no filter.
        List<String> valueList = new ArrayList<>(4);
        if (SWCObjectUtils.isEmpty(value)) {
            return null;
        }
        // Any non-String value is cast to List<String>, so callers must pass one of those two
        // types.
        if (!(value instanceof String)) {
            valueList = (List<String>) value;
        } else {
            String valueText = value.toString();
            valueList.add(valueText);
        }
        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;
        // Option mapping: "0" gives usagecount = 0, "1" gives = 1, "2" gives >= 1 and "3" gives >
        // 1. Unknown options are ignored, and a repeated option simply rebuilds the same filter.
        for (String valueStr : valueList) {
            switch (valueStr) {
                case "0":
                    filter0 = new QFilter("usagecount", "=", 0);
                    break;

                case "1":
                    filter1 = new QFilter("usagecount", "=", 1);
                    break;

                case "2":
                    filter2 = new QFilter("usagecount", ">=", 1);
                    break;

                case "3":
                    filter3 = new QFilter("usagecount", ">", 1);
                    break;

                default:
                    break;
            }
        }
        // Filters are ORed in the fixed order 0, 1, 2, 3. For example, ["0","3"] gives usagecount
        // = 0 OR usagecount > 1, and a list with no recognized option returns null.
        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }
        if (filter1 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }
        if (filter2 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }
        if (filter3 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }
        return newFilter;
    }

    /**
     * usagecount过滤
     * 实现单选或者多选
     * @param usageCount
     * @return QFilter usagecount过滤
     */
    public QFilter buildUsageCountOptionFilter(Object usageCount, String filedKey){
        // This overload takes the options as one comma-separated text and the field name as
        // filedKey. For example, "1,3" on usagecount gives usagecount = 1 OR usagecount > 1. A
        // null argument becomes the text "null", which matches no option and returns null.
        String usageCountText = String.valueOf(usageCount);
        String[] usageCountArr = usageCountText.split(",");
        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;
        for (String valueStr : usageCountArr) {
            switch (valueStr) {
                case "0":
                    filter0 = new QFilter(filedKey, "=", 0);
                    break;

                case "1":
                    filter1 = new QFilter(filedKey, "=", 1);
                    break;

                case "2":
                    filter2 = new QFilter(filedKey, ">=", 1);
                    break;

                case "3":
                    filter3 = new QFilter(filedKey, ">", 1);
                    break;

                default:
                    break;
            }
        }
        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }
        if (filter1 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }
        if (filter2 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }
        if (filter3 != null) {
            if (newFilter != null) {
                newFilter = newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }
        return newFilter;
    }
    /**
     * 将月度年份转化为日期过滤
     * 
     * @param filter
     * @return
     */
    public QFilter getMonthAndYearFilter(QFilter filter) {
        // Each QFilter from recombine has its compare operator and value copied onto both
        // attstartdate and attenddate. All the start-date conditions are ANDed together, and so
        // are all the end-date conditions.
        QFilter[] filters = filter.recombine();
        QFilter startDateFilter = null;
        QFilter endDateFilter = null;
        for (QFilter oldFilter : filters) {
            // 为开始日期创建过滤
            if (startDateFilter == null) {
                startDateFilter = new QFilter("attstartdate", oldFilter.getCP(), oldFilter.getValue());
            } else {
                startDateFilter = startDateFilter.and(new QFilter("attstartdate", oldFilter.getCP(), oldFilter.getValue()));
            }
            // 为结束日期创建过滤
            if (endDateFilter == null) {
                endDateFilter = new QFilter("attenddate", oldFilter.getCP(), oldFilter.getValue());
            } else {
                endDateFilter = endDateFilter.and(new QFilter("attenddate", oldFilter.getCP(), oldFilter.getValue()));
            }
        }
        // The two chains are joined with AND. If recombine yields no parts, both chains stay null
        // and the method returns null.
        if (startDateFilter != null && endDateFilter != null) {
            startDateFilter = startDateFilter.and(endDateFilter);
        }
        QFilter newFilter = startDateFilter;
        return newFilter;
    }

    /**
     * 月度年份转化日期过滤
     * 区间
     * @param paramMap
     * @param startDateKey attstartdate
     * @param endDateKey attenddate
     * @return QFilter 区间日期过滤
     */
    public QFilter getMonthAndYearFilter(HashMap<String, Object> paramMap,  String startDateKey, String endDateKey) {
        // The dates are always read from the map keys attstartdate and attenddate; startDateKey
        // and endDateKey only name the fields being filtered. The range is start-inclusive and
        // end-exclusive: startDateKey >= start AND endDateKey < end.
        Date startDate = (Date) paramMap.get("attstartdate");
        Date endDate = (Date) paramMap.get("attenddate");
        QFilter newFilter = new QFilter(startDateKey, ">=", startDate).and(endDateKey, "<", endDate);
        return newFilter;
    }

    /**
     * 获取考勤数据业务项目 数据权限
     * 
     * @param permItemId
     * @return
     */
    public QFilter getAttBizDataBizItemFilter(String entityName, String permItemId) {
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", entityName, permItemId);
        // With permission for every organization, an always-true 1 = 1 filter is returned so
        // nothing is restricted.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        // Otherwise the attbizitem base data is limited to the organizations listed in the
        // permission result.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", allOrgList, true);
        return orgFilter;
    }

    /**
     * Returns only id and person.name for the hrpi_depemp records that match the filters.
     */
    public DynamicObjectCollection getDepEmp(QFilter[] filters) {
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hrpi_depemp");
        DynamicObjectCollection dynamicObjectCollection =
            salaryFileHelper.queryOriginalCollection("id,person.name", filters);
        return dynamicObjectCollection;
    }

    /**
     * 获取任职经历集合
     * @param depEmpFilterList
     * @param filters
     * @return
     */
    public DynamicObject[] getDepEmp(List<QFilter> depEmpFilterList, List<QFilter> filters) {
        if (filters != null) {
            // The extra filters are appended to the caller's depEmpFilterList itself, so that list
            // grows on every call.
            depEmpFilterList.addAll(filters);
        }
        QFilter[] depEmpFilters = new QFilter[depEmpFilterList.size()];
        depEmpFilters = depEmpFilterList.toArray(depEmpFilters);
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hrpi_depemp");
        // Sorted primary assignments first, then by newest start date, so the first record for a
        // person is the primary and most recent one.
        DynamicObject[] dynamicObjects =
            salaryFileHelper.query("id,person.name,isprimary ,employee.id,person,adminorg,number",
                depEmpFilters, "isprimary desc, startdate desc");
        return dynamicObjects;
    }

    @NotNull
    public List<QFilter> getAttBizdataFilterList(String allFilterListStr) {
        // The Base64 text must decode to a HashMap<String, Object>, or the cast fails.
        HashMap<String, Object> paramMap =
            (HashMap<String, Object>) SerializationUtils.deSerializeFromBase64(allFilterListStr);
        List<QFilter> filters = new ArrayList<>(paramMap.size());
        if (MapUtils.isNotEmpty(paramMap)) {
            Object depemp = paramMap.get("depemp"); // 任职经历
            if (!ObjectUtils.isEmpty(depemp)) {
                QFilter filter = new QFilter("depemp.id", "in", depemp);
                filters.add(filter);
            }

            Object attItem = paramMap.get("attbizitem"); // 考勤业务项目
            if (!ObjectUtils.isEmpty(attItem)){
                QFilter filter = new QFilter("attbizitem", "in", attItem);
                filters.add(filter);
            }

            Object auditStatus = paramMap.get("auditstatus"); // 确认状态
            if (!ObjectUtils.isEmpty(auditStatus)) {
                // auditstatus arrives as comma-separated text. For example, "A,B" becomes
                // auditstatus in [A, B].
                QFilter filter = new QFilter("auditstatus", "in", ((String) auditStatus).split(","));
                filters.add(filter);
            }

            Object monthAndYear = paramMap.get("monthandyearoption"); // 月度年份
            // monthandyearoption only switches the date filter on; the dates themselves come from
            // the attstartdate and attenddate entries of the same map.
            if (!ObjectUtils.isEmpty(monthAndYear)) {
                QFilter filter = getMonthAndYearFilter(paramMap, "attstartdate", "attenddate");
                filters.add(filter);
            }

            Object usageCount = paramMap.get("usagecountoption");     //是否使用
            if(!ObjectUtils.isEmpty(usageCount)){
                // The usage count options go to the comma-splitting overload and are filtered on
                // the usagecount field.
                QFilter filter = buildUsageCountOptionFilter(usageCount, "usagecount");
                filters.add(filter);
            }
        }
        return filters;
    }

    public static void openHisAttPop(Map<String, Object> paramMap, IFormView view) {
        // Opens hsas_attviewhis as a modal form. paramMap is Base64-serialized into the custom
        // parameter "params" using the login actions SerializationUtils class, not the one
        // imported for decoding above.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_attviewhis");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("params", kd.bos.login.actions.SerializationUtils.serializeToBase64(paramMap));
        view.showForm(showParameter);
    }
}
