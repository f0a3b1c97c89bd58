/*
 * Supports the payroll calculation task form: it builds list and lookup filters, copies dates and
 * rule versions from a chosen period into the form model, validates the base data a task refers
 * to, and creates and saves new hsas_calpayrolltask records. addPayrollTask drives creation:
 * fillCalTaskDy copies values from the source object, getCalCount gives the next run number, a
 * coded number and one generated id are set, checkFieldsBeforeSaveDataAndGetErrMap runs ordered
 * checks, and only an empty error map leads to a save in its own transaction. Reported field keys
 * such as period.id or calrulev.id also key the message maps built further down. Instances hold no
 * state; only the logger and the name-part array are shared.
 */
package kd.swc.hsas.business.payrolltask.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 画面相关技术校验方法
 *
 */
public class PayRollTaskService {
    /**
     * Order of the parts joined by getCalPayRollTaskDefaultName: group name, then scene name, then
     * period name.
     */
    private static final String[] PAYROLL_TASK_NAME_PART_ARR = {"payrollgroup", "payrollscene", "period"};

    /**
     * Private so callers go through createInstance; with no instance fields, any two instances
     * behave the same.
     */
    private PayRollTaskService() {

    }

    /**
     * Returns a fresh instance on each call; nothing is cached.
     */
    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    private static final Log logger = LogFactory.getLog(PayRollTaskService.class);

    /**
     * 获取薪资核算组变更记录列表
     *
     * @param payRollGrpId
     * @param selectedDate
     * @return
     */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date selectedDate) {
        // Resolves the payroll group version in effect on selectedDate, so the list shows only
        // change records of that version.
        Long payRollGrpVid = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, selectedDate);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrpschis", false);
        StyleCss css = new StyleCss();
        css.setWidth("700px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // Restricts the change-record list to rows whose payrollgroupv matches the resolved
        // version.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("payrollgroupv", "in", payRollGrpVid));
        // The group id travels as a custom parameter so the opened list page can read it.
        showParameter.setCustomParam("payRollGrpId", payRollGrpId);
        //添加查看权限
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * 判断该期间类型下的期间是否符合可用条件,给分配期间过滤
     *
     * @param periodTypeDyObj
     * @return null:期间类型为空 String:表示该期间类型不可用，需要提示 List:期间主键list
     */
    public Object checkPeriodTypeAndGetPeriodPkIdList(DynamicObject periodTypeDyObj) {
        // A null return means "no period type"; checkPeriodTypeInfoAndSetFilterForPeriod then sets
        // no period filter.
        if (SWCObjectUtils.isEmpty(periodTypeDyObj)) {
            return null;
        }
        //启用状态check
        if ("0".equals(periodTypeDyObj.getString("enable"))) {
            String format = ResManager.loadKDString("“期间类型”：%s被禁用，无法使用期间数据。", "PayRollTaskService_0",
                    "swc-hsas-business", new Object[0]);
            return String.format(Locale.ROOT, format, periodTypeDyObj.getString("name"));
        }

        // Collects the primary key of each row in the type's entryentity; with no rows the list is
        // empty, so the caller's "id in" filter then matches no period.
        DynamicObjectCollection periodInfos = periodTypeDyObj.getDynamicObjectCollection("entryentity");
        List<Long> periodInfoIds = Lists.newArrayListWithExpectedSize(periodInfos.size());
        for (DynamicObject periodInfo : periodInfos) {
            // The cast assumes each row's primary key is a Long.
            periodInfoIds.add((Long) periodInfo.getPkValue());
        }
        return periodInfoIds;
    }

    /**
     * Returns the localized message when the helper counts zero versions of the list rule for
     * endDate, and null when at least one exists.
     */
    public String checkCalListRuleV(Long calListRuleID, Date endDate) {
        //check这个核算名单规则是否有版本维护了
        if (PayRollTaskHelper.queryCalListRuleVCount(calListRuleID, endDate) == 0) {
            return ResManager.loadKDString("该薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。",
                    "PayRollTaskService_1", "swc-hsas-business", new Object[0]);
        }
        return null;
    }

    /**
     * 根据期间设置数据模型中的日期，并设置计算规则版本及其F7过滤
     *
     * @param currView
     * @param periodInfo
     */
    public void setDateAboutPeriodAndCalRuleV(IFormView currView, DynamicObject periodInfo, long calRuleId) {
        // 部分字段从期间日历带过来
        String[][] dateKeyValueArr = {{"payrollyearshow", "periodyear"}, {"payrolldate",
                "perioddate"}, {"STARTDATE", "startdate"}, {"ENDDATE",
                "enddate"}, {"exratedate", "ratedate"}, {"paydate", "paydate"}};
        // Column indexes into each pair: index 0 is the model field to set, index 1 the period
        // field to read.
        int currIndex = 0;
        int valueIndex = 1;
        IDataModel dataModel = currView.getModel();
        // Copies six values in one loop; for example the period's "ratedate" is written to the
        // model's "exratedate" and "startdate" to "STARTDATE".
        for (int i = 0; i < dateKeyValueArr.length; i++) {
            dataModel.setValue(dateKeyValueArr[i][currIndex], periodInfo.getDate(dateKeyValueArr[i][valueIndex]));

        }
        // The same end date then drives the rule version choice, the rule version lookup filter
        // and the group version check, so all three use one cut-off.
        Date endDate = periodInfo.getDate("enddate");
        //设置薪资年/月
        setPayrollYearAndMonth(dataModel, periodInfo.getDate("perioddate"));
        //设置计算规则版本
        setCalRuleV(currView, calRuleId, endDate);
        //set 计算规则版本F7的过滤
        setCalRuleVF7Filter(currView, calRuleId, endDate);
        //验证薪资核算组版本是否有效
        verifyPayrollGrpV(currView, endDate);
    }

    /**
     * 通过薪资日期设置薪资年、薪资月.
     *
     * @param dataModel
     * @param payRollDate
     */
    private void setPayrollYearAndMonth(IDataModel dataModel, Date payRollDate) {
        // A null payroll date clears both year and month to an empty string instead of leaving old
        // values in place.
        if (payRollDate != null) {
            int year = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            // Year and month come from SWCDateTimeUtils; only these two values reach the model.
            dataModel.setValue("payrollyear", year);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, 1);
            dataModel.setValue("payrollmonth", month);
        } else {
            dataModel.setValue("payrollyear", "");
            dataModel.setValue("payrollmonth", "");
        }
    }

    /**
     * 设置计算规则版本.
     *
     * @param currView
     * @param calRuleId
     * @param endDate
     */
    public void setCalRuleV(IFormView currView, long calRuleId, Date endDate) {
        IDataModel model = currView.getModel();
        // A rule id of 0 means no rule: the version field is cleared and locked so no version can
        // be picked.
        if (calRuleId == 0) {
            currView.setEnable(Boolean.FALSE, "calrulev");
            model.setValue("calrulev", null);
        } else {
            // Takes the first version the helper returns; which one comes first depends on the
            // helper's ordering.
            DynamicObject[] calRuleVersionArr = PayRollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate);
            if (calRuleVersionArr != null && calRuleVersionArr.length > 0) {
                currView.getModel().setValue("calrulev", calRuleVersionArr[0].getLong("id"));
            } else {
                model.setValue("calrulev", null);
                // Records in the page cache that no version was found, besides warning the user.
                currView.getPageCache().put("isCalRuleVF7Null", "true");
                currView.showTipNotification(ResManager.loadKDString(
                        "计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。",
                        "PayRollTaskService_2", "swc-hsas-business", new Object[0]));
            }
            // The field is enabled for any non-zero rule, even when no version was found, so the
            // user can still choose one.
            currView.setEnable(Boolean.TRUE, "calrulev");
        }
    }

    /**
     * 设置计算规则版本F7的过滤,根据计算规则过滤计算规则版本：只能过滤有效状态的
     *
     * @param currView
     * @param calRuleId
     * @param endDate
     */
    public void setCalRuleVF7Filter(IFormView currView, long calRuleId, Date endDate) {
        // The cast assumes the calrulev control is a BasedataEdit.
        BasedataEdit calRuleVF7 = ((BasedataEdit) currView.getControl("calrulev"));
        // With a rule id of 0 the control's current filter is left as it is.
        if (calRuleId != 0) {
            logger.info("PayRollTaskService.setCalRuleVF7Filter,calRuleId = {}", calRuleId);
            // Builds the lookup filter: valid data status, boid equal to the rule so only that
            // rule's versions show, the history version filter, and bsed on or before endDate.
            QFilter qFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            qFilter.and("boid", "=", calRuleId);
            //添加历史数据过滤条件
            BaseDataHisHelper.addHisVerFilter(qFilter);
            // Without an end date no date cap is added, so versions of any start date are listed.
            if (null != endDate) {
                qFilter.and("bsed", "<=", endDate);
            }
            calRuleVF7.setQFilter(qFilter);
            logger.info("PayRollTaskService.setCalRuleVF7Filter,qFilter = {}", qFilter);
        }
    }

    /**
     * 验证薪资核算组版本是否有效,
     * 如果薪资核算组变更记录生效日期大于薪资结束日期,提示('所选薪资核算组版本在薪资起止日期范围内无效，可能会出现错误数据，建议重新维护薪资核算组版本或选择其他期间。')
     * 如果薪资核算组变更为空不作校验
     *
     * @param currView
     * @param endDate  薪资结束日期
     */
    public void verifyPayrollGrpV(IFormView currView, Date endDate) {
        IDataModel dataModel = currView.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObject payrollGrpV = dataEntity.getDynamicObject("payrollgroupv");
        // No group version on the model means nothing to check, so the method returns without a
        // message.
        if (SWCObjectUtils.isEmpty(payrollGrpV)) {
            return;
        }
        Date bsed = payrollGrpV.getDate("bsed");
        // Either date missing skips the check rather than failing it.
        if (endDate == null || bsed == null) {
            return;
        }
        //将结束日期调整为当天结束时间,再去掉时间部分
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);
        // Only a tip is shown when the version starts after the adjusted end date; nothing is
        // blocked or cleared.
        if (bsed.after(endDate)) {
            currView.showTipNotification(ResManager.loadKDString(
                    "所选薪资核算组版本在薪资起止日期范围内无效，可能会出现错误数据，建议重新维护薪资核算组版本或选择其他期间。",
                    "PayRollTaskService_3", "swc-hsas-business", new Object[0]));
        }
    }

    /**
     * 校验薪资核算场景、核算名单显示方案、核算名单规则是否可用，可用时返回薪资核算组相关信息
     *
     * @param pkId
     * @return
     */
    public static Object checkAndGetPayRollGroupInfo(Long pkId) {
        // A null id returns null, the same as a group with no scene details found.
        if (pkId == null) {
            return null;
        }
        // The helper's map carries the ids looked up for the group; an empty map also returns
        // null.
        Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(pkId);
        if (resultMap.isEmpty()) {
            return null;
        }
        // Scene, list view scheme and list rule are each checked on their own, so one call can
        // report several problems at once.
        List<String> errMsgList = new ArrayList<>(2);
        String errMsg = null;
        //1 薪资核算场景
        if (resultMap.get("payrollscene") == null) {
            // Reuses the non-quick save message for the scene field.
            errMsgList.add(getFieldErrMsgWhenSaveMap(false).get("payrollscene.id"));
        }

        //2 核算名单显示方案
        if (resultMap.get("callistviewv") == null) {
            // calListViewLocation says where the view scheme is configured, which picks the
            // wording: group scene entry or scene.
            if (CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.equals(resultMap.get("calListViewLocation"))) {
                errMsg = ResManager.loadKDString("该薪资核算组的薪资核算场景分录上核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_4", "swc-hsas-business", new Object[0]);
            } else {
                errMsg = ResManager.loadKDString("该薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_5", "swc-hsas-business", new Object[0]);
            }
            errMsgList.add(errMsg);
        }

        //3 核算名单规则
        if (resultMap.get("callistrule") == null) {
            errMsg = ResManager.loadKDString("该薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                    "PayRollTaskService_11", "swc-hsas-business", new Object[0]);
            errMsgList.add(errMsg);
        }
        // The return type varies: null, a List of messages, or the id map, so callers must test
        // the type before use.
        if (!errMsgList.isEmpty()) {
            return errMsgList;
        }
        // The rule id and location marker are needed only for the checks above and are removed
        // before the map is returned.
        resultMap.remove("callistrule");
        resultMap.remove("calListViewLocation");
        return resultMap;
    }

    /**
     * Reads proName + ".id"; for example proName "period" reads "period.id". A null object or an
     * id of 0 gives null.
     */
    public Long getDyObjFieldId(DynamicObject dyObj, String proName) {
        if (dyObj == null) {
            return null;
        }
        Long pkId = dyObj.getLong(proName + ".id");
        return pkId == 0 ? null : pkId;
    }

    /**
     * Same rule as getDyObjFieldId for the object's own "id": 0 becomes null.
     */
    public Long getFieldPkId(DynamicObject dyObj) {
        if (dyObj == null) {
            return null;
        }
        Long pkId = dyObj.getLong("id");
        return pkId == 0 ? null : pkId;
    }

    /**
     * Accepts only Long or Integer values; zero, null or any other type, such as a String, gives
     * null.
     */
    public Long getPkId(Object pkId) {
        if (pkId == null) {
            return null;
        }
        Long currPkId;
        if (pkId instanceof Long) {
            currPkId = ((Long) pkId);
            if (currPkId != 0) {
                return currPkId;
            }
        }
        if (pkId instanceof Integer) {
            currPkId = ((Integer) pkId).longValue();
            if (currPkId != 0) {
                return currPkId;
            }
        }
        return null;
    }

    /**
     * 校验是否可以修改以及是否刷新数据
     *
     * @param taskPkId
     * @param pagetaskStatus
     * @return
     */
    public String checkAllowModified(Long taskPkId, String pagetaskStatus) {
        // A null stored status, for example when no task has that id, is treated as allowed.
        String taskStatus = PayRollTaskHelper.queryTaskStatusByTaskId(taskPkId);
        if (taskStatus == null) {
            return null;
        }
        // A stored status different from the one the page loaded with means the task was changed
        // since the page opened, so editing is refused with a message.
        if (!SWCStringUtils.equals(pagetaskStatus, taskStatus)) {
            return ResManager.loadKDString("当前薪资核算任务已进行过核算名单操作，请退出当前页面后重新进入。",
                    "PayRollTaskService_6", "swc-hsas-business", new Object[0]);
        }
        return null;
    }

    /**
     * True as soon as one rule item entry has ispayoutitem set; a null version or no entries give
     * false.
     */
    public boolean verifyHasPayoutItem(DynamicObject calRuleVObj) {
        if (calRuleVObj != null) {
            DynamicObjectCollection calRuleVEnt = calRuleVObj.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject ent : calRuleVEnt) {
                boolean isPayOutItem = ent.getBoolean("ispayoutitem");
                if (isPayOutItem) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断该期间类型下的期间是否符合可用条件,给分配期间过滤
     *
     * @param plugIn
     * @param periodTypeId
     * @return true表示未设置期间过滤（期间类型为空或已被禁用）
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(final AbstractFormPlugin plugIn, final Long periodTypeId) {
        // Loads the period type and reuses checkPeriodTypeAndGetPeriodPkIdList to decide whether
        // and how to filter.
        DynamicObject periodTypeInfo = PayRollTaskHelper.queryPeriodTypeInfo(periodTypeId);
        Object result = checkPeriodTypeAndGetPeriodPkIdList(periodTypeInfo);
        if (result == null) {
            return true;
        }
        // A disabled type shows the message as an error and leaves the period lookup unfiltered.
        if (result instanceof String) {
            plugIn.getView().showErrorNotification((String) result);
            return true;
        }

        // An id list restricts the period lookup to those periods and is the only case that
        // returns false.
        if (result instanceof List) {
            QFilter qFilter = new QFilter("id", "in", result);
            BasedataEdit periodEditF7 = (BasedataEdit) plugIn.getControl("period");
            periodEditF7.setQFilter(qFilter);
            return false;
        }
        return true;
    }

    /**
     * 获取输入薪资核算组、薪资核算场景、期间信息后的下一次算薪次数
     *
     * @param dataEntity
     * @return
     */
    public String getCalCount(DynamicObject dataEntity) {
        // The filter is null unless group, scene and period are all set; with a null task type,
        // tasks of any type are counted.
        QFilter filter = getGrpSceneAndPeriodFilter(dataEntity, null);
        if (filter != null) {
            int maxCount = PayRollTaskHelper.queryTotalCalCount(filter);
            // The count of matching tasks plus one, as a string; for example a helper result of 2
            // gives "3".
            return maxCount + 1 + "";
        }
        return null;
    }

    /**
     * 薪资核算组+薪资核算场景+期间筛选条件
     *
     * @param dataEntity
     * @param taskType
     * @return
     */
    private QFilter getGrpSceneAndPeriodFilter(DynamicObject dataEntity, String taskType) {
        long payRollGroupId, payRollSceneId, payPeriodId;
        // The assignments inside the condition short-circuit, so each id is read only when the
        // ones before it are non-zero.
        if ((payRollGroupId = dataEntity.getLong("payrollgroup.id")) != 0 && (payRollSceneId = dataEntity.getLong("payrollscene.id")) != 0 && (payPeriodId = dataEntity.getLong(
                "period.id")) != 0) {
            return getGrpSceneAndPeriodFilter(payRollGroupId, payRollSceneId, payPeriodId, taskType);
        }
        return null;
    }

    /**
     * 薪资核算组+薪资核算场景+期间筛选条件
     *
     * @param payRollGroupId
     * @param payRollSceneId
     * @param payPeriodId
     * @param taskType       常规算薪：0  补充算薪：1
     */
    public static QFilter getGrpSceneAndPeriodFilter(long payRollGroupId, long payRollSceneId, long payPeriodId, String taskType) {
        // Matches tasks of the same group, scene and period.
        QFilter filter = new QFilter("payrollgroup", "=", payRollGroupId);
        filter.and("payrollscene", "=", payRollSceneId);
        filter.and("period", "=", payPeriodId);
        // A null task type adds no condition, so regular and supplementary tasks are both matched.
        if (taskType != null) {
            filter.and("tasktype", "=", taskType);
        }
        // Tasks in DISUSED state never count toward the match.
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        return filter;
    }

    /**
     * 数据校验通过后保存数据并返回错误标识
     *
     * @param srcTaskInfoDyObj
     * @return
     */
    public Map<String, String> addPayrollTask(final DynamicObject srcTaskInfoDyObj) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        // Starts from a blank instance built from entity metadata, so every value must be set
        // explicitly.
        DynamicObject calTask = (DynamicObject) type.createInstance();
        // 1.根据数据模型构造待保存对象数据
        fillCalTaskDy(srcTaskInfoDyObj, calTask);
        // 2.补充算薪字段calcount、number
        String calCount = getCalCount(srcTaskInfoDyObj);
        // getCalCount returns null when group, scene or period is missing; such a task starts at
        // run "1".
        if (calCount == null) {
            calCount = "1";
        }
        calTask.set("calcount", calCount);

        //2.1获取编码规则生成的编码
		String number = CodeRuleHelper.getNumber(calTask, null);
		calTask.set("number", number);
		
		//设置master id与主键
		long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
		calTask.set("masterid", payrollTaskId);
		calTask.set("id", payrollTaskId);
		
        // 3.后端校验字段是否存在
		List<String> orderFieldList = Arrays.asList("payrollgroup.id", "payrollscene.id", "calrule.id",
						"periodtype.id", "callistrule.id");
        Map<String, String> resultMap = checkFieldsBeforeSaveDataAndGetErrMap(calTask, orderFieldList);
        // A non-empty map means a failed check; nothing is saved and the map holds isSaveErrorMark
        // and SaveErrorField.
        if (!resultMap.isEmpty()) {
            return resultMap;
        }

        // 4.保存
        TXHandle txHandle = TX.requiresNew();
        try {
            calTaskHelper.saveOne(calTask);
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("PayRollTaskService.addPayrollTask error: ", e);
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            txHandle.close();
        }
        // After a save the same map, still empty of errors, carries back the task name and id.
        resultMap.put("name", calTask.getString("name"));
        resultMap.put("id", payrollTaskId + "");

        return resultMap;
    }

    /**
     * Requires payrollgroupv, payrollscenev and period on the source object, since fields of each
     * are read directly.
     */
    private void fillCalTaskDy(DynamicObject srcTaskInfoDyObj, DynamicObject calTask) {
        // 名称
        calTask.set("name", srcTaskInfoDyObj.getString("name"));
        // 简称
        calTask.set("simplename", "");
        // 核算人数
        calTask.set("calpersoncount", 0);
        // 处理状态
        calTask.set("handlestate", "0");
        // 查看明细字段
        calTask.set("viewdetailfield", "0");
        // 任务类型
        String tasktype = srcTaskInfoDyObj.getString("tasktype");
        calTask.set("tasktype", tasktype);
        // 薪资核算组
        DynamicObject payrollGroupInfo = srcTaskInfoDyObj.getDynamicObject("payrollgroup");
        // 薪资核算组版本
        DynamicObject payrollGroupVInfo = srcTaskInfoDyObj.getDynamicObject("payrollgroupv");
        calTask.set("payrollgroup", payrollGroupInfo);
        // 国家of薪资核算组
        calTask.set("country", payrollGroupVInfo.getLong("country.id"));
        // 薪资核算场景
        DynamicObject payrollSceneInfo = srcTaskInfoDyObj.getDynamicObject("payrollscene");
        // 薪资核算场景版本
        DynamicObject payrollSceneVInfo = srcTaskInfoDyObj.getDynamicObject("payrollscenev");
        calTask.set("payrollscene", payrollSceneInfo);
        //允许补充算薪
        calTask.set("islimitadd", Boolean.FALSE);
        // islimitadd stays false except for task type "1", the supplementary type per
        // getGrpSceneAndPeriodFilter, where the scene's own flag is copied.
        if(SWCStringUtils.equals(tasktype, "1")){//补充算薪的时候，允许不允许补薪跟算薪场景绑定
            calTask.set("islimitadd",payrollSceneInfo.get("islimitadd"));
        }
        calTask.set("payrollscenev", payrollSceneVInfo);
        calTask.set("callistviewv", srcTaskInfoDyObj.getDynamicObject("callistviewv"));

        // 期间
        DynamicObject periodInfo = srcTaskInfoDyObj.getDynamicObject("period");
        calTask.set("period", periodInfo);
        // 自动添加核算人员
        calTask.set("isautoaddperson", srcTaskInfoDyObj.getBoolean("isautoaddperson"));
        // 算薪跟踪人
        copyMulBaseDataField(srcTaskInfoDyObj, calTask, "tracker");
        // 说明
        calTask.set("description", srcTaskInfoDyObj.getString("description"));
        // 计算规则
        calTask.set("calrule", payrollSceneVInfo.getDynamicObject("calrule"));
        // 计算规则版本
        calTask.set("calrulev", srcTaskInfoDyObj.getDynamicObject("calrulev"));
        // 期间类型
        DynamicObject periodTypeInfo = payrollSceneVInfo.getDynamicObject("periodtype");
        calTask.set("periodtype", periodTypeInfo);
        // 算薪频率
        calTask.set("calfrequency", periodInfo.getLong("periodcalfrequency.id"));
        // 薪资开始日期、薪资结束日期、汇率日期、支付日期
        calTask.set("STARTDATE", periodInfo.getDate("startdate"));
        calTask.set("ENDDATE", periodInfo.getDate("enddate"));
        calTask.set("exratedate", periodInfo.getDate("ratedate"));
        calTask.set("paydate", periodInfo.getDate("paydate"));

        Date payRollDate = periodInfo.getDate("perioddate");
        // Without a payroll date the year, month, date and year display fields are not set.
        if (payRollDate != null) {
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);
            Calendar calendar = Calendar.getInstance();
            // The calendar keeps the current time of day; for a date with month 3, payrollmonth is
            // 3 and payrollyearshow becomes day 1 of month 3 of that year.
            calendar.set(payrollYear, month - 1, 1);
            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);
            // payrollyearshow is written only when the year is non-zero.
            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }

        // 薪资核算组版本
        calTask.set("payrollgroupv", payrollGroupVInfo);
        // 组织
        calTask.set("org", payrollGroupVInfo.getDynamicObject("org"));
        // 计算后动作
        calTask.set("aftercal", payrollSceneVInfo.getString("aftercal"));

        // 内置字段
        calTask.set("tasknewmethod", "1");
        calTask.set("tasknewtplhis", null);
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        calTask.set("createtime", new Date());
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");

        //考勤起始日期、结束日期
        if (payrollSceneVInfo.getBoolean("isenableatt")) {
            DynamicObject calPeriodObj = getAttDateRange(payrollSceneVInfo, periodInfo, periodTypeInfo);
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                calTask.set("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
            }
        }

        //是否处理按比例数据的标记
        calTask.set("ishandleproration",
                PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"), payrollSceneInfo.getLong("id")));
    }

    /**
     * 取考勤的日期范围 @param payrollSceneInfo @param calTaskPeriod @param
     * calTaskPeriodType @return
     */
    public DynamicObject getAttDateRange(DynamicObject payrollSceneInfo, DynamicObject calTaskPeriod, DynamicObject calTaskPeriodType) {
        // Returns null when the task period or period type is empty, or when no matching period is
        // found.
        DynamicObject targetCalPeriod = null;
        if (SWCObjectUtils.isEmpty(calTaskPeriod) || SWCObjectUtils.isEmpty(calTaskPeriodType)) {
            return targetCalPeriod;
        }
        Long calTaskPeriodId = calTaskPeriod.getLong("id");
        Long calTaskPeriodTypeId = calTaskPeriodType.getLong("id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        // Loads every period of the task's period type sorted by startdate ascending, so list
        // position gives period order.
        DynamicObjectCollection calPeriods = helper.queryOriginalCollection("id,periodtypeid,startdate,enddate", new QFilter[]{new QFilter("periodtypeid", "=", calTaskPeriodTypeId)}, "startdate asc");
        // "0" picks the task's own period, "1" the one before it, and any other value the one two
        // before.
        String matchAttPeriod = payrollSceneInfo.getString("matchattperiod");
        int index = 0;
        while (index < calPeriods.size()) {
            DynamicObject calPeriod = (DynamicObject) calPeriods.get(index);
            // Skips periods until the task's own period is found; if it never is, null is
            // returned.
            if (calPeriod.getLong("id") != calTaskPeriodId) {
                index++;
                continue;
            }

            if ("0".equals(matchAttPeriod)) {
                targetCalPeriod = calPeriod;
            } else {
                // Example: periods A, B, C with the task in C at index 2; "1" gives B and "2"
                // gives A. With the task in A, "1" gives index -1 and the result stays null.
                int targetIndex = ("1".equals(matchAttPeriod)) ? index - 1 : index - 2;
                if (targetIndex >= 0) {
                    targetCalPeriod = (DynamicObject) calPeriods.get(targetIndex);
                }
            }
            break;
        }
        return targetCalPeriod;
    }

    /**
     * @param srcTaskInfoDyObj
     * @param targetCalTask
     * @param mulBaseDataField
     */
    public void copyMulBaseDataField(final DynamicObject srcTaskInfoDyObj,
                                     DynamicObject targetCalTask, String mulBaseDataField) {
        // An empty source collection leaves the target untouched; otherwise rows are appended
        // after any existing ones.
        DynamicObjectCollection multiDataColl =
                srcTaskInfoDyObj.getDynamicObjectCollection(mulBaseDataField);
        if (SWCListUtils.isEmpty(multiDataColl)) {
            return;
        }
        // The cast assumes the target field is a multi-select base data property.
        MulBasedataProp mulBasedataProp = (MulBasedataProp) targetCalTask.getDataEntityType().getProperties().get(mulBaseDataField);
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp baseDataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(targetCalTask);
        for (DynamicObject dataDyObj : multiDataColl) {
            DynamicObject baseDataObj = dataDyObj.getDynamicObject("fbasedataid");
            // Only the primary key of each source item is used; the cast assumes it is a Long.
            Long currentUserId = (Long) ((DynamicObject) baseDataObj).getPkValue();
            // 拷贝数据
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            // The value set on the new row is reloaded from the cache by id instead of reusing the
            // source object.
            DynamicObject newBaseDataObj = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, baseDataProp.getDynamicComplexPropertyType());
            baseDataProp.setValue(newRow, newBaseDataObj);
        }
    }

    /**
     * 调用核算服务为核算任务自动添加核算人员，返回错误信息
     *
     * @param calTaskId
     */
    public String autoAddCalPerson(Long calTaskId) {
        // 并发控制
        CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper
                .tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
        // A null result means the lock was obtained; a non-null result describes the operation
        // already holding it.
        if (calPayRollTaskMutex == null) {
            logger.info("PayRollTaskService.autoAddCalPerson: " + "begin to add person automatically, and the start time: "
                    + "{}", SWCDateTimeUtils.format(new Date()));
            // Calls the hscs ICalPersonService addCalPersonWhenCreateTask service with the task
            // id; its result is read as error text.
            String errorInfo = (String) SWCMServiceUtils.invokeSWCService("hscs",
                    "ICalPersonService", "addCalPersonWhenCreateTask", new Object[]{calTaskId});
            logger.info("autoAddCalPerson end,calTaskId = {}", calTaskId);
            // The lock is released here only when error text comes back; after success it is not
            // released in this method.
            if (SWCStringUtils.isNotEmpty(errorInfo)) {
                // 添加失败，取消锁
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(calTaskId), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            }
            return errorInfo;
        } else {
            logger.info("autoAddCalPerson lock error ,calTaskId = {}", calTaskId);
            // The message names the operation already holding the task.
            String msg = ResManager.loadKDString("核算任务正在{0}中，不能进行添加核算人员操作。",
                    "PayRollTaskService_42", "swc-hsas-business", new Object[]{calPayRollTaskMutex.getCalPersonOperationEnum().getOperationName()});
            return msg;
        }
    }

    /**
     * 字段有值时返回名称提示信息,返回一个map，key为errMsg或者FieldTip，value为具体的值(String或者FieldTip)
     *
     * @param fieldObj
     * @return
     */
    public static Map<String, Object> checkFieldsMustInput(final Object fieldObj) {
        // Empty input gives an empty map; any other input returns the name message and a FieldTip
        // on "name", whatever the value holds.
        if (SWCObjectUtils.isEmpty(fieldObj)) {
            return new HashMap<>(0);
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        // 定位标记、错误消息
        StringBuilder tipHead = new StringBuilder();
        FieldTip nameTip = getFieldTip(Boolean.FALSE, "name");
        tipHead.append(ResManager.loadKDString("请按要求填写“名称”。", "PayRollTaskService_8", "swc-hsas-business",
				new Object[0]));
        resultMap.put("errMsg", tipHead.toString());
        resultMap.put("FieldTip", nameTip);

        return resultMap;
    }

    /**
     * 组装前台定位提示
     *
     * @param isHide
     * @param fieldName
     * @return
     */
    private static FieldTip getFieldTip(Boolean isHide, String fieldName) {
        // Builds an Info-level tip on the given field, marked unsuccessful, with a DeleteRule
        // whose action "isChange" names that same field.
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, fieldName,
                ResManager.loadKDString("数据已存在", "PayRollTaskService_9", "swc-hsas-business",
						new Object[0]));
        fieldTip.setSuccess(false);
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList(fieldName));
        fieldTip.setDeleteRule(deleteRule);
        return fieldTip;
    }

    /**
     * 保存数据前校验核算任务数据字段是否合法
     *
     * @param calTaskDy
     */
    public Map<String, String> checkFieldsBeforeSaveDataAndGetErrMap(DynamicObject calTaskDy, List<String> orderFieldList) {
        // An empty field list or null task returns an empty map, which callers read as "all checks
        // passed".
        Map<String, String> errFieldMap = new HashMap<>(16);
        if (SWCListUtils.isEmpty(orderFieldList) || calTaskDy == null) {
            return errFieldMap;
        }
        // The two list view keys are appended so indexes from checkCalListViewValid map onto them;
        // with five fields, index 5 is the group key and 6 the scene key.
        List<String> allOrderFieldList = new ArrayList<>(orderFieldList);
        allOrderFieldList.addAll(Arrays.asList(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(), CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()));

        Date endDate = calTaskDy.getDate("ENDDATE");
        String errField = null;
        //1、check基础数据字段可用性
        int errorIndex = checkFieldValid(orderFieldList, calTaskDy);
        if (errorIndex < 0) {
            //2、check 核算名单查看字段以及核算名单查看配置
            errorIndex = checkCalListViewValid(calTaskDy, orderFieldList.size());
        }
        if (errorIndex < 0) {
            // Remaining checks in order: period still exists, list rule has a version, rule
            // version is valid, attendance dates were found; the first two share the "period"
            // marker.
            if (checkPeriodExist(calTaskDy)) {//3.验证期间是否被删除了
                errFieldMap.put("isSaveErrorMark", "period");
                errField = "period.id";
            } else if (verifyCalListRuleV(calTaskDy, endDate)) {//4、check 核算名单规则版本
                errFieldMap.put("isSaveErrorMark", "period");
                errField = "callistrulev.id";
            } else if (verifyCalRuleV(calTaskDy, endDate)) {//5、计算规则版本check
                errFieldMap.put("isSaveErrorMark", "calrulev");
                errField = "calrulev.id";
            } else if (verifyAttDateRange(calTaskDy, errFieldMap)) {//6、考勤期间取不到时的失败场合
                errField = errFieldMap.get("isSaveErrorMark");
            }
        } else {
            // Index 0 marks the group; every other index, including the list view ones, marks the
            // scene.
            if (errorIndex == 0) {
                errFieldMap.put("isSaveErrorMark", "payrollgroup");
            } else {
                errFieldMap.put("isSaveErrorMark", "payrollscene");
            }
            errField = allOrderFieldList.get(errorIndex);
        }
        // With no failure errField stays null and the map is returned empty.
        if (errField != null) {
            errFieldMap.put("SaveErrorField", errField);//保存数据失败的字段id
        }

        return errFieldMap;
    }

    /**
     * Reads payrollscenev directly, so that field must be set; without attendance enabled the
     * check passes.
     */
    private boolean verifyAttDateRange(DynamicObject calTaskDy, Map<String, String> errFieldMap) {
        DynamicObject payrollSceneVInfo = calTaskDy.getDynamicObject("payrollscenev");
        if (!payrollSceneVInfo.getBoolean("isenableatt")) {
            return false;
        }
        Date startDate = calTaskDy.getDate("ATTSTARTDATE");
        // A missing attendance start date means no earlier period matched; "1" records
        // matchLastPeriod, any other value matchBeforeLastPeriod, and true reports the failure.
        if (startDate == null) {
            String matchAttPeriod = payrollSceneVInfo.getString("matchattperiod");
            if ("1".equals(matchAttPeriod)) {
                errFieldMap.put("isSaveErrorMark", "matchLastPeriod");
            } else {
                errFieldMap.put("isSaveErrorMark", "matchBeforeLastPeriod");
            }
            return true;
        }
        return false;

    }

    /**
     * True means the failure case: the task's period no longer exists in hsbs_calperiod.
     */
    private boolean checkPeriodExist(DynamicObject payrollTask) {
        DynamicObject period = payrollTask.getDynamicObject("period");
        Object pkValue = period.getPkValue();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        return !helper.isExists(pkValue);
    }

    /**
     * True means failure: the scene version names a list rule with no version up to endDate. A
     * missing scene version or rule id of 0 passes.
     */
    private boolean verifyCalListRuleV(DynamicObject calTaskDy, Date endDate) {
        DynamicObject payRollSceneVInfo = calTaskDy.getDynamicObject("payrollscenev");
        if (SWCObjectUtils.isEmpty(payRollSceneVInfo)) {
            return false;
        }
        //check核算名单规则ID
        Long calListRuleID = payRollSceneVInfo.getLong("callistrule.id");
        if (calListRuleID == 0) {
            return false;
        }
        //check这个核算名单规则是否有版本维护了
        return PayRollTaskHelper.queryCalListRuleVCount(calListRuleID, endDate) == 0;
    }

    /**
     * 验证计算规则版本是否无效
     *
     * @param payrollTaskObj
     * @param endDate
     * @return true表示计算规则版本无效
     */
    public boolean verifyCalRuleV(DynamicObject payrollTaskObj, Date endDate) {
        // True means invalid: no version, an end date before the version's bsed, or the version
        // not effective.
        DynamicObject calRuleVObj = payrollTaskObj.getDynamicObject("calrulev");
        if (SWCObjectUtils.isEmpty(calRuleVObj)) {
            logger.info("PayRollTaskHelper.verifyCalRuleV,calRuleVId is empty.");
            return true;
        } else {
            Date bsed = calRuleVObj.getDate("bsed");
            // The version id is checked against the hsas_calrule entity.
            boolean isCurrEntityEffective = PayRollTaskHelper.isCurrEntityEffective("hsas_calrule", payrollTaskObj.getLong("calrulev.id"));
            logger.info("PayRollTaskHelper.verifyCalRuleV,calRuleVId = {}," + " endDate = {}, bsed = {}, isCurrEntityEffective={}", calRuleVObj.get("id"), endDate, bsed, isCurrEntityEffective);
            // && binds tighter than ||, so a non-effective version is invalid even when the dates
            // are missing or fine.
            return endDate != null && bsed != null && endDate.before(bsed) || !isCurrEntityEffective;
        }
    }

    /**
     * 从前到后，验证字段的可用性，有一个失败，后面的就不验证了
     *
     * @param dataEntity
     * @return
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject dataEntity) {
        // Returns the index of the first failing field, or -1 when all pass or the list is empty.
        if (SWCListUtils.isEmpty(orderFieldList)) {
            return -1;
        }
        Map<String, String> fieldAndEntityMap = getFieldAndEntityMap();
        String fieldName, entityName;
        for (int i = 0; i < orderFieldList.size(); i++) {
            fieldName = orderFieldList.get(i);
            entityName = fieldAndEntityMap.get(fieldName);
            // Keys ending in "v.id" are versions and must be effective; other keys must be audited
            // and enabled, using the entity from getFieldAndEntityMap.
            if (fieldName.endsWith("v.id")) {//版本类，校验已生效
                if (!PayRollTaskHelper.isCurrEntityEffective(entityName, dataEntity.getLong(fieldName))) {
                    return i;
                }
            } else if ("callistrule.id".equals(fieldName)) {//核算名单规则
                long fieldNameId = 0;
                // The list rule id is read from the scene version; an id of 0 skips the check and
                // counts as a pass.
                if ((fieldNameId = getFieldNameIdFromSceneV(dataEntity, fieldName)) != 0) {
                    if (!PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, fieldNameId)) {
                        return i;
                    }
                }
            } else { //校验已审核、未删除，未禁用
                if (!PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, dataEntity.getLong(fieldName))) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns 0 when the task has no scene version, which callers treat as "nothing to check".
     */
    private long getFieldNameIdFromSceneV(DynamicObject dataEntity, String fieldNameId) {
        DynamicObject payRollSceneVInfo = dataEntity.getDynamicObject("payrollscenev");
        if (SWCObjectUtils.isEmpty(payRollSceneVInfo)) {
            return 0L;
        }
        return payRollSceneVInfo.getLong(fieldNameId);
    }

    /**
     * 校验核算名单显示
     *
     * @param dataEntity
     * @param size
     * @return
     */
    public int checkCalListViewValid(DynamicObject dataEntity, int size) {
        //核算名单显示方案
        int errIndex = -1;
        // Looks first for a list view scheme set on the group version's entry for this scene.
        long payRollGrpVId = dataEntity.getLong("payrollgroupv.id");
        long payRollSceneId = dataEntity.getLong("payrollscene.id");
        long calListViewId = PayRollTaskHelper.queryCalListViewInPayRollGrpScV(payRollGrpVId, payRollSceneId);

        boolean isCalListViewInGrp = calListViewId != 0;
        // Only when the group gives 0 is the scene version's callistview read; the task's
        // callistviewv must also be effective. Example with size 5: a failure with the group's
        // scheme returns 5, with the scene's returns 6.
        boolean isCalListViewValid = calListViewId != 0 || (calListViewId = dataEntity.getDynamicObject("payrollscenev").getLong("callistview.id")) != 0;
        if (!isCalListViewValid
                || !PayRollTaskHelper.isCurrEntityAuditedAndEnable("hsas_callistview", calListViewId) || !PayRollTaskHelper.isCurrEntityEffective("hsas_callistview", dataEntity.getLong("callistviewv.id"))) {
            if (isCalListViewInGrp) {
                errIndex = size;
            } else {
                errIndex = size + 1;
            }
        }
        return errIndex;
    }

    /**
     * 获取字段名称与实体映射
     *
     * @return
     */
    public Map<String, String> getFieldAndEntityMap() {
        // Maps each checked field key to the entity it is checked against; version keys map to the
        // same entity as their base data.
        Map<String, String> fieldAndEntityMap = new HashMap<>(16);
        fieldAndEntityMap.put("payrollgroup.id", "hsas_payrollgrp");
        fieldAndEntityMap.put("payrollgroupv.id", "hsas_payrollgrp");
        fieldAndEntityMap.put("payrollscene.id", "hsas_payrollscene");
        fieldAndEntityMap.put("payrollscenev.id", "hsas_payrollscene");
        fieldAndEntityMap.put("calrule.id", "hsas_calrule");
        fieldAndEntityMap.put("periodtype.id", "hsbs_calperiodtype");
        fieldAndEntityMap.put("callistrule.id", "hsas_callistrule");
        fieldAndEntityMap.put("callistview.id", "hsas_callistview");
        fieldAndEntityMap.put("salaryslipview.id", "hsbs_salaryslipview");
        return fieldAndEntityMap;
    }


    /**
     * 获取校验失败错误提示：对应字段名称以及错误信息
     *
     * @return
     */
    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        // Messages for copying a task, keyed like the save map so a failing field key selects its
        // text.
        Map<String, String> fieldErrMsgWhenCopyMap = new HashMap<>(16);
        fieldErrMsgWhenCopyMap.put("payrollgroup.id",
                ResManager.loadKDString("被复制的核算任务的“薪资核算组”不可用，请重新选择。",
                "PayRollTaskService_12", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollgroupv.id",
                ResManager.loadKDString("被复制的核算任务的“薪资核算组”版本已删除，请重新选择。",
                "PayRollTaskService_13", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscene.id",
                ResManager.loadKDString("被复制的核算任务的“薪资核算场景”不可用，请重新选择。",
                "PayRollTaskService_14", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscenev.id",
                ResManager.loadKDString("被复制的核算任务的“薪资核算场景”版本已删除，请重新选择。",
                "PayRollTaskService_15", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("calrule.id",
                ResManager.loadKDString("被复制的核算任务的“计算规则”不可用，请重新选择。",
                "PayRollTaskService_16", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("periodtype.id",
                ResManager.loadKDString("被复制的核算任务的“期间类型”不可用，请重新选择。",
                "PayRollTaskService_17", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrule.id",
                ResManager.loadKDString("被复制的核算任务的“薪资核算场景”上的“核算名单规则”不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_18", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                ResManager.loadKDString("被复制的核算任务的“薪资核算组”不可用，请重新选择。",
                "PayRollTaskService_19", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(),
                ResManager.loadKDString("被复制的核算任务的“薪资核算场景”上的“核算名单显示方案”不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_20", "swc-hsas-business", new Object[0]));
        return fieldErrMsgWhenCopyMap;
    }


    /**
     * 获取保存时校验失败错误提示：对应字段名称以及错误信息
     *
     * @return
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isQuicklyCreate) {
        // isQuicklyCreate changes the wording for period type, rule and rule version;
        // payrollgroupv.id and partmodify are present only in the normal mode.
        Map<String, String> fieldErrMsgWhenCopyMap = new HashMap<>(16);
        // 已考虑快速新增和普通方式新增的信息的区别
        fieldErrMsgWhenCopyMap.put("payrollgroup.id", ResManager.loadKDString("薪资核算组不可用。",
                "PayRollTaskService_21", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscenev.id", ResManager.loadKDString("薪资核算场景版本已删除，请重新选择。",
                "PayRollTaskService_22", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscene.id", ResManager.loadKDString("薪资核算场景不可用。",
                "PayRollTaskService_23", "swc-hsas-business", new Object[0]));
        if (isQuicklyCreate) {
            fieldErrMsgWhenCopyMap.put("periodtype.id", ResManager.loadKDString("薪资核算场景上的期间类型不可用。","PayRollTaskService_24", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrule.id", ResManager.loadKDString("薪资核算场景上的计算规则不可用。","PayRollTaskService_25", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrulev.id", ResManager.loadKDString("薪资核算场景上的计算规则在薪资截止日期前不存在已生效的数据版本，" + "建议重新配置计算规则版本信息或更改期间。","PayRollTaskService_26", "swc-hsas-business", new Object[0]));
        } else {
            fieldErrMsgWhenCopyMap.put("payrollgroupv.id", ResManager.loadKDString("薪资核算组版本已删除，请重新选择。",
                    "PayRollTaskService_27", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("periodtype.id", ResManager.loadKDString("期间类型不可用。","PayRollTaskService_28", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrule.id", ResManager.loadKDString("计算规则不可用。","PayRollTaskService_29", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrulev.id", ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，" + "请新增计算规则版本信息或更改期间。","PayRollTaskService_30", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("partmodify", ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，" + "请新增计算规则版本信息或更改期间。","PayRollTaskService_36", "swc-hsas-business", new Object[0]));
        }

        // Keys from here on are shared by both modes, including prompts shown before saving and
        // the attendance period failures.
        fieldErrMsgWhenCopyMap.put("period.id", ResManager.loadKDString("所选的期间已被删除，请重新选择期间。","PayRollTaskService_31", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrule.id", ResManager.loadKDString("薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。","PayRollTaskService_32", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrulev.id", ResManager.loadKDString("薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。","PayRollTaskService_33", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                ResManager.loadKDString("薪资核算组的薪资核算场景分录中，核算名单显示方案不可用。" + "请重新选择薪资核算场景，或联系管理员进行修改。",
                        "PayRollTaskService_34", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(),
                ResManager.loadKDString("薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。", "PayRollTaskService_35", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("SaveErrorForTaskAdd",
                ResManager.loadKDString("请先创建该薪资核算组、薪资核算场景、期间的常规薪资核算任务。", "PayRollTaskService_37", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("comfirm_before_save_common_task",
                ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景、期间的常规薪资核算任务。" + "该任务中的核算人员不可添加到新核算任务中，确定继续？",
                        "PayRollTaskService_38", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("comfirm_before_save_common_task_tpl",
                ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景的核算任务模板，" + "若继续新建则可能重复创建核算任务，确定继续？",
                        "PayRollTaskService_39", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("task_names_before_save_common_task",
                ResManager.loadKDString("已存在的常规核算任务如下：", "PayRollTaskService_40", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("task_tpl_names_before_save_common_task_tpl",
                ResManager.loadKDString("已存在的核算任务模板如下：", "PayRollTaskService_41", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("matchLastPeriodFail",
                ResManager.loadKDString("当前薪资期间无可用的“上个期间”，考勤起止日期生成失败。",
                        "PayRollTaskService_43", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("matchBeforeLastPeriodFail",
                ResManager.loadKDString("当前薪资期间无可用的“上上个期间”，考勤起止日期生成失败。",
                        "PayRollTaskService_44", "swc-hsas-business", new Object[0]));
        return fieldErrMsgWhenCopyMap;
    }

    /**
     * 薪资核算组名称-薪资核算场景名称-期间名称，最长50个字符
     *
     * @return
     */
    public String getCalPayRollTaskDefaultName(DynamicObject dataEntity) {
        // Joins the non-empty names with "-" and keeps at most 50 characters; for example names
        // G1, S1 and P1 give "G1-S1-P1", and only S1 gives "S1".
        StringJoiner defaultPayRollTaskNameSJ = new StringJoiner("-");
        DynamicObject dynamicObject;
        for (String field : PAYROLL_TASK_NAME_PART_ARR) {
            if (!SWCObjectUtils.isEmpty(dynamicObject = dataEntity.getDynamicObject(field))) {
                defaultPayRollTaskNameSJ.add(dynamicObject.getString("name"));
            }
        }
        String defaultPayRollTaskName = defaultPayRollTaskNameSJ.toString();
        // A result with no parts is returned as an empty string.
        if (SWCStringUtils.isEmpty(defaultPayRollTaskName)) {
            defaultPayRollTaskName = "";
        } else if (defaultPayRollTaskName.length() > 50) {
            defaultPayRollTaskName = defaultPayRollTaskName.substring(0, 50);
        }
        return defaultPayRollTaskName;
    }
    
    /**
     * Returns "groupId,sceneId,periodId", for example "1,2,3", or null when the object is empty or
     * any id is 0.
     */
    public String getPayRollGrpSceneAndPeriodKey(DynamicObject calTaskDyObj) {
    	 String key = null;
    	 long payrollGrpId, payrollSceneId, periodId;
    	 if(SWCObjectUtils.isEmpty(calTaskDyObj) || (payrollGrpId = calTaskDyObj.getLong("payrollgroup.id")) == 0 
    			 || (payrollSceneId = calTaskDyObj.getLong("payrollscene.id")) == 0
    			 || (periodId = calTaskDyObj.getLong("period.id")) == 0) {
    		return key;
    	 }
    	 key = payrollGrpId + "," + payrollSceneId + "," + periodId;
    	 return key;
    }


    /**
     * 按有权限的组织过滤核算任务
     *
     * @param qFilters
     */
    public static void setOrgAuthorFilter(List<QFilter> qFilters) {
        // A null result or permission for all orgs adds no filter; otherwise an org "in" filter is
        // appended to the caller's list.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            logger.info("PayRollTaskService.setOrgAuthorFilter: " + "hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));

            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * 判断该方案核算结果覆盖项是否变更
     *
     * @param calTaskId
     * @param calRuleVid
     * @return
     */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // Reads the version stored on the task and compares its result-cover settings with those
        // of the version passed in.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        DynamicObject taskObj = helper.queryOne("calrulev.id", new QFilter[]{taskFilter});
        if (taskObj == null) {
            return false;
        }
        long oldCalRuleVid = taskObj.getLong("calrulev.id");
        helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filterv = new QFilter("id", "=", oldCalRuleVid);
        QFilter filter = new QFilter("id", "=", calRuleVid);
        DynamicObject[] ruleVObjs = helper.query("id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover",
                new QFilter[]{filterv}, "modifytime desc");
        DynamicObject[] ruleObjs = helper.query("id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover",
                new QFilter[]{filter});
        // If either version is not found the answer is false.
        if (ruleVObjs.length == 0 || ruleObjs.length == 0) {
            return false;
        }
        DynamicObjectCollection calRuleVItemEntry =
                ruleVObjs[0].getDynamicObjectCollection("calruleitementry");
        DynamicObjectCollection calRuleItemEntry =
                ruleObjs[0].getDynamicObjectCollection("calruleitementry");
        if (calRuleVItemEntry.size() == 0 || calRuleItemEntry.size() == 0) {
            return false;
        }
        // Maps salary item id to allowresultcover; Collectors.toMap throws IllegalStateException
        // if one version lists the same item twice.
        Map<Long, String> allowResultCoverVMap = calRuleVItemEntry.stream().collect(Collectors
                .toMap(key -> key.getLong("salaryitem.id"),
                        value -> value.getString("allowresultcover")));
        Map<Long, String> allowResultCoverMap = calRuleItemEntry.stream().collect(Collectors
                .toMap(key -> key.getLong("salaryitem.id"),
                        value -> value.getString("allowresultcover")));
        List<Long> itemIdList = new ArrayList<>(10);
        for (Map.Entry<Long, String> entry : allowResultCoverVMap.entrySet()) {
            String curValue = allowResultCoverMap.get(entry.getKey());
            // Items missing from the new version, or with an empty value there, are skipped.
            if (SWCStringUtils.isEmpty(curValue)) {
                continue;
            }
            // 原版本允许覆盖、当前版本不允许覆盖的项目
            if (SWCStringUtils.equals("1", entry.getValue())
                    && SWCStringUtils.equals("0", curValue)) {
                itemIdList.add(entry.getKey());
            }
        }
        if (itemIdList.size() > 0) {
            // The item ids are cached under keys built from the task id; for task 100 the key is
            // "cal_task_check_cache_key_100".
            ISWCAppCache appCache = SWCAppCache.get(
                    String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s",
                            calTaskId));
            String cacheKey =
                    String.format(Locale.ROOT, "cal_task_check_cache_key_%s",
                            calTaskId);
            appCache.put(cacheKey, itemIdList);
            return true;
        }
        return false;
    }

    /**
     * 删除核算结果覆盖项
     *
     * @param calTaskId
     * @param itemIdList
     */
    public void deleteItemCoverData(long calTaskId, List<Long> itemIdList) {
        // Finds the persons of the task first; with none, nothing is deleted.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        DynamicObject[] persons = helper.queryOriginalArray("id",
                new QFilter[]{filter});
        if (persons.length == 0) {
            return;
        }
        List<Long> perosnIdList =
                Arrays.stream(persons).map(single -> single.getLong("id"))
                        .collect(Collectors.toList());
        helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // The same filter, persons of the task and the given salary items, deletes rows from both
        // the result-cover and prorate-cover entities.
        filter = new QFilter("calperson", "in", perosnIdList);
        filter.and("salaryitem.id", "in", itemIdList);
        helper.deleteByFilter(new QFilter[]{filter});
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * True only if the record exists under the data rules for opKey; a null rule list adds "1 !=
     * 1", so the result is false.
     */
    public static boolean checkDataPermission(Object pkId, String opKey) {
        QFilter filter = new QFilter("id", "=", pkId);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("/UHMBBGZQ65X", "hsas_calpayrolltask", opKey);
        if (authorizedDataRuleQFilter == null){
            filter.and(new QFilter("1", "!=", 1));
        }else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }

        return new SWCDataServiceHelper("hsas_calpayrolltask").isExists(filter.toArray());
    }

}
