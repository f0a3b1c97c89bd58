/*
 * Supports the payroll-calculation person list page. It builds modal progress-form parameters,
 * supplies the status field keys and labels, and narrows record ids by the current data-permission
 * rule. It also formats elapsed time into a label, recounts a task's persons, reports delete
 * results, and syncs a business entity's fields into list field configuration records. Only the
 * logger and the resource app key are shared. Within the file, showGetRefreshProgress calls
 * getProgressView, and syncRelExtProp goes through syncRelExtPropCore to dealCalListCfgExtField.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.RuleParamTypeEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 核算档案列表页面业务处理
 */
public class CalPersonListHelper {
    private static final Log logger = LogFactory.getLog(CalPersonListHelper.class);
    /**
     * Resource app key for the localized strings loaded here; the refresh-progress title instead
     * uses the form-plugin key.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 获取显示进度条界面的FormShowParameter
     *
     * @param jobFormInfo 数据
     * @param formId      标识
     * @return 界面参数
     */
    public FormShowParameter getProgressView(Map<String, Object> jobFormInfo, String formId, CloseCallBack closeCallBack) {
        // The job map is serialized to JSON at this point, so entries added to jobFormInfo after
        // this call do not reach the opened form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // 设置界面打开后显示为模态界面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置所属应用HSAS
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        formShowParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

    /**
     * 获取核算状态型
     * @return 核算状态map
     */
    public Map<String, String> getStatusMap() {
        // A LinkedHashMap keeps insertion order, so labels come back in the same order as the keys
        // from getStatusList.
        LinkedHashMap<String, String> statusMap = new LinkedHashMap<>(16);
        statusMap.put("calstatus", ResManager.loadKDString("核算状态", "CalPersonListHelper_0", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("taxstatus", ResManager.loadKDString("个税数据状态", "CalPersonListHelper_1", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("paystatus", ResManager.loadKDString("发放状态", "CalPersonListHelper_2", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("allotstatus", ResManager.loadKDString("分摊状态", "CalPersonListHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("salarystatus", ResManager.loadKDString("工资条状态", "CalPersonListHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
        return statusMap;
    }

    /**
     * 获取核算状态列表，核算/个税/发放/分摊/工资条状态
     * @return 核算状态列表
     */
    public static List<String> getStatusList() {
        // Each call returns a new mutable list holding the same five status keys as getStatusMap.
        List<String> statusList = new ArrayList<>();
        statusList.add("calstatus");
        statusList.add("taxstatus");
        statusList.add("paystatus");
        statusList.add("allotstatus");
        statusList.add("salarystatus");
        return statusList;
    }


    /**
     * 获取数据权限规则过滤后的ID，在列表的setFilter方法里调用，以满足高级过滤的需求
     *
     * @param userId       用户ID
     * @param appId        应用ID
     * @param entityNumber 实体标识
     * @param permItemId   H0:查看 D0:删除 S0:修改
     * @param ids          待过滤的ID
     * @return 满足数据权限的ID集合
     */
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId, Object ids) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        // Super-user status is checked for the user of the current request. Such a user gets the
        // always-true filter 1=1 in place of a data rule.
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user is supper user.");
            qFilters.add(new QFilter("1", "=", 1));
        } else {
            // Asks the hrcs data-permission service for the rule filter of this user, app, entity
            // and permission item.
            QFilter qFilter = (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{userId, appId, entityNumber, permItemId, new HashMap<>()});
            // No rule returned means no restriction, so the always-true filter is used.
            if (qFilter == null) {
                // 返回最大权限
                qFilter = new QFilter("1", "=", 1);
            }
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }
        // The id filter is combined with the rule filter, so the result is the intersection. For
        // example, ids [1,2,3] with a rule admitting only 2 and 3 yield {2,3}. Being a set, it
        // also collapses duplicate ids.
        qFilters.add(new QFilter("id", "in", ids));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        return objs.stream().map(o -> Long.valueOf(o.getLong("id"))).collect(Collectors.toSet());
    }

    /**
     * 获取核算表格选中明细的ID
     *
     * @param billList 核算表格控件
     * @return 选中行收集
     */
    public static List<Long> getSelectedPkid(BillList billList) {
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectedRowIdList = new ArrayList<>(10);
        // Keeps the order of the selection collection; an empty selection gives an empty list.
        // Each primary key is cast to Long.
        for (ListSelectedRow row : selectedRows) {
            selectedRowIdList.add((Long) row.getPrimaryKeyValue());
        }
        return selectedRowIdList;
    }

    /**
     * 设置耗费时间
     *
     * @param startDate 开始时间
     * @param timeLabel label控件
     * @param endDate   结束时间
     * @param isFinish  是否完成
     */
    public static void setCostTime(Date startDate, Label timeLabel, Date endDate, Boolean isFinish) {
        Date end = new Date();
        // A null endDate means the job is still running, so time is measured up to now.
        if (endDate != null) {
            end = endDate;
        }

        long between = end.getTime() - startDate.getTime();
        // The elapsed milliseconds are formatted as a GMT time of day to produce
        // hours:minutes:seconds. For example, 3,725,000 ms prints 01:02:05. Durations of 24 hours
        // or more wrap around, so 25 hours prints 01:00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        // Finished jobs use the total-time template, and running ones use the time-so-far
        // template.
        if (isFinish) {
            timeLabel.setText(String.format(Locale.ROOT, ResManager.loadKDString("耗时%s", "CalPersonListHelper_6", SWC_HSAS_BUSINESS, new Object[0]), hms));
        } else {
            timeLabel.setText(String.format(Locale.ROOT, ResManager.loadKDString("已耗时%s", "CalPersonListHelper_5", SWC_HSAS_BUSINESS, new Object[0]), hms));
        }
    }


    /**
     * 更新人员数量
     *
     * @param calTaskId 核算任务ID
     */
    public static void updatePersonCount(Long calTaskId) {
        //更新核算任务的人员总数
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        // Counts every calculation person whose task id matches, then writes that number into the
        // task's calpersoncount. Only id and calpersoncount are loaded, and the task is then
        // updated.
        int count = calpersonHelper.count(new QFilter[]{taskFilter});
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }


    /**
     * 显示获取更新内容页面
     *
     * @param refreshType refreshType
     * @param view        IFormView
     */
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        CalPersonListHelper calPersonListHelper = new CalPersonListHelper();
        // When the progress form closes, control returns to getRefreshListBack in the list view
        // plugin.
        CloseCallBack closeCallBack = new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonListViewPlugin", "getRefreshListBack");
        // The task id comes from the list form's custom parameter "payrolltaskdataid".
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        // If the page cache has no task name, it is loaded from the payroll task record.
        if (SWCStringUtils.isEmpty(calTaskName)) {
            SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject calTask = calTaskHelper.queryOne("name", calTaskId);
            calTaskName = calTask.getString("name");
        }
        String title = String.format(Locale.ROOT, ResManager.loadKDString("获取更新内容_%s", "CalPersonOperateList_6", "swc-hsas-formplugin", new Object[0]), calTaskName);
        // The same task id, name and refresh type travel twice: in the serialized job info and as
        // plain custom parameters of the form.
        Map<String, Object> jobFormInfo = new HashMap<>(16);
        jobFormInfo.put("calTaskId", calTaskId);
        jobFormInfo.put("calTaskName", calTaskName);
        jobFormInfo.put("refreshType", refreshType);
        jobFormInfo.put("parentId", view.getPageId());
        jobFormInfo.put("taskName", title);
        FormShowParameter formShowParameter = calPersonListHelper.getProgressView(jobFormInfo, "hsas_calgetrefreshprog", closeCallBack);
        formShowParameter.setCustomParam("refreshType", refreshType);
        formShowParameter.setCustomParam("calTaskId", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        // Ids are taken from the rows currently selected in the "billlistap" list. With no
        // selection, an empty list is passed to the service.
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectIds = selectedRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
        // The remote getCalRefreshList call is made before the progress form is shown.
        SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList", new Object[]{calTaskId, selectIds, refreshType});
        view.showForm(formShowParameter);
    }


    /**
     * 显示获取新增人员进度条
     *
     * @param view IFormView
     */
    public static void showGetAddProgress(IFormView view) {
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        // Built directly rather than through getProgressView, so this form gets no serialized job
        // info and no close callback. The cached task name is passed as found, with no database
        // fallback.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("payrolltaskdataid", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        formShowParameter.setFormId("hsas_getaddperprogress");
        // 设置界面打开后显示为模态界面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId","hsas");
        view.showForm(formShowParameter);
    }

    public String getCalPersonNameByCalPersonId(long calPersonId) {
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String field = "name";
        QFilter filter = new QFilter("id", "=", calPersonId);
        // Only the name field is queried. A missing record yields an empty string rather than
        // null.
        DynamicObject calPersonObj = calpersonHelper.queryOriginalOne(field, new QFilter[]{filter}, null);
        if (calPersonObj != null) {
            return calPersonObj.getString("name");
        } else {
            return "";
        }
    }

    /**
     * 校验规则版本，当前不做校验，始终允许执行
     *
     * @param taskId 核算任务ID
     * @param view   IFormView
     * @param isAdd  是否新建人员
     * @return 始终为true
     */
    public static boolean validateRuleVersion(Long taskId, IFormView view, boolean isAdd) {
        return true;
    }


    /**
     * 展示删除核算人员的结果页面
     *
     * @param total      总条目数
     * @param errMsgList 失败提示
     * @param view       视图
     */
    public static void showDelResult(int total, List<String> errMsgList, IFormView view) {
        // Without a view there is nothing to show, so the method returns quietly.
        if (view == null) {
            return;
        }
        int fail = errMsgList.size();
        // The list is refreshed whether or not any deletion failed.
        view.invokeOperation("refresh");
        if (fail == 0) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "CalPersonListHelper_7", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }
        // With a single person, that person's own error text is shown. Otherwise a summary form
        // lists every error.
        if (total == 1) {
            view.showErrorNotification(errMsgList.get(0));
        } else {
            // For example, total 5 with 2 messages gives 5 people, 3 deleted and 2 failed.
            String title = ResManager.loadKDString("共{0}人，删除成功{1}人，失败{2}人。", "CalPersonListHelper_8", SWC_HSAS_BUSINESS, total, total - fail, fail);
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(CalPersonOperationEnum.OP_DELCALPERSON.getOperationName(), title, errMsgList);
            view.showForm(resultParameter);
        }
    }

    /**
     * 同步关联实体扩展字段
     *
     * @param param 参数 map
     * @return result map
     */
    public static Map<String, Object> syncRelExtProp(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        // Exceptions are caught and logged, never rethrown. The caller reads "success", then
        // either "data" or "message".
        try {
            if (result.containsKey("success")) {
                return result;
            }
            Map<String, Object> datas = syncRelExtPropCore(param);
            result.put("success", Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            logger.error("CalPersonListHelper...syncRelExtProp.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    private static Map<String, Object> syncRelExtPropCore(Map<String, Object> param) {
        // The preset data map is filled by dealCalListCfgExtField and wrapped under the
        // "presetDataMap" key.
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();

        dealCalListCfgExtField(param, presetDataMap);
        result.put("presetDataMap", presetDataMap);
        return result;
    }

    /**
     * Expects param to hold "bizEntityNumber" and "data", a list of maps with "number", "type" and
     * "delete". Records kept or created go into presetDataMap, keyed by the configuration entity
     * name.
     */
    public static void dealCalListCfgExtField(Map<String, Object> param, Map<String, Object> presetDataMap) {
        logger.info("param:{}", param);
        String bizEntityNumber = String.valueOf(param.get("bizEntityNumber"));
        List<Long> setIds = new ArrayList<>(10);
        List<Long> delIds = new ArrayList<>(10);
        List<DynamicObject> saveCfgs = new ArrayList<>(10);
        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter filter = new QFilter("perruleobj.number", "=", bizEntityNumber);
        // Loads every list field configuration bound to the business entity. With none, the method
        // returns without touching presetDataMap.
        DynamicObject[] cfgs = cfgHelper.query(SWCHisBaseDataHelper.getSelectProperties(cfgHelper.getEntityName()), filter.toArray());
        if (cfgs == null || cfgs.length < 1) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizEntityNumber);
        // Configurations are keyed by number; if two share a number, the first one is kept.
        Map<String, DynamicObject> paramMap = Arrays.stream(cfgs).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (v1, v2) -> v1));
        String preKey = null;
        DynamicObject cfgtpl = null;
        // 取第一个带关联前缀的字段配置作为模板
        for (DynamicObject cfg : cfgs) {
            cfgtpl = cfg;
            String calpersonField = cfgtpl.getString("field");
            if (calpersonField.contains(".") || calpersonField.contains("org.name")) {
                preKey = calpersonField.split("\\.")[0];
                break;
            }
        }
        if (SWCStringUtils.isEmpty(preKey)) {
            return;
        }
        // New configurations are numbered from one past the existing count; 3 existing records
        // make the first new one index 4.
        int index = cfgs.length + 1;
        List<String> personInfoEntitys = Arrays.asList(
                "hsas_personhr",
                "hsas_employee",
                "hsas_pernontsprop");
        // The three person-info entities share one numbering, so the count spans configurations of
        // all three.
        if (personInfoEntitys.contains(bizEntityNumber)) {
            index = cfgHelper.count(new QFilter[]{
                    new QFilter("perruleobj.number", "in", personInfoEntitys)
            }) + 1;
        }
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<Map<String, Object>> fields = (List<Map<String, Object>>) param.get("data");
        for (Map<String, Object> field : fields) {
            String fieldkey = String.valueOf(field.get("number"));
            String type = String.valueOf(field.get("type"));
            Boolean isDelete = (Boolean) field.get("delete");
            IDataEntityProperty property = allFields.get(fieldkey);

            // Fields unknown to the entity metadata, and the listed base-data, multi-base-data,
            // attachment and date-time control types, are skipped.
            if (property == null
                    || "BasedataPropField".equals(type)
                    || "MulBasedataField".equals(type)
                    || "AttachmentPanelAp".equals(type)
                    || "DateTimeField".equals(type)) {
                continue;
            }
            DynamicObject cfgDb = paramMap.get(fieldkey);
            // A field already configured is kept when not flagged for deletion, and queued for
            // deletion when flagged. Either way no new record is built for it.
            if (cfgDb != null && !isDelete) {
                setIds.add(cfgDb.getLong("id"));
                continue;
            } else if (cfgDb != null) {
                delIds.add(cfgDb.getLong("id"));
                continue;
            }
            // A new configuration copies its rule object from the template and gets the field path
            // prefix.fieldkey.
            DynamicObject cfg = cfgHelper.generateEmptyDynamicObject();
            cfg.set("name", property.getDisplayName());
            cfg.set("isusedbyrule", Boolean.FALSE);
            cfg.set("isusedbyviewsch", Boolean.FALSE);
            cfg.set("perruleobj", cfgtpl.get("perruleobj"));
            cfg.set("number", fieldkey);
            cfg.set("index", index);
            cfg.set("field", preKey + '.' + fieldkey);
            // Base-data fields get ".name" appended to their path. Property types not listed are
            // skipped without using up an index.
            if (property instanceof BasedataProp) {
                cfg.set("type", RuleParamTypeEnum.DYNAMICOBJECT.getValue());
                cfg.set("field", preKey + '.' + fieldkey+'.'+"name");
            } else if (property instanceof TextProp) {
                cfg.set("type", RuleParamTypeEnum.STRING.getValue());
            } else if (property instanceof DateTimeProp) {
                cfg.set("type", RuleParamTypeEnum.DATE.getValue());
            } else if (property instanceof ComboProp) {
                cfg.set("type", RuleParamTypeEnum.ENUM.getValue());
            } else if (property instanceof BooleanProp) {
                cfg.set("type", RuleParamTypeEnum.BOOLEAN.getValue());
            } else if (property instanceof DecimalProp) {
                cfg.set("type", RuleParamTypeEnum.NUMBER.getValue());
            } else {
                continue;
            }
            saveCfgs.add(cfg);
            index++;
        }
        // Saving happens before ids are collected, so setIds receives the ids the new records hold
        // after saving.
        cfgHelper.save(saveCfgs.toArray(new DynamicObject[0]));
        cfgHelper.delete(delIds.toArray());
        saveCfgs.forEach(o -> setIds.add(o.getLong("id")));
        // The published ids cover kept and newly created configurations; deleted ones are left
        // out.
        presetDataMap.put(cfgHelper.getEntityName(), setIds);
    }
}
