/*
 * Static helpers for calculation platform forms. They limit an F7 selector to the payroll scenes
 * linked to a chosen payroll group, build an embedded placeholder page and default chart rows, and
 * stamp creator and modifier fields. dealCalReslutTpl picks a salary detail result template, then
 * opens the detail list through showSalaryResultPage, hands data back to the parent view, or opens
 * the picker built by openCalResultTplPage. Before the picker opens, it caches the person list and
 * task ID from setParamCache under the page cache key tplpageid. addGroupOrSceneAuthFilter appends
 * permission-based filters to a list supplied by the caller.
 */
package kd.swc.hsas.business.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.common.enums.SalaryChartEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * @Description: 核算平台工具类
 */
public class CalPlatformHelper {
    /**
     * Used only by addGroupOrSceneAuthFilter, to log the filters it built.
     */
    private static final Log logger = LogFactory.getLog(CalPlatformHelper.class);
    public static final String KEY_DEFALTTEMPATE = "1";

    /**
     * dealCalReslutTpl compares the current view's entity ID against this value. On a match, the
     * detail result list opens from the current view; otherwise the chosen template, task and
     * people go back to the parent, and the view closes.
     */
    public static final String KEY_SINGLECHECK = "hsas_singlecheckcard";


    /**
     * Adds an id-in filter on the event so the selector lists only rows whose id is one of the
     * group's scene IDs. Returns null when the group is null, in which case no filter is added.
     * Otherwise it returns the event's own show parameter, cast to ListShowParameter.
     */
    public static ListShowParameter beforeCalRuleSelect(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject payrollgroup, IFormView view){

        Set<Long> entryIds = getPayrollSceneIds(payrollgroup, view);
        if (entryIds == null) return null;
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter entryFilter = new QFilter("id","in",entryIds);
        beforeF7SelectEvent.addCustomQFilter(entryFilter);
        return param;
    }

    /**
     * Collects the scene IDs from every payroll group row whose boid equals the given group's id
     * and that passes BaseDataHisHelper.getHisVerFilter. The HashSet drops scenes that repeat
     * across rows. Returns null only when payrollgroup is null, after a tip is shown on view; a
     * group with no scene entries yields an empty set.
     */
    @Nullable
    public static Set<Long> getPayrollSceneIds(DynamicObject payrollgroup, IFormView view) {
        if(payrollgroup == null){
            view.showTipNotification(ResManager.loadKDString("请先维护“薪资核算组”的值。","CalPlatformHelper_3", "swc-hsas-business", new Object[0]));
            return null;
        }

        SWCDataServiceHelper groupHisHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter verFilter = BaseDataHisHelper.getHisVerFilter();
        DynamicObject[] groupHisArr = groupHisHelper.query("payrollsceneentry,payrollsceneentry.payrollscene", new QFilter[]{new QFilter("boid","=",payrollgroup.getLong("id")),verFilter});
        //根据薪资核算组获取薪酬场景
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject group: groupHisArr) {
            DynamicObjectCollection payrollsceneentry = group.getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject entry: payrollsceneentry){
                entryIds.add(entry.getLong("payrollscene.id"));

            }
        }
        return entryIds;
    }

    /**
     * Only builds the parameter. It embeds hsas_calplatformemptypage in the container whose key is
     * target and passes message as the custom parameter "message". The caller must show it.
     */
    public static FormShowParameter getEmptyPage(String message, String target) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(target);
        showParameter.setFormId("hsas_calplatformemptypage");
        showParameter.setCustomParam("message", message);
        return showParameter;
    }

    /**
     * 初始化图表配置
     * @param model     使用该工具类的表单model
     * @param entryName 图表配置分录的标识
     */
    public static void setInitChartConfig(IDataModel model,String entryName) {
        // Adds one visible row per SalaryChartEnum constant, in declaration order. A constant
        // whose type is "sum" gets a bar chart, and any other type gets a line chart. The entry is
        // not cleared first, so each call appends another full set of rows.
        for (SalaryChartEnum value : SalaryChartEnum.values()){
            int rowIndex = model.createNewEntryRow(entryName);
            model.setValue("itemname",value.getCode(),rowIndex);
            model.setValue("itemshowname",value.getName(),rowIndex);
            model.setValue("isshow",Boolean.TRUE,rowIndex);
            model.setValue("charttype", SWCStringUtils.equals(value.getType(), "sum")? "bar" : "line",rowIndex);
        }
    }
    /**
     * Uses the current user ID and a single timestamp for every field it sets. On insert (isUpdate
     * false), creator, createtime, modifier and modifytime all get the same values. On update,
     * only modifier and modifytime change, and the creation fields stay as they were.
     */
    public static void setSystemFieldValue(DynamicObject dynamicObject,boolean isUpdate){
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (!isUpdate){
            dynamicObject.set("creator",userId);
            dynamicObject.set("createtime",now);
        }
        dynamicObject.set("modifier",userId);
        dynamicObject.set("modifytime",now);

    }

    /**
     * 处理薪酬明细结果模板
     */
    public static void dealCalReslutTpl(Long payRollGroupId, Long calTaskId, List<Long> calPersonList, IFormView view, CloseCallBack callBack) {
        // 获取可用的薪酬明细结果模板
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        SWCDataServiceHelper resultTplHelper = new SWCDataServiceHelper("hsas_calresulttpl");
        DynamicObject[] tpls = resultTplHelper.query("id,isdefault", new QFilter[]{filter});
        // No template qualifies, so only a tip is shown and nothing opens.
        if (tpls == null || tpls.length == 0) {
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "HSASCalResultDetailPlugin_0", "swc-hsas-formplugin", new Object[0]);
            view.showTipNotification(msg);
        }else if(tpls.length == 1){
            Long tplId = tpls[0].getLong("id");
            if(KEY_SINGLECHECK.equals(view.getEntityId())){
                ListShowParameter formShowParameter = (ListShowParameter) SalaryDetailResultListHelper.openCalResultDetailPage(tplId, calTaskId, view.getPageId());
                showSalaryResultPage(formShowParameter,calPersonList,view);
            }else {
                Map<String, Object> params = new HashMap<>(16);
                params.put("personList", calPersonList);
                params.put("taskid", calTaskId);
                params.put("tplid", tplId);
                view.returnDataToParent(params);
                view.close();
            }
        }else {
            // Several templates qualify. The first one whose isdefault is "1", in the order the
            // query returned them, is used. For example, with three templates where only the
            // second is the default, the second is handled exactly as in the single-template case.
            Optional<DynamicObject> optDy = Arrays.stream(tpls).filter(tpl -> "1".equals(tpl.getString("isdefault"))).findFirst();
            // No default exists, so the user picks from a modal list. openCalResultTplPage returns
            // null when its helper finds no template, and that case gets the same tip as the empty
            // case.
            if(!optDy.isPresent()) {
                ListShowParameter listShowParameter = openCalResultTplPage(payRollGroupId);
                if(listShowParameter == null){
                    String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "HSASCalResultDetailPlugin_0", "swc-hsas-formplugin", new Object[0]);
                    view.showTipNotification(msg);
                    return;
                }
                // The people and task ID are not passed to the picker. They are kept as JSON in
                // the page cache under tplpageid, so the code handling callBack can pair them with
                // the template the user picks.
                view.getPageCache().put("tplpageid", setParamCache(calPersonList, calTaskId));
                listShowParameter.setCloseCallBack(callBack);
                view.showForm(listShowParameter);
            }else {
                Long tplId = optDy.get().getLong("id");
                if(KEY_SINGLECHECK.equals(view.getEntityId())){
                    ListShowParameter formShowParameter = (ListShowParameter) SalaryDetailResultListHelper.openCalResultDetailPage(tplId, calTaskId, view.getPageId());
                    showSalaryResultPage(formShowParameter,calPersonList,view);
                }else {
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("personList", calPersonList);
                    params.put("taskid", calTaskId);
                    params.put("tplid", tplId);
                    view.returnDataToParent(params);
                    view.close();
                }
            }
        }
    }

    /**
     *获取薪酬明细结果模板
     * @param payRollGroupId
     */
    public static ListShowParameter openCalResultTplPage(Long payRollGroupId){
        //构造数据相应的薪酬明细结果模板 ID 对应的关联关系
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
        // Returns null when the helper finds no templates for the group; dealCalReslutTpl reports
        // this with a tip.
        if(calResultTpls == null || calResultTpls.size() == 0){
            return null;
        }
        List<QFilter> filters;
        // The picker's filter repeats dealCalReslutTpl's group, bsed, status and enable conditions
        // and adds an id-in restriction to the helper's templates. A template is listed only if it
        // passes both sources.
        Set<Long> calResultTplIds = calResultTpls.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 构造设置模板参数
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("id", "in", calResultTplIds);
        filters = new ArrayList<>();
        filters.add(filter);
        // Configured as a modal, single-select lookup of hsas_calresulttpl in the bos_listf7 form,
        // 960 by 580 pixels and without a title. It is returned without being shown.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("选择模板", "HSASCalResultDetailPlugin_1", "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        return showParameter;
    }

    /**
     * Only builds the string; the caller stores it. It uses fastjson and the same personList and
     * taskid keys that dealCalReslutTpl returns to the parent, but it has no tplid.
     */
    public static String setParamCache(List<Long> personList, Long calTaskId){
        Map<String, Object> params = new HashMap<>(16);
        params.put("personList", personList);
        params.put("taskid", calTaskId);
        String result = JSON.toJSONString(params);
        return result;
    }

    /**
     * 显示薪酬明细结果表单
     * @param formShowParameter 参数列表
     * @param calPersonList 人员ID
     */
    public static void showSalaryResultPage(ListShowParameter formShowParameter,List<Long> calPersonList,IFormView view){
        // Does nothing when the parameter is null or the person list is null or empty, so no
        // detail page opens in those cases. Otherwise the list filter's QFilters are set to a new
        // list that holds only an id-in filter on the given IDs, and then the form is shown.
        if (formShowParameter == null){return;}
        if (calPersonList != null && calPersonList.size() > 0) {
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("id", "in", calPersonList));
            ListFilterParameter listFilter = formShowParameter.getListFilterParameter();
            listFilter.setQFilters(filterList);
            view.showForm(formShowParameter);
        }
    }


    /**
     * 处理当前用户的薪资核算组或者薪酬场景
     * @param filterList
     * @param type 0 周期 1 固定
     * @param isGroup
     */
    public static void addGroupOrSceneAuthFilter(List<QFilter> filterList, String type, boolean isGroup) {
        String entityNum = "";
        String propKey = "payrollscene";
        // type "1" selects hsas_payschedule, with payrollgrp for groups. Any other value selects
        // hsas_calpayrolltask, with payrollgroup for groups. Scenes use payrollscene either way,
        // so type "0" with isGroup true resolves to hsas_calpayrolltask and payrollgroup.
        if(SWCStringUtils.equals("1", type)){
            entityNum = "hsas_payschedule";
            if(isGroup){
                propKey = "payrollgrp";
            }
        }else{
            entityNum = "hsas_calpayrolltask";
            if(isGroup){
                propKey = "payrollgroup";
            }
        }

        boolean isHasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", entityNum, "47150e89000000ac");
        // Without the permission, the list gets a condition that no row satisfies and the method
        // returns at once. No data rule or organisation filter is added after that.
        if (!isHasPerm) {
            filterList.add(new QFilter("1", "!=", 1));
            return;
        }
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", entityNum, propKey, "47150e89000000ac");
        // The data rule for the chosen property is added only when the service returns one.
        if (dataRuleForBdProp != null) {
            filterList.add(dataRuleForBdProp);
        }

        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", entityNum, "47150e89000000ac");
        // A user with permission on all organisations gets no organisation filter. Any other user
        // is limited to the organisations listed by getHasPermOrgs.
        if (!permOrgs.hasAllOrgPerm()) {
            filterList.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }

        // Logs the whole list, including any filters the caller added before this call.
        logger.info("filterList:{}", filterList);

    }
}
