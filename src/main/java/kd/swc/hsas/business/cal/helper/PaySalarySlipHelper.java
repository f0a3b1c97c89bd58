/*
 * Supports the salary-slip release form. It fills and checks the form fields from the chosen
 * display scheme, confirms that encryption is set up and that no encryption-configuration lock is
 * held, and builds the view DTO that releaseSalarySlip passes to CalSalarySlipService.
 * checkEncrypt stores the encryption level and type in the page cache, and setCalSalarySlipView
 * reads them back later, so the check must run first. Other methods decide which release rule
 * applies to each payroll task, turn rules and release statuses into query filters, pick a default
 * display scheme, and build the modal confirmation forms with the counts they show.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.CalSalarySlipService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发布工资条助手类
 */
public class PaySalarySlipHelper {
	
	private static final Log LOG = LogFactory.getLog(PaySalarySlipHelper.class);
	private static final String UN_PAY = "1";
	private static final String UN_CREATE = "2";
	private static final String SELECTLIST = "selectList";
	private static final String VIEW = "view";
	private static final String USEOLDVIEW = "useoldview";
	/**
	 * Keys of the custom parameters that getPaySalConfirm puts on the confirmation form. They are
	 * public so the form side can read the values under the same names.
	 */
	public static final String UN_PAY_COUNT = "unPayCount";
	public static final String PAYED_COUNT = "payedCount";
	public static final String CAL_PERSON_COUNT = "calPersonTotalCount";
	public static final String SOURCE = "source";
	/**
	 * Possible values passed under the SOURCE key.
	 */
	public static final String SOURCE_PAY_ROLL_TASK = "payRollTask";
	public static final String SOURCE_CAL_PERSON = "calPerson";
	public static final String PAY_ROLL_TASK_COUNT = "payRollTaskCount";

	/**
	 * 选择显示方案事件
	 */
	public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
		// With a scheme chosen, its enabled record is reloaded to read the default title and end
		// note. With no scheme, both fields are cleared.
		if (salaryView != null) {
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
			QFilter filter = new QFilter("enable", "=", "1");
			filter.and(new QFilter("id", "=", salaryView.get("id")));
			DynamicObject viewObject = helper.queryOriginalOne("defaulttitle,autoendnote,isshowpayflow,issendbyauto,issendbymail", new QFilter[] { filter });
			boolean isSend = viewObject.getBoolean("issendbyauto");
			// A scheme whose issendbyauto flag is off is rejected. The error is shown and the
			// scheme field is emptied, so the form cannot keep that choice.
			if (!isSend){
				view.showErrorNotification(ResManager.loadKDString("暂不支持邮件发布，请重新选择显示方案。", "PaySalarySlipHelper_0",
						"swc-hsas-business", new Object[0]));
				model.setValue("salaryview", "");
				return;
			}
			// An empty title or note string is written as null, so the field is cleared rather
			// than keeping text from a scheme chosen earlier.
			model.setValue("caption", SWCStringUtils.isEmpty(viewObject.getString("defaulttitle"))?null:viewObject.getString("defaulttitle"));
			model.setValue("remark", SWCStringUtils.isEmpty(viewObject.getString("autoendnote"))?null:viewObject.getString("autoendnote"));
		} else {
			model.setValue("caption", null);
			model.setValue("remark", null);
		}
	}

	/**
	 * 校验加密等级
	 * 
	 * @param view
	 */
	public static boolean checkEncrypt(IFormView view) {
		//查询参数并放入缓存
		Map<String,Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
		 String encryptLevel = "";
		//参数为空或者没有设置加密级别,返回false
		if (paramMap == null || paramMap.get("encryptlevel") == null) {
			// Release cannot go on without the salaryslip_encrypt parameter or its encryptlevel
			// entry, so the error is shown and false is returned.
			view.showErrorNotification(ResManager.loadKDString("发布工资条失败，请先联系管理员进行数据加密方式设置。",
					"PaySalarySlipHelper_4", "swc-hsas-business", new Object[0]));
			return false;
		}else {
			//获取加密参数
			encryptLevel = paramMap.get("encryptlevel").toString();
			// The type is always stored as "1". Both values go into the page cache, where
			// setCalSalarySlipView reads them during release.
			String encryptType = "1";
			//存到缓存中
			view.getPageCache().put("encryptlevel", encryptLevel);
			view.getPageCache().put("encrypttype", encryptType);
			
			// For level "1", at least one hsas_secretkey record must exist. An unfiltered count of
			// zero means none has been set up, and release fails.
			if("1".equals(encryptLevel)){
				SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
				QFilter[] filter = new QFilter[0];
				int excount = helper.count(filter);		
				if(excount == 0){
					view.showErrorNotification(ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。",
							"PaySalarySlipHelper_5", "swc-hsas-business", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 检查工资条数据加密方式配置锁
	 * @param view
	 * @return
	 */
	public static Boolean checkSalarySlipParameterLock(IFormView view) {
		 // The lock is only looked up, never acquired. A non-null info means the encryption
		 // configuration is being edited, and TRUE tells the caller to stop.
		 DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
		 if (null!= lockInfo) {
				view.showErrorNotification(ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。",
						"PaySalarySlipHelper_8", "swc-hsas-business", new Object[0]));
				return Boolean.TRUE;
		 }
		return Boolean.FALSE;
	}

	/**
	 * 释放锁
	 * @param calTaskIds
	 * @param key
	 */
	public static void unSalarySlipLock(List<Long> calTaskIds,String key) {
		// Releases each task's lock under the key the caller gives. releaseTaskLock does the same
		// with the fixed create-salary operation key.
		for (Long calTaskId : calTaskIds) {
			PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), key);
		}
	}

	/**
	 * 获取权限
	 * @return
	 */
	public static List<QFilter> getPermFilter() {
		// Delegates to the permission service for the hsas_calperson entity, using fixed app and
		// permission identifiers. The result is a list, so callers can merge it into a filter
		// array with getQFilterArray.
		return SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
				"47150e89000000ac");
	}

	public static QFilter[] getQFilterArray(QFilter[] qFilters,List<QFilter> filters) {
		// Builds a new array that holds the given filters followed by the filters from the list,
		// so one query applies both sets.
		return (QFilter[]) ArrayUtils.addAll(qFilters, filters.toArray());
	}

	/**
	 * 保存工资条发布记录
	 */
	public static void saveSalarySlipReleaseRecord(IDataModel model) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
		DynamicObject viewObjct = (DynamicObject) model.getValue("salaryview");
		// Nothing is saved when no scheme is chosen.
		if (viewObjct != null) {
			// Finds the current historical version of the chosen scheme. boid ties versions to the
			// scheme, and the status list plus the version filter narrow the match to the row
			// whose id is stored next to the scheme.
			QFilter filter = new QFilter("boid", "=", viewObjct.get("id"));
			filter.and(new QFilter("datastatus", "in", new String[] { "1", "2", "0" }));
			BaseDataHisHelper.addHisVerFilter(filter);
			DynamicObject viewV = helper.queryOriginalOne("id", new QFilter[] { filter });
			helper = new SWCDataServiceHelper("hsas_releasesalsliprecord");
			DynamicObject object = helper.generateEmptyDynamicObject();
			// One timestamp and the current user fill both the create and modify fields, so a new
			// record shows the same creator and modifier.
			Date operateDate = new Date();
			object.set("salaryview", model.getValue("salaryview"));
			object.set("salaryviewv", viewV.get("id"));
			object.set("caption", model.getValue("caption"));
			object.set("remark", model.getValue("remark"));
			object.set("creator", RequestContext.get().getCurrUserId());
			object.set("modifier", RequestContext.get().getCurrUserId());
			object.set("createtime", operateDate);
			object.set("modifytime", operateDate);
			helper.saveOne(object);
		}
	}
	
	/**
	 * 校验工资条标题与显示方案是否已填写
	 */
	public static boolean checkValue(IDataModel model, IFormView view) {
		DynamicObject dyObj = model.getDataEntity();
		DynamicObject salaryView = dyObj.getDynamicObject("salaryview");
		String caption = dyObj.getString("caption");
		// Both checks run even after the first one fails, so the user sees every missing field at
		// once. The result is false if either field is missing.
		boolean isLegal = true;
		if (StringUtils.isEmpty(caption)) {
			String msg=ResManager.loadKDString("请填写 “工资条标题”。",
					"PaySalarySlipHelper_7", "swc-hsas-business", new Object[0]);
			view.showErrorNotification(msg);
			isLegal = false;
		}
		if(salaryView==null){
			String msg=ResManager.loadKDString("请填写 “工资条显示方案”。",
					"PaySalarySlipHelper_6", "swc-hsas-business", new Object[0]);
			view.showErrorNotification(msg);
			isLegal = false;
		}
		return isLegal;
	}

	public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject dyObj) {
		// Reads the scheme id, its sourcevid and its expiry settings through dotted paths on the
		// salaryview reference.
		Long salaryViewId = dyObj.getLong("salaryview.id");
		Long salaryviewvId = dyObj.getLong("salaryview.sourcevid");
		int invalidDay = dyObj.getInt("salaryview.validduration");
		Boolean isunlimited = dyObj.getBoolean("salaryview.isunlimited");
		// The expiry comes from getInvalidDate. For example, validduration 30 gives now plus 30
		// days, while isunlimited gives the fixed far end date.
		Date invalidDate = getInvalidDate(invalidDay,isunlimited);
		String caption = dyObj.getString("caption");
		String remark = dyObj.getString("remark");
		Boolean ispushnotify =dyObj.getBoolean("salaryview.ispushnotify");
		List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>(10);
		 // Message DTOs are built only when push notification is on. Otherwise the list stays
		 // empty.
		 if(ispushnotify){
			 List<Long> msgIds  = new ArrayList<>();
			 DynamicObjectCollection msgs = dyObj.getDynamicObjectCollection("salaryview.msgtemplate");
			 for (DynamicObject msg : msgs) {
				 // Each entry of the multi-select msgtemplate collection holds its template id
				 // under fbasedataid_id.
				 Long id = msg.getLong("fbasedataid_id");
				 msgIds.add(id);
			 }
			 SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
			 QFilter filter  = new QFilter("id", "in", msgIds);
			 DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[]{filter});
			 // Each template found yields one DTO with its channel and the fixed scene
			 // hsas_releasesalaryslip. Two templates on the same channel therefore give two DTOs.
			 for (DynamicObject msg : query) {
				 String channel = msg.getString("msgchannel");
				 String msgscene  = "hsas_releasesalaryslip";
				 CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
				 msgdto.setNotifyType(channel);
				 msgdto.setTplScenel(msgscene);
				 msgdtos.add(msgdto);
			 }
		 }
		 return new CalSalarySlipViewDTO(salaryViewId,salaryviewvId,caption,remark, invalidDate,msgdtos);
	 }
	 	    
	
	public static Date getInvalidDate(int invalidDay,Boolean isunlimited) {
		// isunlimited forces the value -1. Like a stored duration of -1, this selects the fixed
		// end date instead of a date counted from now.
		if(isunlimited){
			invalidDay = -1;
		}
		if(invalidDay == -1){
			 String dataString = "2099-12-31 23:59:59";
         try {
        	return SWCDateTimeUtils.parseDate(dataString);
         } catch (ParseException e) {
         	LOG.error("datetime convert error");
         }
		}
		// Otherwise the duration counts from the current time. For example, invalidDay 7 yields
		// now plus seven days.
		return SWCDateTimeUtils.addDay(new Date(), invalidDay);
	}

	
	public static void setCalSalarySlipView(IFormView view, CalSalarySlipViewDTO dto) {
		// Reads the values that checkEncrypt cached on this view, so it has to run after that
		// check on the same page.
		SWCPageCache cache =  new SWCPageCache(view);
		String encryptlevel = (String) cache.get("encryptlevel", String.class);
		String encrypttype = (String) cache.get("encrypttype", String.class);
		dto.setEncryptLevel(EncryptLevelEnum.getEncryptLevelEnumByCode(encryptlevel));
		dto.setEncryptType(EncryptTypeEnum.getEncryptTypeEnumByCode(encrypttype));
	}



	/**
	 * Order matters here. The configuration-lock check runs first, and the encryption check runs
	 * next because it fills the page cache that setCalSalarySlipView reads. Every early exit
	 * releases the create-salary task locks so the tasks are not left locked. A failure inside
	 * sendSalarySlip is logged and gives false.
	 */
	public static boolean releaseSalarySlip(IFormView view, CalSalarySlipViewDTO calSalarySlipViewDTO, List<Long> taskIdList, List<Long> calList, Boolean isUseOldView, Boolean isPayUnCreate,Boolean isPayCreate) {
		if (checkSalarySlipParameterLock(view)) {
			//释放工资条发放锁
			releaseTaskLock(taskIdList);
			return false;
		}
		if (!checkEncrypt(view)) {
			//释放工资条发放锁
			releaseTaskLock(taskIdList);
			return false;
		}
		setCalSalarySlipView(view,calSalarySlipViewDTO);
		CalSalarySlipService salarySlipService = new CalSalarySlipService();
		// The DTO bundles the view settings with the task and person ids and the three
		// release-mode flags for the service.
		CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(calSalarySlipViewDTO,taskIdList,calList, isUseOldView, isPayUnCreate,isPayCreate);
		try {
			salarySlipService.sendSalarySlip(dto);
		} catch (Exception e) {
			LOG.error("release salaryslip error ", e);
			return false;
		}
		return true;
	}

	/**
	 * Releases each task's lock with the create-salary operation key.
	 */
	private static void releaseTaskLock(List<Long> taskIdList) {
		taskIdList.forEach(taskId -> PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
				CalPersonOperationEnum.OP_CREATESALARY.getOperationKey()));
	}



	public static void recoverSalarySlip(List<Long> taskIdList, List<Long> calList) {
		CalSalarySlipService salarySlipService = new CalSalarySlipService();
		try {
			// Errors are logged and swallowed, so callers get no sign that recovery failed.
			salarySlipService.recoverSalarySlip(taskIdList,calList);
		} catch (Exception e) {
			LOG.error("recover salaryslip error ", e);
		}
	}

	public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> taskIdList) {
		// Maps each task id to the rule that decides which persons may get a slip. A task with no
		// applicable setting gets no entry, so a lookup can return null.
		Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(taskIdList.size());
		SWCDataServiceHelper calPayRollTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
		DynamicObject[] calPayRollTasks = calPayRollTaskHelper.query("tasktype,payrollscene,payrollgroupv,payrollscenev.lssuepayslip,payrollscenev.releasesalaryslip", new QFilter[] { taskIdFilter });

		//薪酬组版本ID集合
		Set<Long> payRollGroupVIDs = new HashSet<>(calPayRollTasks.length);
		Map<Long, Map<Long,Long>> payRollTaskGroupScenev = new HashMap<>(calPayRollTasks.length);

		Map<Long,DynamicObject> calPayRollTaskPayRollSceneVersion = new HashMap<>(calPayRollTasks.length);
		for (DynamicObject calPayRollTask : calPayRollTasks) {
			// Tasks of type "2" always map to APPROVE and skip the payroll-group lookup.
			if (SWCStringUtils.equals("2", calPayRollTask.getString("tasktype"))) {
				result.put(calPayRollTask.getLong("id"),ReleaseSalarySlipEnum.APPROVE);
			}else {
				long payRollGroupVID = calPayRollTask.getLong("payrollgroupv.id");
				payRollGroupVIDs.add(payRollGroupVID);
				// Every other task keeps a one-entry map from its payroll-group version to its
				// payroll scene. It also keeps its scene version for the fallback below.
				Map<Long, Long> payRollGroupScene = new HashMap<>();
				payRollGroupScene.put(payRollGroupVID,calPayRollTask.getLong("payrollscene.id"));
				payRollTaskGroupScenev.put(calPayRollTask.getLong("id"),payRollGroupScene);
				calPayRollTaskPayRollSceneVersion.put(calPayRollTask.getLong("id"),calPayRollTask.getDynamicObject("payrollscenev"));
			}
		}

		SWCDataServiceHelper calPayRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
		QFilter payRollGroupVIDFilter = new QFilter("id", "in", payRollGroupVIDs);
		// One query loads the scene entries of every group version involved. Each entry carries
		// its own settings and those of the scene it references.
		DynamicObject[] calPayRollGroupVersions = calPayRollGroupHelper.query("payrollsceneentry.lssuepayslip,payrollsceneentry.releasesalaryslip,payrollsceneentry.payrollscene,payrollsceneentry.payrollscene.lssuepayslip,payrollsceneentry.payrollscene.releasesalaryslip", new QFilter[]{payRollGroupVIDFilter});


		//遍历核算任务的薪酬组版本与发薪场景
		Set<Map.Entry<Long,Map<Long,Long>>>  payRollTaskGroupScenevEntrySet = payRollTaskGroupScenev.entrySet();
		for (Map.Entry<Long,Map<Long,Long>> payRollTaskGroupScenevEntry : payRollTaskGroupScenevEntrySet) {
			Long calPayRollTaskId = payRollTaskGroupScenevEntry.getKey();
			Map<Long,Long> payRollGroupScene = payRollTaskGroupScenevEntry.getValue();
			Set<Map.Entry<Long, Long>> payRollGroupSceneEntrySet= payRollGroupScene.entrySet();
			for (Map.Entry<Long, Long> payRollGroupSceneEntry : payRollGroupSceneEntrySet) {
				Long payRollGroupVID = payRollGroupSceneEntry.getKey();
				// Scans the loaded group versions for the task's version, then that version's
				// scene entries for the task's scene. The break stops at the first matching entry.
				for (DynamicObject calPayRollGroupVersion : calPayRollGroupVersions) {
					if (payRollGroupVID == calPayRollGroupVersion.getLong("id")) {
						DynamicObjectCollection payRollSceneEntry = calPayRollGroupVersion.getDynamicObjectCollection("payrollsceneentry");
						for (DynamicObject dynamicObject : payRollSceneEntry) {
							if (payRollGroupSceneEntry.getValue() == dynamicObject.getLong("payrollscene.id")) {
								String releaseSalarySlip = dynamicObject.getString("releasesalaryslip");
								String lssuePaySlip = dynamicObject.getString("lssuepayslip");
								//薪酬组中未设置时，取核算任务的发薪场景版本中的设置
								DynamicObject payRollSceneVersion = calPayRollTaskPayRollSceneVersion.get(calPayRollTaskId);
								// The group entry wins when lssuepayslip is "1" and a rule is set.
								// If the entry leaves the rule or the flag empty, the task's scene
								// version decides, but only when its lssuepayslip is true and its
								// rule is non-empty. Example: entry flag "1" with an empty rule,
								// and scene version flag true with rule R, gives R. Entry flag "0"
								// gives no entry.
								if ("1".equals(lssuePaySlip) && SWCStringUtils.isNotEmpty(releaseSalarySlip)){
									result.put(calPayRollTaskId,ReleaseSalarySlipEnum.getReleaseSalarySlipEnum(releaseSalarySlip));
								}else if (("1".equals(lssuePaySlip) && SWCStringUtils.isEmpty(releaseSalarySlip) || SWCStringUtils.isEmpty(lssuePaySlip)) && payRollSceneVersion != null) {
									releaseSalarySlip = payRollSceneVersion.getString("releasesalaryslip");
									boolean lssuePaySlipInSC = payRollSceneVersion.getBoolean("lssuepayslip");
									if (lssuePaySlipInSC && SWCStringUtils.isNotEmpty(releaseSalarySlip)) {
										result.put(calPayRollTaskId,ReleaseSalarySlipEnum.getReleaseSalarySlipEnum(releaseSalarySlip));
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static QFilter getCanReleaseSalaryCalPersonFilter(ReleaseSalarySlipEnum releaseSalarySlipEnum) {
		// With no rule, a constant comparison filter is returned. Callers can still combine it
		// with other filters without adding a status condition.
		if (releaseSalarySlipEnum == null) {
			return new QFilter("1","=",1);
		}

		QFilter qFilter;
		switch (releaseSalarySlipEnum) {
			case AUDIT:
				// AUDIT and APPROVE limit by calculation status to the states the enum lists. PAY
				// limits by payment status.
				qFilter = new QFilter("calstatus","in",ReleaseSalarySlipEnum.getAuditCalState());
				break;
			case APPROVE:
				qFilter = new QFilter("calstatus","in",ReleaseSalarySlipEnum.getApproveCalState());
				break;
			case PAY:
				qFilter = new QFilter("paystatus","=",ReleaseSalarySlipEnum.getPayState());
				break;
			// Any other enum constant is logged and handled like null.
			default:
				LOG.error("未知枚举值{}",releaseSalarySlipEnum);
				qFilter = new QFilter("1","=",1);
				break;
		}
		return qFilter;
	}

	public static QFilter getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter() {
		// Matches persons whose release failed or who are not yet released, joined with OR.
		QFilter salaryUnPayFilter = new QFilter("salarystatus","=",ReleaseStateEnum.RELEASEFAILED.getCode());
		salaryUnPayFilter.or(new QFilter("salarystatus","=",ReleaseStateEnum.UNRELEASE.getCode()));
		return salaryUnPayFilter;
	}

	public static QFilter getCanReleaseSalaryCalPersonSalaryStatusPayedFilter() {
		// Matches persons whose earlier slip was recovered or is invalid, joined with OR.
		QFilter salaryPayedFilter = new QFilter("salarystatus","=",ReleaseStateEnum.RECOVERED.getCode());
		salaryPayedFilter.or(new QFilter("salarystatus","=",ReleaseStateEnum.INVALID.getCode()));
		return salaryPayedFilter;
	}

	public static FormShowParameter getReleaseSalaryViewForm(int unPayCount, int payedCount) {
		String formId;
		// Chooses the dialog from the two counts. Paid count 0 gives hsas_paysalaryconfirm, also
		// when both counts are 0. Unpaid count 0 with some paid gives hsas_paysalarypromptbox.
		// Both non-zero, for example 4 and 2, gives hsas_manybothpayconfirm.
		if (payedCount == 0) {
			formId =  "hsas_paysalaryconfirm";
		}else if (unPayCount == 0) {
			formId = "hsas_paysalarypromptbox";
		}else {
			formId = "hsas_manybothpayconfirm";
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}

	public static Long getDefaultSalarySlipView(Long calTaskPayRollTaskId,List<Long> orgList) {
		SWCDataServiceHelper calPayRollTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject calPayRollTask = calPayRollTaskHelper.queryOne("tasktype,payrollscene,payrollgroupv,payrollscenev.salaryslipview", calTaskPayRollTaskId);
		// 0 is the result when no scheme is found, or when the scheme found is not visible for the
		// given orgs.
		Long salarySlipViewId = 0L;
		Long payRollGroupVid = calPayRollTask.getLong("payrollgroupv.id");
		Long payRollSceneId = calPayRollTask.getLong("payrollscene.id");
		SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
		DynamicObject payRollGroupVersion = payRollGroupHelper.queryOne("payrollsceneentry.payrollscene," +
				"payrollsceneentry.salaryslipview", payRollGroupVid);
		if (payRollGroupVersion != null) {
			DynamicObjectCollection payRollSceneEntries = payRollGroupVersion.getDynamicObjectCollection("payrollsceneentry");
			for (DynamicObject payRollSceneEntry : payRollSceneEntries) {
				// The first candidate is the scheme on the group version's entry for the task's
				// payroll scene.
				if (payRollSceneId == payRollSceneEntry.getLong("payrollscene.id")) {
					DynamicObject salarySlipView = payRollSceneEntry.getDynamicObject("salaryslipview");
					if (salarySlipView != null) {
						salarySlipViewId = salarySlipView.getLong("id");
					}
					break;
				}
			}
		}
		// Whenever the task's scene version record is found, its scheme id replaces the value
		// taken from the group.
		long payRollScenevId = calPayRollTask.getLong("payrollscenev.id");
		SWCDataServiceHelper payRollSceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
		DynamicObject payRollSceneVDynamicObject = payRollSceneHelper.queryOne("salaryslipview", payRollScenevId);
		if (payRollSceneVDynamicObject != null) {
			salarySlipViewId =  payRollSceneVDynamicObject.getLong("salaryslipview.id");
		}
		// The candidate is returned only if it exists and passes the org base-data filter for
		// hsbs_salaryslipview. A null filter adds no restriction.
		QFilter idFilter = new QFilter("id", "=",salarySlipViewId);
		QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryslipview",orgList, true);
		if (baseDataFilter != null) {
			idFilter.and(baseDataFilter);
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
		if (helper.isExists(new QFilter[]{idFilter})) {
			return salarySlipViewId;
		}
		return 0L;
	}

	public static FormShowParameter getPaySalConfirm(int unPayNum, int payedNum, int calPersonCount, String source, int calPayRollTaskCount) {
		// Opens hsas_paysalconfirm as a modal form and passes the counts and the source under the
		// public key constants, so the form can read them back.
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("hsas_paysalconfirm");
		parameters.setCustomParam(UN_PAY_COUNT, unPayNum);
		parameters.setCustomParam(PAYED_COUNT, payedNum);
		parameters.setCustomParam(CAL_PERSON_COUNT, calPersonCount);
		parameters.setCustomParam(SOURCE,source);
		parameters.setCustomParam(PAY_ROLL_TASK_COUNT,calPayRollTaskCount);
		return parameters;
	}
}
