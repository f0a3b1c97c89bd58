/*
 * Static helpers that open pages and check formula dependencies for salary calculation item groups
 * and calculation rules. The page openers build show parameters, apply a view-permission check
 * where one is needed, and end with formView.showForm; when permission is missing they show a
 * message and return instead. A formula's dependencies are read from its dependonsitem field, a
 * comma-separated string of salary-item unique codes. Two methods parse that string: one collects
 * all dependency codes across entry rows without duplicates, and the other reports, per formula
 * name, the codes that no entry row supplies.
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核算项目分组辅助类
 */
public class CalItemGroupHelper {

    public static final String EMPTY_LINE = " ";
    /**
     * Separator of the unique codes stored in dependonsitem; every parsing step below splits on
     * it.
     */
    public static final String COMMA = ",";

    /**
     * 打开计算公式当前默认版本
     *
     * @param formView 当前窗体
     * @param pkId     计算公式基础资料ID
     * @param name     计算公式名称
     */
    public static void openFormulahisPage(IFormView formView, Long pkId, String name) {
        // The permission check comes first, so without view rights on hsas_formula no page
        // parameter is built at all.
        boolean hasPageermission = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_formula");
        if (!hasPageermission) {
            formView.showMessage(ResManager.loadKDString("无“计算公式版本”查看权，请联系管理员。",
                    "CalItemGroupHelper_3", "swc-hsas-business"));
            return;
        }
        // The private opener takes its arguments in a different order (pkId, name, formView) from
        // this public method.
        opeanFormulaHisPage(pkId,name,formView);
    }

    /**
     * 打开数据分级当前默认版本
     *
     * @param formView 当前窗体
     * @param pkId 计算公式基础资料ID
     * @param name 计算公式名称
     */
    public static void openDataGradeHisPage(IFormView formView, Long pkId, String name) {
        boolean hasPageermission = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_datagrade");
        if (!hasPageermission) {
            formView.showMessage(ResManager.loadKDString("无“数据分级版本”查看权，请联系管理员。",
                    "CalItemGroupHelper_4", "swc-hsas-business"));
            return;
        }
        opeanDataGradeHisPage(pkId, name, formView);
    }


    /**
     * Opens record pkId of hsas_formula in a new main tab; both the status and the bill status are
     * VIEW, so the form opens read-only.
     */
    private static void opeanFormulaHisPage(Long pkId, String name, IFormView formView) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_formula");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        showParameter.setPkId(pkId);
        // The caption's {0} placeholder is filled with the formula name passed in by the caller.
        showParameter.setCaption(ResManager.loadKDString("计算公式版本 - {0}",
                "CalItemGroupHelper_5", "swc-hsas-business", name)
        );
        formView.showForm(showParameter);
    }

    /**
     * Same read-only new-tab setup as the formula opener, on hsas_datagrade.
     */
    private static void opeanDataGradeHisPage(Long pkId, String name, IFormView formView) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_datagrade");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Passes the id as a string, plus a flag marking the call as coming from a calculation
        // rule or group, for the opened form to read from its custom parameters.
        showParameter.setCustomParam("formulabaseId",String.valueOf(pkId));
        showParameter.setCustomParam("comefromcalruleorgroup",true);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        showParameter.setPkId(pkId);
        showParameter.setCaption(ResManager.loadKDString("数据分级版本 - {0}",
                "CalItemGroupHelper_6", "swc-hsas-business", name)
        );
        formView.showForm(showParameter);
    }

    /**
     * 薪酬核算项目 F7参照窗口
     *
     * @param billFormId billFormId
     * @param f7FormId f7FormId
     * @return 打开F7页面
     */
    public static ListShowParameter openF7(String billFormId, String f7FormId) {
        // Returns the parameter without showing it, so callers can adjust it (for example switch
        // off multi-select) before calling showForm.
        ListShowParameter showParameter = new ListShowParameter();

        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(f7FormId);

        StyleCss styleCss = new StyleCss();
        // Fixed 960x580 inline size for the modal lookup window.
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);

        return showParameter;
    }

    /**
     * 
     * 打开薪资项目查看页面
     * 
     * @param formView 当前窗体
     * @param formulaObj 计算公式
     */
    public static void opeanSalaryItemPage(IFormView formView, DynamicObject formulaObj) {
        // Reuses the shared lookup setup on hsbs_salaryitem, then narrows it to single selection.
        ListShowParameter showParameter = openF7("hsbs_salaryitem", "bos_listf7");
        showParameter.setMultiSelect(false);
        String title = ResManager.loadKDString("依赖项目", "CalItemGroupHelper_7", "swc-hsas-business");
        // Caption is the salary item's name followed by the localized suffix, with no separator
        // between them.
        showParameter.setCaption(formulaObj.getString("salaryitem.name") + title);
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        String fields = "id,dependonsitem";
        // The dependency string is re-read from hsas_formula by id rather than taken from the
        // passed object, so the filter uses the stored value.
        DynamicObject formula = formulaHelper.queryOriginalOne(fields, formulaObj.getLong("id"));
        String salaryItems = formula.getString("dependonsitem");
        List<QFilter> qFilters = new ArrayList<>(2);
        // An empty dependency string still opens the list, but filters it to unique code "0"
        // instead of leaving it unfiltered, which would list every salary item.
        if (SWCStringUtils.isEmpty(salaryItems)) {
            QFilter qFilter = new QFilter("uniquecode", "=", "0");
            qFilters.add(qFilter);
        } else {
            // For example "A,B" becomes the filter uniquecode in [A, B].
            QFilter qFilter = new QFilter("uniquecode", "in", Arrays.asList(salaryItems.split(COMMA)));
            qFilters.add(qFilter);
        }
        String orderBy = "number desc";
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, orderBy));
        formView.showForm(showParameter);
    }

    /**
     *
     * <p>
     * <li>方法描述：获取计算公式依赖的所有薪资项目编码列表
     * @param collection 含公式字段的分录集合
     * @return 去重后的薪资项目唯一编码列表
     */
    public static List<String> getFormualDependSItemCodeList(DynamicObjectCollection collection) {
        // Works in two passes: it gathers formula ids from the entries, then reads every formula's
        // dependencies with a single query.
        List<Long> formulaIdList = new ArrayList<>(10);
        List<String> salaryItemUniqueCodeList = new ArrayList<>(10);

        // 1、批量获取公式ID数组
        DynamicObject formula = null;
        // Entries without a formula are skipped; repeated ids are kept, since the IN filter
        // matches each formula once anyway.
        for (DynamicObject entry : collection) {
            formula = entry.getDynamicObject("formula");
            if (formula != null) {
                formulaIdList.add(formula.getLong("id"));
            }
        }

        // 2、批量获取计算公式
        if (SWCListUtils.isEmpty(formulaIdList)) {
            return salaryItemUniqueCodeList;
        }
        String fields = "id,dependonsitem";
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObjectCollection formulaList = formulaHelper.queryOriginalCollection(fields,
                new QFilter[]{new QFilter("id", "in", formulaIdList)});

        String uniqueCodeStr = null;
        // Formulas with an empty dependency string add nothing; the others are merged in the order
        // the query returns them.
        for (DynamicObject temp : formulaList) {
            uniqueCodeStr = temp.getString("dependonsitem");
            if (SWCStringUtils.isEmpty(uniqueCodeStr)) {
                continue;
            }
            addUniqueCodeToList(salaryItemUniqueCodeList, uniqueCodeStr);
        }
        return salaryItemUniqueCodeList;
    }

    /**
     *
     * <p>
     * <li>方法描述：添加唯一编码到列表
     * @param list 目标列表
     * @param uniqueCodeStr 编码字符串以逗号分隔
     */
    private static void addUniqueCodeToList(List<String> list, String uniqueCodeStr) {
        if (SWCStringUtils.isEmpty(uniqueCodeStr)) {
            return;
        }

        // The split does not trim, so " B" and "B" count as different codes.
        String[] sItemArray = uniqueCodeStr.split(COMMA);
        for (String item : sItemArray) {
            // Deduplicates with a linear contains check and keeps first-seen order: "A,B" then
            // "B,C" gives [A, B, C].
            if (!list.contains(item)) {
                list.add(item);
            }
        }
    }


    /**
     *
     * <p>
     * <li>方法描述：判断薪酬核算规则或者项目组内计算公式涉及薪资项目是否存在，如果不存在则提示用户
     * @param dynamicObject 薪酬核算项目组或者核算规则
     * @param entity 实体标识 hsas_itemgroup，hsas_calrule
     * @param uniqueCodeList 返回计算公式依赖的不存在的薪资项目编码数据
     * @return Map key=公式名称，value=该公式依赖但不存在的薪资项目编码列表；无分录或无依赖时返回null
     */
    public static Map<String, List<String>> checkFormulaDependOnSItemIsExist(DynamicObject dynamicObject, String entity,
                                                              List<String> uniqueCodeList) {
        // Only "hsas_calrule" reads calruleitementry; any other entity value, including null,
        // reads entryentity.
        DynamicObjectCollection entryentityColl = null;
        if (SWCStringUtils.equals(entity, "hsas_calrule")) {
            entryentityColl = (DynamicObjectCollection) dynamicObject.get("calruleitementry");
        } else {
            entryentityColl = (DynamicObjectCollection) dynamicObject.get("entryentity");
        }

        // Returns null, not an empty map, when there are no entries, so callers must check for
        // null.
        if (entryentityColl == null || entryentityColl.size() == 0) {
            return null;
        }

        List<String> existSalaryItemList = new ArrayList<>(entryentityColl.size());
        DynamicObject formula = null;
        Map<String, String> formulaMap = new HashMap<>();
        String mapKey = null;
        String tempValue = null;

        for (DynamicObject entry : entryentityColl) {
            // Every entry's salary item counts as existing, whether or not that entry has a
            // formula.
            existSalaryItemList.add(entry.getString("salaryitem.uniquecode"));

            formula = entry.getDynamicObject("formula");
            if (formula != null) {
                tempValue = formula.getString("dependonsitem");
                // Keyed by formula name, so a later formula with the same name overwrites an
                // earlier one's dependency string.
                mapKey = formula.getString("name");  // 获取公式名称
                if (SWCStringUtils.isNotEmpty(tempValue)) {
                    formulaMap.put(mapKey, tempValue);
                }
            }
        }
        // Also null when no formula has dependencies.
        if (formulaMap.size() == 0) {
            return null;
        }

        // 目标返回Map
        Map<String, List<String>> errorDataMap = new HashMap<>(formulaMap.size());
        List<String> tempUniqueCodeList = null;
        for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
            // Trace: entries supply codes A and B, and formula F depends on "A,C,D"; C and D are
            // missing, so F maps to [C, D] and C, D are appended to uniqueCodeList.
            String[] itemArray = entry.getValue().split(COMMA);
            tempUniqueCodeList = new ArrayList<>(itemArray.length);
            for (String item : itemArray) {
                if (!existSalaryItemList.contains(item)) {
                    tempUniqueCodeList.add(item);
                    // The caller's list must be mutable and non-null; it is appended without
                    // deduplication, so a code missing from two formulas appears twice.
                    uniqueCodeList.add(item);
                }
            }

            // Formulas whose dependencies all exist are left out, so the result is an empty,
            // non-null map when nothing is missing.
            if (tempUniqueCodeList.size() > 0) {
                errorDataMap.put(entry.getKey(), tempUniqueCodeList);
            }
        }

        return errorDataMap;
    }

    public static void showAllFormula(List<Long> formulaBaseIdList, IFormView formView,String calRuleName) {
        // The empty-list check runs before the permission check, so an empty list shows the tip
        // even to users without rights.
        if (formulaBaseIdList.size() == 0) {
            formView.showTipNotification(ResManager.loadKDString("未添加任何公式，无法查看。",
                    "CalItemGroupHelper_2", "swc-hsas-business")
            );
            return;
        }

        boolean hasPageermission = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_formula");
        if (!hasPageermission) {
            formView.showMessage(ResManager.loadKDString("无“计算公式”查看权，请联系管理员。",
                    "CalItemGroupHelper_0", "swc-hsas-business"));
            return;
        }
        // Opens hsas_viewformula as a plain bos_list (not a lookup) in a new tab with the filter
        // panel hidden, restricted to the given formula ids.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("hsas_viewformula");
        showParameter.setFormId("bos_list");
        showParameter.setLookUp(false);
        showParameter.setShowFilter(false);
        List<QFilter> qFilters = new ArrayList<>(1);
        QFilter qfilter = new QFilter("id", "in", formulaBaseIdList);
        qFilters.add(qfilter);
        // The id list and the rule name are also passed as custom parameters, for the opened list
        // to read.
        showParameter.setCustomParam("formulaBaseIdList", formulaBaseIdList);
        showParameter.setCustomParam("calRuleName", calRuleName);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));

        formView.showForm(showParameter);
    }

    /**
     * Unlike the other members this is an instance method; it returns the hsas_calruleitementry
     * rows whose entryid is in ids, with the id, the salary item and the salary item's name.
     */
    public DynamicObject[] getCalRuleItemEntryInfos(Set<Long> ids) {
        SWCDataServiceHelper calRuleItemEntryHelper = new SWCDataServiceHelper("hsas_calruleitementry");
        QFilter filter = new QFilter("entryid", "in", ids);
        String selectProperties = "id,salaryitem,salaryitem.name";
        return calRuleItemEntryHelper.query(selectProperties,new QFilter[]{filter});
    }
}
