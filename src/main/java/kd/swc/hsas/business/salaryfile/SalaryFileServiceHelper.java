/*
 * Provides static and instance helpers for salary files: recycling file numbers, sending
 * change-reason rows to PersonChangeService, syncing extension-field configuration, and matching
 * request params to salary files. The extension-field sync first updates hsas_salaryfileextfield
 * rows and then the preset hsbs_triggercolla entry list, collecting saved ids per entity into one
 * presetDataMap. The matching methods take a list of param maps, write their results back into
 * those same maps (queryRowCount, matchSalaryFileId, matchSalaryFileIds and others) and return the
 * same list. matchSalaryFile runs validation, drops failed params, batch-queries org-person
 * relations and salary files, matches each param, then calls an extension hook.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileMatchExtService;
import kd.swc.hsas.business.dataport.SalaryFileMatchExtService;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * <p>
 * description: 薪资档案信息服务类，提供薪资档案的通用业务方法。
 * </p>
 * <p>
 * e.g.
 * </p>
 * new SalaryFileServiceHelper().{method}
 *
 */
public class SalaryFileServiceHelper {

	/**
	 * 日志记录
	 */
	private static final Log LOG = LogFactory.getLog(SalaryFileServiceHelper.class);

	/**
	 * 返回数据map
	 */
	private static final String KEY_SUCCESS = "success";
	/**
	 * Key under which the exception message is placed when syncSalaryFileExtField fails, next to
	 * KEY_SUCCESS set to false.
	 */
	private static final String KEY_MSG = "message";
	
	/**
	 * Field keys seeded into the set of known keys in dealSalaryFileExtField. An incoming field
	 * with one of these numbers is never created as a new configuration row; it is only updated if
	 * a stored row with that key also exists.
	 */
	private static final String[] EXINCLUDE_FIELDS = {"person", "description", "name", "id", "empposinfo",
			"addtaxfilecheckbox", "managingscope", "isescrowstaff", "paystatus", "laborrelrecord"};
	
    /**
     * Loads the employee by id through hsas_employee and delegates to the DynamicObject overload,
     * passing on whatever queryOne returns unchanged.
     */
    public static void recycleSalaryFileNumber(String salaryFileNumber, Long employeeId) {
        SWCDataServiceHelper eserviceHelper = new SWCDataServiceHelper("hsas_employee");
        recycleSalaryFileNumber(salaryFileNumber,eserviceHelper.queryOne(employeeId));
    }

    /**
     * Returns a salary file number to the hsas_salaryfile coding rule so it can be handed out
     * again. recycleNumber takes an object of that entity, so a blank one is generated and given
     * only the employee and the number; it is passed in and never saved.
     */
    public static void recycleSalaryFileNumber(String salaryFileNumber, DynamicObject employeeDy) {
        SWCDataServiceHelper fserviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        //新增时编号规则断号处理
        DynamicObject tmpDy = fserviceHelper.generateEmptyDynamicObject();
        tmpDy.set("employee", employeeDy);
        tmpDy.set("number", salaryFileNumber);
        CodeRuleServiceHelper.recycleNumber("hsas_salaryfile", tmpDy, null, tmpDy.getString("number"));
    }

    /**
     * 调用组织人员生成任职记录接口
     * @param fileDys
     * @return
     */
    public static Map<String, Object> genPersonChangeForSalaryFile(List<DynamicObject> fileDys){
        // Each salary file with a change reason becomes one request map carrying its boid, the
        // reason id and its bsed as change date. Files whose changereason.id reads as 0 are left
        // out.
        List<Map<String, Object>> genPersonParams = new ArrayList<>(10);
        Map<String, Object> genPersonParam = null;
        Long changeReason = 0L;
        for (DynamicObject dataEntity : fileDys) {
            changeReason = dataEntity.getLong("changereason.id");
            // 有变动原因时生成组织人员任职记录
            if (changeReason != 0L) {
                genPersonParam = new HashMap<>(16);
                genPersonParam.put("salaryFileId", dataEntity.getLong("boid"));
                genPersonParam.put("changeReasonId", changeReason);
                genPersonParam.put("changeDate", dataEntity.getDate("bsed"));
                genPersonParams.add(genPersonParam);
            }
        }
        // Stays null when no file had a change reason, so callers get null rather than an empty
        // map and PersonChangeService is not called at all.
        Map<String, Object> result = null;
        if (!genPersonParams.isEmpty()) {
            PersonChangeService personChangeService = new PersonChangeService();
            result = personChangeService.genPersonChangeForSalaryFile(genPersonParams);
        }
        return result;
    }

	/**
	 * 更新薪资档案附加信息，同时返回本次修改的数据entity的id
	 * 1.删除的字段，如果是附件，引用类型的字段，忽略
	 * 2.如果是其余字段的话，修改
	 * @param param 参数
	 * @return Map
	 */
	public static Map<String, Object> syncSalaryFileExtField(Map<String, Object> param) {
		// Wraps syncSalaryFileExtFieldCore. On success the map holds success=true and, under data,
		// the map containing presetDataMap; any exception is logged and becomes success=false plus
		// its message instead of propagating.
		Map<String, Object> result = new HashMap<>();
		try {
			// 检查不通过，直接返回
			if (result.containsKey(KEY_SUCCESS)) {
				return result;
			}
			Map<String, Object> datas = syncSalaryFileExtFieldCore(param);
			result.put(KEY_SUCCESS, Boolean.TRUE);
			result.put("data", datas);
		} catch (Exception ex) {
			LOG.error("SalaryFileServiceHelper...syncSalaryFileExtField.error：", ex);
			result.put(KEY_SUCCESS, Boolean.FALSE);
			result.put(KEY_MSG, ex.getMessage());
		}
		return result;
	}

	/**
	 * 具体实现
	 *
	 * @param param 参数
	 * @return map
	 */
	private static Map<String, Object> syncSalaryFileExtFieldCore(Map<String, Object> param) {
		// Both steps write into the same presetDataMap, keyed by entity name, each value being the
		// list of ids saved for that entity; the extension-field table is handled before the
		// trigger configuration.
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> presetDataMap = new HashMap<>();
		// 先处理主表 hsas_salaryfileextfield
		dealSalaryFileExtField(param, presetDataMap);
		// 后处理界面设置 hsbs_triggercolla
		dealCollaExtField(param, presetDataMap);
		result.put("presetDataMap", presetDataMap);
		return result;
	}

	/**
	 * 根据参数，更新界面设置的字段分录信息
	 *
	 * @param param          参数
	 * @param presetDataMap  返回参数
	 */
	public static void dealCollaExtField(Map<String, Object> param, Map<String, Object> presetDataMap) {
		// Only the system-preset hsbs_triggercolla record whose entity object number equals
		// bizEntityNumber is changed; if none exists the method returns without touching
		// presetDataMap. A missing bizEntityNumber becomes the text "null" through String.valueOf.
		String bizEntityNumber = String.valueOf(param.get("bizEntityNumber"));
		List<Long> setIds = new ArrayList<>(10);
		SWCDataServiceHelper collaSerHelper = new SWCDataServiceHelper("hsbs_triggercolla");
		QFilter filter = new QFilter("entityobject.number", "=", bizEntityNumber);
		filter.and("issyspreset", "=", Boolean.TRUE);
		DynamicObject collaDy = collaSerHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties(collaSerHelper.getEntityName()), filter.toArray());
		if (collaDy == null) {
			return;
		}
		DynamicObjectCollection params = collaDy.getDynamicObjectCollection("paramentryentity");
		// Indexes the existing entries by fieldkey; when two entries share a key the first is
		// kept, and only that one can be removed below.
		Map<String, DynamicObject> paramMap = params.stream()
				.collect(Collectors.toMap(dy -> dy.getString("fieldkey"), dy -> dy, (v1, v2) -> v1));
		List<Map<String, Object>> fields = (List<Map<String, Object>>) param.get("data");
		for (Map<String, Object> field : fields) {
			String fieldkey = String.valueOf(field.get("number"));
			String type =  String.valueOf(field.get("type"));
			// The delete flag is unboxed in the conditions below, so each field map is expected to
			// carry a Boolean under "delete".
			Boolean isDelete = (Boolean) field.get("delete");
			if ("BasedataPropField".equals(type) || "MulBasedataField".equals(type)
					|| "AttachmentPanelAp".equals(type) || "DateTimeField".equals(type)) {
				// 附件、引用类型及日期字段，数据引入保存时忽略
				continue;
			}
			DynamicObject paramDB = paramMap.get(fieldkey);
			// A field is added only when absent and not flagged for delete. Its seq is the
			// collection size after addNew, so an entry added to a list of 5 gets seq 6.
			if (paramDB == null && !isDelete) {
				// 数据库中没有这个字段,新增
				DynamicObject newEntry = params.addNew();
				newEntry.set("fieldkey", fieldkey);
				newEntry.set("seq", params.size());
				newEntry.set("isentrysyspreset", "0");
			}
			// A present field flagged for delete is removed. A present field that is not flagged,
			// or an absent one that is flagged, leaves the entries as they are.
			if (paramDB != null && isDelete) {
				// 数据库中找到这个字段并删除
				params.remove(paramDB);
			}
		}
		// The whole record is saved even when no entry changed, and its id is reported under the
		// hsbs_triggercolla entity name.
		collaSerHelper.saveOne(collaDy);
		setIds.add(collaDy.getLong("id"));
		presetDataMap.put(collaSerHelper.getEntityName(), setIds);
	}
	

	/**
	 * 更新薪资档案扩展配置
	 *
     * @param param          更新参数
     * @param presetDataMap  返回数据
     */
	private static void dealSalaryFileExtField(Map<String, Object> param, Map<String, Object> presetDataMap) {
		// New rows are collected in waitSaveDys and changed existing rows in waitModifyDys, and
		// each group is saved once at the end.
		List<Long> setIds = new ArrayList<>(10);
		List<DynamicObject> waitSaveDys = new ArrayList<>(10);
		List<DynamicObject> waitModifyDys = new ArrayList<>(10);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfileextfield");
		// Reads the stored extension-field rows with a null filter. These rows drive both the
		// existence check and the cleanup of rows no longer sent.
		DynamicObject[] existsDyArr = serviceHelper.query(SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()), null);
		Set<String> existsField = new HashSet<>(16);
		Map<String, DynamicObject> existsFieldMap = new HashMap<>(16);
		existsField.addAll(Arrays.asList(EXINCLUDE_FIELDS));
		// 已经存在在数据库的，通过接口更新的基础信息权限字段，但本次接口不再提供的，将做删除处理
		Map<String, DynamicObject> waitDeleteDyMap = new HashMap<>(16);
		for (DynamicObject dy : existsDyArr) {
			// Stored keys are cut at the first dot, so a row saved as "org.number" is matched by
			// an incoming number "org". Rows with source "30", the value this method gives the
			// rows it creates, start as candidates for disabling.
			String fileKey = dy.getString("fieldkey").split("\\.")[0];
			existsField.add(fileKey);
			existsFieldMap.put(fileKey, dy);
			String source = dy.getString("source");
			if ("30".equals(source)) {
				waitDeleteDyMap.put(fileKey, dy);
			}
		}
		// 获取已经存在的序号
		DynamicObject setLastDy = serviceHelper.queryOne("index", null, "index desc");
		int maxIndex = 1000;
		if (setLastDy != null) {
			maxIndex = setLastDy.getInt("index");
		}
		List<Map<String, Object>> fields = (List<Map<String, Object>>) param.get("data");
		// This return comes after the queries but before any save, so an empty or missing data
		// list changes nothing and no source "30" row is disabled.
		if (fields == null || fields.size() == 0) {
			return;
		}
		for (Map<String, Object> field : fields) {
			String fieldkey = String.valueOf(field.get("number"));
			String type =  String.valueOf(field.get("type"));
			Boolean isDelete = (Boolean) field.get("delete");
			// Removal happens before the type check, so any field named in this call, even one of
			// the skipped types, keeps its stored row from being disabled below.
			waitDeleteDyMap.remove(fieldkey);
			if ("BasedataPropField".equals(type) || "MulBasedataField".equals(type)
					|| "AttachmentPanelAp".equals(type) || "DateTimeField".equals(type)) {
				// 附件、引用类型及日期字段，数据引入保存时忽略
				continue;
			}
			// Unknown keys become new rows that are enabled, importable and exportable, with
			// source "30", even when the field is flagged for delete.
			if (!existsField.contains(fieldkey)) {
				// 不存在的，不管是否删除都添加
				DynamicObject setDy = serviceHelper.generateEmptyDynamicObject();
				// A BasedataField is stored as its number path. For example, "dept" becomes
				// "dept.number", which the split above turns back into "dept" on the next run.
				if ("BasedataField".equals(type)) {
					// 基础资料只取number
					setDy.set("fieldkey", fieldkey + ".number");
				} else {
					setDy.set("fieldkey", fieldkey);
				}
				setDy.set("fieldname", field.get("name"));
				setDy.set("isimport", "1");
				setDy.set("isexport", "1");
				setDy.set("source", "30");
				setDy.set("enable", "1");
				maxIndex++;
				setDy.set("index", maxIndex);
				setDy.set("creator", RequestContext.get().getCurrUserId());
				waitSaveDys.add(setDy);
				continue;
			}
			// 存在两中情况，需要更新，包括删除和未删除两种
			DynamicObject fieldConfDy = existsFieldMap.get(fieldkey);
			if (fieldConfDy != null) {
				fieldConfDy.set("fieldname", field.get("name"));
				if (isDelete) {
					// 删除的字段标记为禁用
					fieldConfDy.set("enable", "0");
				}
				waitModifyDys.add(fieldConfDy);
			}
		}
		// Source "30" rows not named in this call are disabled; rows already disabled are skipped
		// so they are not saved again.
		for (DynamicObject dy : waitDeleteDyMap.values()) {
			if ("0".equals(dy.get("enable"))) {
				continue;
			}
			dy.set("enable", "0");
			waitModifyDys.add(dy);
		}
		// Ids are read only after both saves and are listed new rows first, under the
		// hsas_salaryfileextfield entity name.
		serviceHelper.save(waitSaveDys.toArray(new DynamicObject[0]));
		serviceHelper.save(waitModifyDys.toArray(new DynamicObject[0]));
		waitSaveDys.forEach(o -> setIds.add(o.getLong("id")));
		waitModifyDys.forEach(o -> setIds.add(o.getLong("id")));
		presetDataMap.put(serviceHelper.getEntityName(), setIds);
	}

    /**
     * Matches each param to salary files through the org-person relations (hsas_empposorgrel)
     * whose entry work role equals depEmpId. Params that fail validateParam keep success=false and
     * a message and are not matched, but stay in the returned list. When collectFileMap is given,
     * every salary file loaded for the batch is copied into it, not only the matched ones.
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params, Map<Long, DynamicObject> collectFileMap) {
        long currTime = System.currentTimeMillis();
        LOG.info("SalaryFileServiceHelper matchSalaryFile {} params is: {}", currTime, params);
        validateParam(params);
        List<Map<String, Object>> rightParams = filterRightParams(params);
        // The relations and their salary files are each loaded in one query for all valid params,
        // so the loop below makes no further database calls.
        DynamicObject[] fileEmps = queryfileEmps(rightParams);//查询所有人的 组织人员信息
        Map<Long, Long> entryFileRlsMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> empEntMap = getFileMap(fileEmps, entryFileRlsMap);//组织人员信息对应的任职经历  按照开始日期排序
        Map<Long, DynamicObject> fileMap = queryfileMap(entryFileRlsMap);
        List<DynamicObject> empEnts = null;
        LOG.info("SalaryFileServiceHelper matchSalaryFile start query!");
        for (Map<String, Object> param : rightParams) {
            // The lookup key is the text form of depEmpId, which must equal the text form of
            // workrole.id used as the key in getFileMap.
            String key = String.valueOf(param.get("depEmpId"));
            empEnts = empEntMap.get(key);
            // A param with no relation entry gets queryRowCount 0 and no match keys.
            if (empEnts == null) {
                LOG.info("SalaryFileServiceHelper matchSalaryFile empEnts is null");
                param.put("queryRowCount", 0);
                continue;
            }
            Long salaryFileId = (Long) param.get("salaryFileId");
            Long payrollGrpId = (Long) param.get("payrollGrpId");
            Date endDate = (Date) param.get("endDate");
            List<String> status = (List<String>) param.get("status");
            Long matchSalaryFileId = null;
            Set<Long> matchSalaryFileIds = new HashSet<>(10);
            Set<DynamicObject> matchSalaryFileVers = new HashSet<>(10);
            for (DynamicObject empEnt : empEnts) {
                // 组织人员任职信息中关联的薪资档案
                Long salaryFileIdDB = entryFileRlsMap.get(empEnt.getLong("id"));
                // 对应的薪资档案数据
                DynamicObject fileDy = fileMap.get(salaryFileIdDB);
                // A missing file means the salary file id of an entry was not returned by
                // queryfileMap; the entry is logged and skipped.
                if (fileDy == null) {
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.params..{}", JSON.toJSONString(params));
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.entryFileRlsMap..{}", JSON.toJSONString(entryFileRlsMap));
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.salaryFileIdDB..{}", salaryFileIdDB);
                    continue;
                }
                // 薪资核算组
                Long payrollGrpIdDB = fileDy.getLong("payrollgroup.id");
                // 组织人员任职结束时间
                Date payEndDateDB = empEnt.getDate("payenddate");
                // 获取档案状态、结束时间、薪资核算组、薪资档案id满足条件的薪资档案
                // 薪资档案状态不匹配
                if (status != null && !status.isEmpty() && !status.contains(fileDy.getString("status"))) {
                    LOG.info("SalaryFileServiceHelper matchSalaryFile status match fail");
                    LOG.info("SalaryFileServiceHelper matchSalaryFile status is: {}", status);
                    LOG.info("SalaryFileServiceHelper matchSalaryFile fileDy getStatus: {}", fileDy.getString("status"));
                    continue;
                }else {
                    // 薪资档案不匹配
                    if (null != salaryFileId && 0 != salaryFileId.longValue() && !salaryFileIdDB.equals(salaryFileId)) {
                        LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileId is match null");
                        LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileId value is: {}", salaryFileId);
                        LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileIdDB value is: {}", salaryFileIdDB);
                        continue;
                    }else {
                        // 薪资核算组不匹配
                        if (null != payrollGrpId && 0 != payrollGrpId.longValue() && !payrollGrpIdDB.equals(payrollGrpId)) {
                            LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpId not match success");
                            LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpId value is: {}", payrollGrpId);
                            LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpIdDB value is: {}", payrollGrpIdDB);
                            continue;
                        } else if (null != endDate && (null == payEndDateDB || endDate.after(payEndDateDB))) {
                            // 日期不在任职经历日期范围类
                            LOG.info("SalaryFileServiceHelper matchSalaryFile date match fail");
                            LOG.info("SalaryFileServiceHelper matchSalaryFile date endDate is: {}", endDate);
                            LOG.info("SalaryFileServiceHelper matchSalaryFile date payEndDateDB is: {}", payEndDateDB);
                            continue;
                        }
                    }
                }

                // 同时满足， 返回数据
                matchSalaryFileIds.add(salaryFileIdDB);
                matchSalaryFileVers.add(fileDy);
                // Entries are visited in paystartdate order, so matchSalaryFileId is the file of
                // the earliest passing entry. With an endDate the loop stops at the first match,
                // giving at most one id. Without one, every passing entry is collected and the
                // count of distinct file ids becomes queryRowCount.
                if (matchSalaryFileIds.size() == 1) {
                    matchSalaryFileId = salaryFileIdDB;
                }
                if (null != endDate) {
                    break;
                }
            }
            // Results are written into the param map itself: the count, the first matched id (null
            // when nothing matched), the distinct ids and the matched file objects.
            param.put("queryRowCount", matchSalaryFileIds.size());
            param.put("matchSalaryFileId", matchSalaryFileId);
            param.put("matchSalaryFileIds", new ArrayList<>(matchSalaryFileIds));
            param.put("matchSalaryFileVers", new ArrayList<>(matchSalaryFileVers));
            if (collectFileMap != null) {
                collectFileMap.putAll(fileMap);
            }
        }
        // The hook receives the full input list, including params that failed validation.
        afterMatchSalaryFile(params);
        LOG.info("SalaryFileServiceHelper matchSalaryFile {} is end", currTime);
        return params;
    }
    /**
     * 
     * 扩展：增加匹配薪资档案，错误信息、完成的之后，的扩展点
     * @param params
     */
    private void afterMatchSalaryFile(List<Map<String, Object>> params) {
        // Wraps the default SalaryFileMatchExtService in an HRPluginProxy for the
        // afterMatchSalaryFile extension point and makes the call through callReplaceIfPresent;
        // the lambda returns null because no result is passed back.
        ISalaryFileMatchExtService iSalaryFileMatchExtService = new SalaryFileMatchExtService();
        HRPluginProxy<ISalaryFileMatchExtService> hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileMatchExtService,
                ISalaryFileMatchExtService.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileMatchExtService#afterMatchSalaryFile", null);
        hrPluginProxy.callReplaceIfPresent(extService -> {
            extService.afterMatchSalaryFile(params);
            return null;
        });
    }

    private void validateParam(List<Map<String, Object>> params) {
        // Messages are loaded once per call. For each param the checks stop at the first failure,
        // which sets success=false and a message. A param that passes gets no success key at all,
        // which filterRightParams treats as valid.
        String depEmpIdMsg = ResManager.loadKDString("组织人ID“depEmpId”为必填项。", "SalaryFileServiceHelper_0", "swc-hsas-business");
        String salaryFileIdMsg = ResManager.loadKDString("薪资档案ID（salaryFileId）类型应为Long。", "SalaryFileServiceHelper_1", "swc-hsas-business");
        String payrollGrpIdMsg = ResManager.loadKDString("薪资核算组ID（payrollGrpId）类型应为Long。", "SalaryFileServiceHelper_2", "swc-hsas-business");
        String endDateMsg = ResManager.loadKDString("结束日期需为日期类型。", "SalaryFileServiceHelper_3", "swc-hsas-business");
        String statusMsg = ResManager.loadKDString("状态“status”类型应为“List”。", "SalaryFileServiceHelper_4", "swc-hsas-business");
        for (Map<String, Object> param : params) {
            Object depEmpId = param.get("depEmpId");
            if (null == depEmpId) {
                param.put("success", false);
                param.put("message", depEmpIdMsg);
                continue;
            }
            Object salaryFileId = param.get("salaryFileId");
            if (null != salaryFileId && !(salaryFileId instanceof Long)) {
                param.put("success", false);
                param.put("message", salaryFileIdMsg);
                continue;
            }
            Object payrollGrpId = param.get("payrollGrpId");
            if (null != payrollGrpId && !(payrollGrpId instanceof Long)) {
                param.put("success", false);
                param.put("message", payrollGrpIdMsg);
                continue;
            }
            // 结束时间非日期类型时，尝试按字符串解析
            Object endDate = param.get("endDate");
            // A non-Date endDate is parsed from its text form and written back as a Date, so
            // matchSalaryFile can cast it. A parseable string is replaced in the map by the parsed
            // Date, and an unparseable one fails the param.
            if (null != endDate && !(endDate instanceof Date)) {
                try {
                    endDate = SWCDateTimeUtils.parseDate(String.valueOf(endDate));
                    param.put("endDate", endDate);
                } catch (ParseException ex) {
                    LOG.error(ex);
                    param.put("success", false);
                    param.put("message", endDateMsg);
                    continue;
                }
            }
            Object status = param.get("status");
            // status only has to be some List here; its elements are cast to String later when
            // they are compared.
            if (null != status && !(status instanceof List)) {
                param.put("success", false);
                param.put("message", statusMsg);
            }
        }
    }

    /**
     * Keeps params with no success key or with success true. The returned list holds the same map
     * objects, so results written through it show in the caller's list.
     */
    private List<Map<String, Object>> filterRightParams(List<Map<String, Object>> params) {
        return params.stream().filter(param -> {
            Object success = param.get("success");
            return success == null || (Boolean) success;
        }).collect(Collectors.toList());
    }

    /**
     * Overload with no collector map for the loaded salary files.
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        return matchSalaryFile(params, null);
    }

    /**
     * Loads the salary files for every id referenced by relation entries in one IN query and keys
     * them by id, keeping the first object when an id repeats.
     */
    private Map<Long, DynamicObject> queryfileMap(Map<Long, Long> entryFileRlsMap) {
        QFilter fileIdFilter = new QFilter("id", "in", entryFileRlsMap.values());
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] fileDys = fileHelper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"), new QFilter[]{fileIdFilter});
        return Arrays.stream(fileDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
    }

    /**
     * depEmpId is read through its text form, so a Long or a numeric string works, but a
     * non-numeric value makes Long.parseLong throw. Status values from all params are pooled, and
     * a param without status adds "C". The query can therefore return relations in statuses that
     * another param did not ask for, so matchSalaryFile checks status again for each param.
     */
    private DynamicObject[] queryfileEmps(List<Map<String, Object>> params) {
        Set<String> status = new HashSet<>(16);
        List<Long> depempList = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            depempList.add(Long.parseLong(String.valueOf(param.get("depEmpId"))));
            List<String> statusTmp = (List<String>) param.get("status");
            if (statusTmp != null) {
                status.addAll(statusTmp);
            } else {
                status.add("C");
            }
        }
        QFilter filterStatus = new QFilter("salaryfile.status", "in", status);
        QFilter filterDepemp = new QFilter("entryentity.workrole", "in", depempList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrel");
        return helper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_empposorgrel"), new QFilter[]{filterStatus, filterDepemp});
    }

    /**
     * Groups the relation entries by the text of their work role id and records, for each entry
     * id, the salary file id of its parent relation; matchSalaryFile uses both maps.
     */
    private Map<String, List<DynamicObject>> getFileMap(DynamicObject[] files, Map<Long, Long> entryFileRlsMap) {
        Map<String, List<DynamicObject>> fileMap = new HashMap<>(10);
        List<DynamicObject> filesTemp = null;
        for (DynamicObject file : files) {
            DynamicObjectCollection entryentity = file.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // 取任任职经历中工作角色作为key
                String key = entry.getString("workrole.id");
                filesTemp = fileMap.get(key);
                if (filesTemp == null) {
                    filesTemp = new ArrayList<>(10);
                    fileMap.put(key, filesTemp);
                }
                filesTemp.add(entry);
                entryFileRlsMap.put(entry.getLong("id"), file.getLong("salaryfile.id"));
            }
        }
        for (List<DynamicObject> vals : fileMap.values()) {
            // 按开始时间排序
            vals.sort((o1, o2) -> {
                        if (o1 == null || o2 == null || o1.getDate("paystartdate") == null || o2.getDate("paystartdate") == null) {
                            return 1;
                        }
                        return o1.getDate("paystartdate").compareTo(o2.getDate("paystartdate"));
                    }
            );
        }
        return fileMap;
    }

    /**
     * Returns the result of matchSalaryFile(params) unchanged, with no further checks.
     */
    public List<Map<String, Object>> matchSalaryFileAndValidate(List<Map<String, Object>> params) {
        List<Map<String, Object>> matchSalaryFile = matchSalaryFile(params);
        return matchSalaryFile;
    }

	/**
	 * 筛选符合的薪资档案，主要是状态符合，数据有效
	 * @param idSet  薪资档案id列表
	 * @return 符合全部条件的薪资档案id
	 */
	public Set<Long> filterSalaryFileById(Set<Long> idSet) {
		// Keeps only ids whose salary file is enabled ("1") and in status "C", and returns an
		// empty set when nothing is found. For example, ids {1,2,3}, where only 2 is enabled and
		// in status C, give {2}.
		Set<Long> salaryFileIdSet = new HashSet<>(idSet.size());
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and("status", "=", "C");
		filter.and("id", "in", idSet);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObjectCollection coll = helper.queryOriginalCollection("id", new QFilter[] {filter});
		if (coll == null || coll.size() == 0) {
			return salaryFileIdSet;
		}
		salaryFileIdSet = coll.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
		return salaryFileIdSet;
	}

	/**
	 * 查询薪资档案对应的薪酬组织ID
	 *
	 * @param idSet  薪资档案id列表
	 * @return 返回薪资档案ID与薪酬组织ID的关系 map 集合
	 */
	public Map<Long, Long> getSalaryFileIdAndOrgIdRelation(Set<Long> idSet) {
		// Reads org through queryOriginalCollection so that getLong("org") yields its id; ids that
		// are not found are absent from the map.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter filter = new QFilter("id", "in", idSet);
		DynamicObjectCollection coll = helper.queryOriginalCollection("id,org", new QFilter[] {filter});
		Map<Long, Long> retMap = new HashMap<>(idSet.size());
		if (coll == null || coll.size() == 0) {
			return retMap;
		}
		for (DynamicObject dataObj : coll) {
			retMap.put(dataObj.getLong("id"), dataObj.getLong("org"));
		}
		return retMap;
	}

    /**
     * 根据人员 id获取薪资档案列表。
     * 参数person与薪资档案的employee.person.id匹配
     * @param params 查询薪资档案参数列表
     * @return 查询薪资档案参数及查询结果列表
     */
    public List<Map<String, Object>> matchSalaryFileByPerson(List<Map<String, Object>> params) {
        long startTime = System.currentTimeMillis();
        LOG.info("SalaryFileServiceHelper matchSalaryFileByPerson startTime is: {}, params is: {}", startTime, params);
        // Null or empty input is returned as it is.
        if (CollectionUtils.isEmpty(params)) {
            return params;
        }
        DynamicObject[] salaryFileArr = this.querySalaryFiles(params);
        // All params share one query. Files are grouped by person id, so the person value in each
        // param must be a Long for getOrDefault to find a group.
        Map<Long, List<DynamicObject>> sfMap = Arrays.stream(salaryFileArr).collect(Collectors.groupingBy(dy -> dy.getLong("employee.person.id")));
        for (Map<String, Object> param : params) {
            // The group list is cloned before filtering, because filterSalaryFiles removes
            // elements and two params for the same person would otherwise share and shrink one
            // list.
            List<DynamicObject> matchSalaryFiles = (List<DynamicObject>) ((ArrayList<DynamicObject>) sfMap.getOrDefault(param.get("person"), new ArrayList<>(1))).clone();
            if (CollectionUtils.isEmpty(matchSalaryFiles)) {
                param.put("queryRowCount", 0);
                continue;
            }
            this.filterSalaryFiles(param, matchSalaryFiles, null);
            List<Long> matchSalaryFileIds = matchSalaryFiles.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            Long matchSalaryFileId = null;
            // A single id is set only when exactly one file remains after filtering. With two or
            // more it stays null, and if filtering emptied the list, queryRowCount is 0.
            if (matchSalaryFileIds.size() == 1) {
                matchSalaryFileId = matchSalaryFileIds.get(0);
            }
            param.put("queryRowCount", matchSalaryFiles.size());
            param.put("matchSalaryFileId", matchSalaryFileId);
            param.put("matchSalaryFileIds", matchSalaryFileIds);
            param.put("matchSalaryFiles", matchSalaryFiles);
        }
        long endTime = System.currentTimeMillis();
        LOG.info("SalaryFileServiceHelper matchSalaryFileByPerson endTime is: {}, total cost time: {}", endTime, endTime - startTime);
        return params;
    }

    /**
     * 根据查询参数列表,查询满足条件的薪资档案
     * @param params
     * @return
     */
    private DynamicObject[] querySalaryFiles(List<Map<String, Object>> params) {
        // Builds one query for all params: current versions only, with statuses pooled across
        // params ("C" for a param that gives none) and payroll groups and persons pooled the same
        // way. Pooling can return files in another param's group or status, and filterSalaryFiles
        // removes these per param.
        Set<Long> personIds = new HashSet<>(params.size());
        Set<Long> payrollGrpIds = new HashSet<>(params.size());
        Set<String> status = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            personIds.add((Long) param.get("person"));
            payrollGrpIds.add((Long) param.get("payrollgrp"));
            List<String> subStatus = (List<String>) param.get("status");
            if (CollectionUtils.isNotEmpty(subStatus)) {
                status.addAll(subStatus);
            } else {
                status.add("C");
            }
        }
        QFilter statusFilter = new QFilter("status", "in", status);
        QFilter currentVerFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter payrollGrpFilter = new QFilter("payrollgroup", "in", payrollGrpIds);
        QFilter personFilter = new QFilter("employee.person.id", "in", personIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = helper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile") + "employee.person.id",
                new QFilter[]{currentVerFilter, statusFilter, payrollGrpFilter, personFilter});
        return salaryFiles;
    }

    /**
     * 根据薪资档案查询的筛选条件参数过滤满足条件的薪资档案。
     * 过滤薪资核算组、薪资档案状态不同于查询参数的的薪资档案记录
     *
     * @param param 薪资档案查询的筛选条件参数
     * @param salaryFiles 待过滤薪资档案记录列表
     * @param fileEmpMap 薪资档案组织人员任职记录, 此处为空
     */
    private void filterSalaryFiles(Map<String, Object> param, List<DynamicObject> salaryFiles, Map<Long, List<DynamicObject>> fileEmpMap) {
        // A null payrollgrp empties the list, so such a param always ends with queryRowCount 0.
        Long payrollGrpId = (Long) param.get("payrollgrp");
        if (null == payrollGrpId) {
        	// 如果传入的核算组为空，则清空查询出来的薪资档案记录
            salaryFiles.clear();
            return;
        }
        List<String> status = (List<String>) param.get("status");
        // Removal goes through the iterator so the list can shrink while being walked. A file
        // stays only if its payroll group equals payrollgrp and, when a status list is given, its
        // status is in that list.
        Iterator<DynamicObject> iterator = salaryFiles.iterator();
        while (iterator.hasNext()) {
            DynamicObject salaryFile = iterator.next();
            // 过滤薪资核算组
            if (!payrollGrpId.equals(salaryFile.getLong("payrollgroup.id"))) {
                iterator.remove();
                continue;
            }
            // 过滤传入的薪资档案状态
            if (CollectionUtils.isNotEmpty(status) && !status.contains(salaryFile.getString("status"))) {
                iterator.remove();
            }
        }
    }
}
