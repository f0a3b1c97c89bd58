/*
 * Supports payroll-scene forms and services with four jobs: wiring F7 lookup listeners, opening
 * modal forms, building base-data query filters scoped by org and country, and checking that a
 * scene's referenced base data is audited and enabled. getErrMarkAndInfoMap gathers ids from the
 * calculation-boundary entries and asks SWCPayRollSceneHelper which of them are valid. The ids
 * left over become comma-joined name lists, keyed by error mark, through getErrorNames. The lookup
 * methods chain queries from task to scene to after-calculation scheme or generation config, and
 * return null at most missing links. Apart from the logger the class keeps no state, so each
 * instance from createInstance is interchangeable.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * hsas_payrollscene算薪场景服务类
 */
public class SWCPayRollSceneService {

    private static final Log logger = LogFactory.getLog(SWCPayRollSceneService.class);

    /**
     * Builds a new instance on every call; nothing is cached or shared between instances.
     */
    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 设置f7的控件过滤
     *
     * @param plugin 插件
     * @param fields 控件名
     */
    public void multiSetBeforeF7SelectListener(Object plugin, String... fields) {
        // A null or empty fields array does nothing. The plugin is cast both to AbstractBasePlugIn
        // and to BeforeF7SelectListener, and each named control is cast to BasedataEdit, so a
        // plugin or field of another kind throws ClassCastException.
        Optional.ofNullable(fields).filter(x -> !SWCArrayUtils.isEmpty(fields)).ifPresent(x -> {
            for (String field : x) {
                BasedataEdit baseDataEdit = (BasedataEdit) ((AbstractBasePlugIn) plugin).getControl(field);
                baseDataEdit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        });
    }

    /**
     * 在弹出框中打开某个F7
     *
     * @param f7Name       页面id
     * @param formPlugin   插件对象
     * @param customParams 自定义参数
     * @param needCallBack 是否需要返回
     */
    public void openPopupOfF7Name(String f7Name, AbstractFormPlugin formPlugin, Map<String, Object> customParams,
                                  boolean needCallBack) {
        // The form always opens as a modal dialog, whatever the caller passes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Custom params are set only when the map is non-empty, so a null or empty map leaves the
        // parameter's defaults untouched.
        if (customParams != null && customParams.size() > 0) {
            showParameter.setCustomParams(customParams);
        }

        // 添加返回监听
        if (needCallBack) {
            // The CloseCallBack action id is f7Name, so the plugin's close handler can tell which
            // form returned. The page cache key joins f7Name with the current page id and stores
            // the child page id, so later code can find the opened page.
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, f7Name));
            // 页面缓存添加pageId
            formPlugin.getPageCache().put(f7Name + formPlugin.getView().getPageId(), showParameter.getPageId());
        }
        showParameter.setFormId(f7Name);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * 构建通用QFilter
     */
    public QFilter getCommonQFilter(DynamicObject dataEntity, String orgField, String countryField, String customKey) {
        // Every filter starts with enable = "1" and status = "C", so only enabled, audited base
        // data can be selected.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // The org condition needs both orgField and customKey to be non-null, and the org is
        // always read from the entity's "org.id".
        if (orgField != null && customKey != null) {
            String entityID = null;
            // Maps the control key to its base-data entity. An unknown key such as "foo" leaves
            // entityID null, so no org condition is added and only the enable/status filter and
            // any country filter apply.
            switch (customKey) {
                case "calrule":
                    entityID = "hsas_calrule";
                    break;
                case "periodtype":
                    entityID = "hsbs_calperiodtype";
                    break;
                case "callistview":
                    entityID = "hsas_callistview";
                    break;
                case "callistrule":
                    entityID = "hsas_callistrule";
                    break;
                case "calbordermulbd":
                    entityID = "hsbs_bizitem";
                    break;
                case "salarycalcstyle":
                    entityID = "hsas_salarycalcstyle";
                    break;
                case "salaryslipview":
                    entityID = "hsbs_salaryslipview";
                    break;
                case "payrollgrpmulsum":
                    entityID = "hsbs_salslipsumview";
                    break;
                case "schemeaftercal":
                    entityID = "hsas_schemeaftercal";
                    break;
                case "genbizdata":
                    entityID = "hsas_genbizdata";
                    break;
                default:
                    break;
            }
            if (entityID != null) {
                logger.info("SWCPayRollSceneService.getCommonQFilter: the org id is {}, and entity name is {}",
                        dataEntity.getLong("org.id"), entityID);
                // The call-list rule entity is matched on exact org equality. Every other mapped
                // entity gets the permission helper's base-data filter for that org instead.
                if ("hsas_callistrule".equals(entityID)) {
                    filter.and("org", "=", dataEntity.getLong("org.id"));
                } else {
                    filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID,
                            dataEntity.getLong("org.id")));
                }
            }
        }
        // When countryField is non-null, the country id is read from "country.id" and passed to
        // AreaHelper to build the country condition.
        if (countryField != null) {
            long countryId = dataEntity.getLong("country.id");
            filter.and(AreaHelper.addCountryFilter(countryId));
        }
        return filter;
    }

    /**
     * 获取精细化错误
     * @param calBorderEntryEntity 算薪场景中的算薪边界分录
     */
    public Map<String, String> getErrMarkAndInfoMap(DynamicObjectCollection calBorderEntryEntity) {
        // Null or empty entries give an empty map, so callers can always iterate the result.
        List<String>  errSeqList = new ArrayList<>(10);
        if (SWCListUtils.isEmpty(calBorderEntryEntity)) {
            return new HashMap<>(0);
        }
        // Both maps are keyed by base-data id, so an item used on several rows is checked once and
        // its name appears once in the message.
        Map<Long, String> sumBizDataIdAndNameMap = new HashMap<>(16);
        Map<Long, String> sumSalaryCalStyleIdAndNameMap = new HashMap<>(calBorderEntryEntity.size());
        for (DynamicObject calBorderDyObj : calBorderEntryEntity) {
            DynamicObjectCollection multiBizData = calBorderDyObj.getDynamicObjectCollection("calbordermulbd");
            Integer seq = calBorderDyObj.getInt("seq");
            // Only rows whose attachcondition is "1" must carry business items. Such a row with
            // none records its seq as an error: row seq 3 with no calbordermulbd adds "3". Rows
            // with any other attachcondition skip the business-item check.
            if ("1".equals(calBorderDyObj.getString("attachcondition"))) {
                if (SWCListUtils.isEmpty(multiBizData)) {
                    errSeqList.add(String.valueOf(seq));
                } else {
                    for (DynamicObject bizDataDyObj : multiBizData) {
                        DynamicObject bizData = bizDataDyObj.getDynamicObject("fbasedataid");
                        // Empty business-item references are skipped rather than reported.
                        if (!HRObjectUtils.isEmpty(bizData)) {
                            sumBizDataIdAndNameMap.put((Long) bizData.getPkValue(), bizData.getString("name"));
                        }
                    }
                }
            }
            // The salary calculation style is collected from every row, whether or not
            // attachcondition is set.
            sumSalaryCalStyleIdAndNameMap.put(
                    calBorderDyObj.getLong("salarycalcstyle.id"),
                    calBorderDyObj.getString("salarycalcstyle.name"));
        }

        Map<String, String> errMarkAndInfoMap = new HashMap<>(16);
        // 查询已审核且启用的基础数据id，剩余的即为不合法数据
        Set<Long> salaryCalStyleAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds(
                "hsas_salarycalcstyle", sumSalaryCalStyleIdAndNameMap.keySet());

        // Both helper queries return the ids that are currently audited and enabled. Everything
        // else counts as invalid.
        Set<Long> bizItemDataAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds(
                "hsbs_bizitem", sumBizDataIdAndNameMap.keySet());
        // Removing the valid ids leaves only the invalid ones. With styles {10, 11} and only 10
        // valid, just 11's name remains.
        sumSalaryCalStyleIdAndNameMap.keySet().removeAll(salaryCalStyleAuditedAndEnabledIdSet);
        sumBizDataIdAndNameMap.keySet().removeAll(bizItemDataAuditedAndEnabledIdSet);
        // Three marks can result: "calbordermulbd" for row seqs, "salarycalcstyle.id" for style
        // names and "errMulBd" for business-item names. A mark is present only when its list is
        // non-empty.
        getErrorNames(errMarkAndInfoMap, errSeqList, "calbordermulbd");
        getErrorNames(errMarkAndInfoMap, sumSalaryCalStyleIdAndNameMap.values(), "salarycalcstyle.id");
        getErrorNames(errMarkAndInfoMap, sumBizDataIdAndNameMap.values(), "errMulBd");
        return errMarkAndInfoMap;
    }

    /**
     * Joins the invalid names with the localized "CommaSeparator" from PayRollSceneErrorInfo. If
     * the message map or the separator is null, nothing is written.
     */
    private void getErrorNames(Map<String, String> errMarkAndInfoMap, Collection<String> errInfos, String errMarkName) {
        Map<String, String> errMsgMap = PayRollSceneErrorInfo.getErrMsgMap();
        if (errMsgMap != null) {
            String commaLabel = errMsgMap.get("CommaSeparator");
            if (commaLabel != null) {
                StringJoiner errSj = new StringJoiner(commaLabel);
                errInfos.forEach(errSj::add);
                // An empty collection gives a joiner of length 0, so no entry is added. Names "A"
                // and "B" with separator "," put "A,B" under the mark.
                if (errSj.length() > 0) {
                    errMarkAndInfoMap.put(errMarkName, errSj.toString());

                }
            }
        }
    }

    /**
     * 校验是否审核且未禁用，并返回相关不合法Field
     */
    public List<String> checkFieldsAuditAndEnable(DynamicObject dataEntity) {
        // These four references are always checked. The payslip view is added only when
        // lssuepayslip is true.
        List<String> fields = new ArrayList<>(
                Arrays.asList("periodtype.id", "calrule.id", "callistview.id", "callistrule.id"));
        if (dataEntity.getBoolean("lssuepayslip")) {
            fields.add("salaryslipview.id");
        }
        Map<String, String> fieldAndEntityMap = PayRollTaskService.createInstance().getFieldAndEntityMap();
        // The iterator keeps only failing fields. A field stays when its id is non-zero, a mapping
        // exists, and the mapped entity is not audited and enabled. If calrule.id is 5 and that
        // rule is disabled, "calrule.id" is returned.
        Iterator<String> iterator = fields.iterator();
        while (iterator.hasNext()) {
            String field = iterator.next();
            long pKId;
            // A zero id means the field is unfilled; it is dropped here, so empty fields are never
            // reported by this check.
            if ((pKId = dataEntity.getLong(field)) != 0 && fieldAndEntityMap != null) {
                String entityName;
                if ((entityName = fieldAndEntityMap.get(field)) != null
                        && !PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, pKId)) {
                    continue;
                }
            }
            // Removal is also reached when the field map is null or has no entity for the field,
            // so unmapped fields never count as invalid.
            iterator.remove();
        }
        return fields;
    }

    /**
     * 公用锁定字段，如国家地区、业务单元
     */
    public void lockCommonFields(IFormView iFormView) {
        // A null view or a page that is not a history page leaves every control unchanged.
        if (iFormView == null) {
            return;
        }
        if (!BaseDataHisHelper.isHisPage(iFormView)) {
            return;
        }
        // Each control is null-checked, so forms without org, number or country still work. Only
        // those three controls are disabled.
        MainOrgEdit orgEdit = iFormView.getControl("org");
        if (orgEdit != null) {
            orgEdit.setEnable(null, false, 0);
        }
        TextEdit numberEdit = iFormView.getControl("number");
        if (numberEdit != null) {
            numberEdit.setEnable(null, false, 0);
        }
        BasedataEdit basedataEdit = iFormView.getControl("country");
        if (basedataEdit != null) {
            basedataEdit.setEnable(null, false, 0);
        }
    }

    /**
     * 获取默认的算薪后方案ID
     */
    public Long getDefaultSchemeAfterCal() {
        // Looks up the after-calculation scheme by the fixed number "1010_S" and takes the first
        // row.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        QFilter filter = new QFilter("number", "=", "1010_S");
        DynamicObjectCollection objects = helper.queryOriginalCollection("id", new QFilter[]{filter});
        // Returns 0L when nothing matches, so callers must treat 0 as "no default scheme" rather
        // than expect null.
        if(SWCListUtils.isEmpty(objects)){
            return 0L;
        }
        return objects.get(0).getLong("id");
    }

    /**
     * 查询算薪后方案
     * @param id 算薪后方案ID
     */
    public DynamicObject getSchemeAfterCalObjById(Long id){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        QFilter filter = new QFilter("id", "=", id);
        // Fetches the same field list as getSceneSchemeAfterCalObj, so both methods return objects
        // of the same shape. Returns null when the id matches nothing.
        String fields = "number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        if(SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * 根据算薪场景ID查询方案后算薪对象
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId) {
        // Runs in two steps: it reads the scene's schemeaftercal.id, then queries the scheme
        // entity by that id. It returns null if either the scene or the scheme is not found.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        DynamicObject sceneObj = helper.queryOne("schemeaftercal.id", new QFilter[]{filter});
        if(sceneObj == null){
            return null;
        }
        long schemeAfterCalId = sceneObj.getLong("schemeaftercal.id");
        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id", "=", schemeAfterCalId);
        String fields = "number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        if(SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * 查询生成业务数据配置对象
     * @param sceneId 算薪场景ID
     */
    public DynamicObject getGenBizDataConfBySceneId(Long sceneId) {
        // Follows the same two-step pattern: the scene's genbizdata.id selects the generation
        // config, whose auto-generate flag, base-date type, month and date type are returned.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        DynamicObject sceneObj = helper.queryOne("genbizdata.id", new QFilter[]{filter});
        if(sceneObj == null){
            return null;
        }
        long genBizDataConfId = sceneObj.getLong("genbizdata.id");
        helper = new SWCDataServiceHelper("hsas_genbizdata");
        filter = new QFilter("id", "=", genBizDataConfId);
        String fields = "isautogenbsed,basedatetype,month,datetype";
        DynamicObjectCollection genBizDataConfObjs = helper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        if(SWCListUtils.isEmpty(genBizDataConfObjs)){
            return null;
        }
        return genBizDataConfObjs.get(0);
    }

    /**
     * 根据算薪任务ID查询生成业务数据配置对象
     */
    public DynamicObject getGenBizDataConfByTaskId(Long taskId) {
        // Reads the task's payrollscenev.id and passes it as the scene id to
        // getGenBizDataConfBySceneId. It returns null when the task is not found.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne("payrollscenev.id", new QFilter[]{filter});
        if(taskObj == null){
            return null;
        }
        Long sceneId = taskObj.getLong("payrollscenev.id");
        return getGenBizDataConfBySceneId(sceneId);
    }

    /**
     * 根据算薪任务ID查询方案后算薪对象
     */
    public DynamicObject getAfterCalObjByTask(Long taskId) {
        // Works like getGenBizDataConfByTaskId, but ends in getSceneSchemeAfterCalObj to return
        // the task's scene scheme.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne("payrollscenev.id", new QFilter[]{filter});
        if(taskObj == null){
            return null;
        }
        Long sceneId = taskObj.getLong("payrollscenev.id");
        return getSceneSchemeAfterCalObj(sceneId);
    }

    /**
     * Unlike the other task lookups, this one does no null check. Callers get queryOne's result as
     * is, holding startdate, enddate and paydate.
     */
    public DynamicObject getTaskDateInfo(Long taskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        return helper.queryOne("startdate,enddate,paydate", new QFilter[]{filter});
    }

}
