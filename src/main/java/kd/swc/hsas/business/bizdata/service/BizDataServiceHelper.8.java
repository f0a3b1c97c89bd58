package kd.swc.hsas.business.bizdata.service;

import com.google.common.collect.Table;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Builds and saves recurring or non-recurring business data from third-party request maps,
 * reporting a per-code result into the caller's list.
 */
public class BizDataServiceHelper {

	/** 提供用于输出调试或错误信息的log对象
	 */
	public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

	/**
	 * Page count for the asynchronous person-change dispatch; it is set just before the task is
	 * submitted and read inside it.
	 */
	private int pageNum;
	
	/**
	 * Number of person-change entries captured for the asynchronous dispatch; it bounds the last
	 * page's sub-list.
	 */
	private int totalSize;

	/**
	 * 组装业务数据，保存对象
	 * 
	 * @param helper           SWCDataServiceHelper辅助DynamicObject操作类
	 * @param bizDataMapList   第三方系统业务数据修改请求map集合
	 * @param dataRsList       返回结果内容
	 * @param operate          操作类型：新增或更新
	 * @param opsystem         操作数据来源系统
	 * @param isRecur          是否为固定数据（true:固定数据，false:不固定数据）
	 */
	private void getBizDataList(SWCDataServiceHelper helper, List<Map<String, Object>> bizDataMapList,
			List<Map<String, Object>> dataRsList, String operate, String opsystem, Boolean isRecur,
			Set<String> errorIdentifyNums, Map<Long, DynamicObject> bizItemPropMap, Map<Long, Set<Long>> cacheDepempAndSalaryFileRelMap) {

		List<DynamicObject> bizDataList = new ArrayList<>(bizDataMapList.size());

		// One id is reserved per request map, but ids are taken in order only by maps that reach
		// the build step. Skipped maps leave unused ids at the tail, so the array never runs
		// short.
		long[] bizDataIds = null;
		if (isRecur) {
			bizDataIds = DB.genLongIds("hsas_recurbizdata", bizDataMapList.size());
		} else {
			bizDataIds = DB.genLongIds("hsas_nonrecurbizdata", bizDataMapList.size());
		}

		List<String> bizDataCodes = new ArrayList<>(10);
		Set<Long> salaryFileIds = new HashSet<>(bizDataMapList.size());
		Set<Long> bizItemIds = new HashSet<>(bizDataMapList.size());
		Set<Long> needDepempUpdateSalaryFileSet = new HashSet<>(bizDataMapList.size());

		BizDataHelper bizDataHelper = new BizDataHelper();

		// The first pass only gathers keys, so existing records, salary files and recurring data
		// can each be loaded in one batch query.
		for (Map<String, Object> bizDataMap : bizDataMapList) {
			String identifynumber = MapUtils.getString(bizDataMap, "bizdatacode");
			bizDataCodes.add(identifynumber);
			Long salaryFileId = MapUtils.getLong(bizDataMap, "salaryfileid");
			salaryFileIds.add(salaryFileId);
			Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");
			bizItemIds.add(bizItemId);
			
			// For recurring data, salary files sharing the same depempid are also loaded, so their
			// open-ended records can be closed when the new record starts.
			if (isRecur && (null != cacheDepempAndSalaryFileRelMap) && (cacheDepempAndSalaryFileRelMap.size() != 0)) {
				Long depempid = MapUtils.getLong(bizDataMap, "depempid");
				if (depempid == null) {
					continue;
				}
				Set<Long> allSalaryFileIdSet = cacheDepempAndSalaryFileRelMap.get(depempid);
				if (allSalaryFileIdSet == null || allSalaryFileIdSet.size() == 0) {
					continue;
				}
				salaryFileIds.addAll(allSalaryFileIdSet);
				String datasources = MapUtils.getString(bizDataMap, "datasources");
				// Only data coming from hpdi with datasources "3" marks these sibling files. Their
				// end-date changes are logged as OPERATE_ADD instead of OPERATE_ITF_ADD.
				if (SWCStringUtils.equals(opsystem, "hpdi") && SWCStringUtils.equals(datasources, "3")) {
					needDepempUpdateSalaryFileSet.addAll(allSalaryFileIdSet);
				}
			}
		}

		Table<Long, Long, List<DynamicObject>> recurBizData = null;
		if (isRecur) {
			recurBizData = bizDataHelper.getRecurBizData(salaryFileIds, bizItemIds);
		}

		Map<Long, DynamicObject> salaryFileDataMap = this.getSalaryFileData(salaryFileIds);
		// Existing records are looked up by the incoming codes. For an update they must exist; for
		// an add they must not.
		DynamicObject[] bizDataColl = this.getBizDataColl(helper, bizDataCodes, opsystem, false);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			identifynumBizdataMap.put(identifynum, bizData);
		}
		
		List<DynamicObject> allUpdateBsledList = new ArrayList<>(10);
		
		List<DynamicObject> bizDataBsledRecordList = new ArrayList<>(10);
		
		// 需推送至hpdi的数据
		List<Map<String, Object>> needPushHpdiDataList = new ArrayList<>(10);
		
		// 保存日志数据
		List<BizDataModifyRecEntity> needSaveLogDataList = new ArrayList<>(10);
		
		// Keyed by identifynumber#bizitemid. It keeps each overlapping record's end date from
		// before the change, so the record and the log can show before and after values.
		Map<String, Date> bizDataBsledDateMap = new HashMap<>(16);

		SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");

		log.info("bizDataMapList size is:{}", bizDataMapList.size());
		
		List<Map<String, Object>> personChangeInfoList = new ArrayList<>(10);
		
		int bizDataIdIndex = 0;

		for (Map<String, Object> bizDataMap : bizDataMapList) {

			String identifyNum = MapUtils.getString(bizDataMap, "bizdatacode");
			// 如果该identifyNum非法，则不需要生成bizDataObj对象
			if (errorIdentifyNums.contains(identifyNum)) {
				continue;
			}

			// Both dates are cut to day precision, so the start/end comparison and overlap checks
			// ignore time of day. If formatting fails, the original value is kept.
			Date bsed = (Date) bizDataMap.get("bsed");
			if (bsed != null) {
				try {
					bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
					bizDataMap.put("bsed", bsed);
				} catch (ParseException e) {
					log.info("getBizDataList bsed formatDateToDate error!");
				}
			}

			Date bsled = (Date) bizDataMap.get("bsled");

			if (bsled != null) {
				try {
					bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
					bizDataMap.put("bsled", bsled);
				} catch (ParseException e) {
					log.info("getBizDataList bsled formatDateToDate error!");
				}
			}

			Long salaryFileId = MapUtils.getLong(bizDataMap, "salaryfileid");

			Long bizItemGroupId = MapUtils.getLong(bizDataMap, "bizdataaccesstplid");

			String batchcode = MapUtils.getString(bizDataMap, "batchcode");

			Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");

			Long bizDataRecordId = MapUtils.getLong(bizDataMap, "bizdatarecord");

			List<Map<String, Object>> propdatalist = (List<Map<String, Object>>) bizDataMap.get("propdatalist");

			Map<String, Object> rsMap = new HashMap<>(16);
			rsMap.put("bizdatacode", identifyNum);
			rsMap.put("salaryfileid", salaryFileId);

			// A start later than the end is rejected. When either date is null, this check is
			// skipped.
			if (bsed != null && bsled != null && bsed.getTime() > bsled.getTime()) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
				rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1060.getDesc());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);
				continue;
			}

			// Operate "2" updates an existing record. Any other value is treated as an add.
			if (SWCStringUtils.equals(operate, "2")) {
				if (!identifynumBizdataMap.containsKey(identifyNum)) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
					rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					log.info("correct bizdata ,bizdatacode not find!");
					continue;
				} else {
					// 当更新业务数据时,需要判断要被更新的业务数据的使用次数，若为0，则该业务数据可以更新，反之则不能
					DynamicObject dyObj = identifynumBizdataMap.get(identifyNum);
					int usageCount = dyObj.getInt("usagecount");
					// A record that has already been used cannot be replaced.
					if (usageCount > 0) {
						rsMap.put("status", "0");
						rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
						rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
						dataRsList.add(rsMap);
						errorIdentifyNums.add(identifyNum);
						continue;
					}
				}
			} else {
				if (identifynumBizdataMap.containsKey(identifyNum)) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
					rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1010.getDesc());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					log.info("add new bizdata ,bizdatacode already exists!");
					continue;
				}
			}

			DynamicObject salaryFileObj = salaryFileDataMap.get(salaryFileId);

			// Each failure writes a result entry and adds the code to errorIdentifyNums. The final
			// filter then drops any object already built for that code.
			if (SWCObjectUtils.isEmpty(salaryFileObj)) {

				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
				rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);

				continue;
			}

			Long calpayrollid = salaryFileObj.getLong("payrollgroup.id");
			rsMap.put("calpayrollid", calpayrollid);
			log.info("calpayrollid is ：{}", calpayrollid);

			// 薪资档案没有首次生效日期时不保存该业务数据
			Date firstBsed = salaryFileObj.getDate("firstbsed");
			log.info("get firstBsed value is:{}", firstBsed);
			// Salary files without a first effective date do not receive business data.
			if (firstBsed == null) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1031.getCode());
				rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1031.getDesc());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);

				continue;
			}

			if (isRecur && recurBizData != null) {
				log.info("start to recurBizData!");
				List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
				if (dynamicObjects != null && dynamicObjects.size() > 0) {

					log.info("recurBizData start get errorIdentifyNumList!");
					// Any conflict reported against existing recurring data for the same file and
					// item rejects the whole request entry.
					List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled, dynamicObjects,
							identifyNum);
					log.info("recurBizData get errorIdentifyNumList size:{}", errorIdentifyNumList.size());
					if (errorIdentifyNumList.size() > 0) {

						log.info("start get errorIdentifyNumList size!");
						rsMap.put("status", "0");
						rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1035.getCode());
						rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1035.getDesc());
						dataRsList.add(rsMap);
						errorIdentifyNums.add(identifyNum);

						continue;
					}
					
					// Old end dates are captured before dealNeedUpdateBsledData changes them. Only
					// non-null end dates are kept, so a missing entry later means "no previous end
					// date".
					for(DynamicObject dataObj: dynamicObjects) {
						String oldBizDataCode = dataObj.getString("identifynumber");
						Long oldBizItemId = dataObj.getLong("bizitem.id");
						Date oldBsled = dataObj.getDate("bsled");
						if (oldBsled != null) {
							bizDataBsledDateMap.put(oldBizDataCode+'#'+oldBizItemId, oldBsled);
						}
					}

				}

				List<DynamicObject> currentNeedUpdateBsledList = new ArrayList<>(10);
				log.info("recurBizData start get needUpdateBsledList!");
				List<DynamicObject> needUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData,
						salaryFileId, bizItemId, bsed, bsled);

				log.info("need needUpdateBsledList value is:{}", needUpdateBsledList);
				if (needUpdateBsledList != null && needUpdateBsledList.size() > 0) {
					allUpdateBsledList.addAll(needUpdateBsledList);
					currentNeedUpdateBsledList.addAll(needUpdateBsledList);
				}

				log.info("recurBizData salaryFileIds is:{}", salaryFileIds);
				Long depempId = MapUtils.getLong(bizDataMap, "depempid");
				if(depempId != null) {
					// A conflict on a sibling salary file does not reject the request. That file
					// is skipped, and its data keeps its end date.
					Set<Long> cacheSalaryFileIdSet = cacheDepempAndSalaryFileRelMap.get(depempId);
					if(cacheSalaryFileIdSet != null) {
						for(Long depempSalaryFileId: cacheSalaryFileIdSet) {
							// The request's own salary file was already handled above.
							if(depempSalaryFileId.longValue() == salaryFileId.longValue()) {
								continue;
							}
							log.info("start to depempt recurBizData!");
							List<DynamicObject> depempDynamicObjects = recurBizData.get(depempSalaryFileId, bizItemId);
							if(depempDynamicObjects != null && depempDynamicObjects.size() > 0) {
								log.info("recurBizData depempt start get errorIdentifyNumList!");
								List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled,
										depempDynamicObjects, identifyNum);
								log.info("recurBizData depempt get errorIdentifyNumList size:{}", errorIdentifyNumList.size());
								if (errorIdentifyNumList.size() > 0) {
									log.info("start get depempt errorIdentifyNumList is:{}", errorIdentifyNumList);
									continue;
								}
							}
							log.info("recurBizData depempt start get needUpdateBsledList!");
							List<DynamicObject> depempNeedUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData,
									depempSalaryFileId, bizItemId, bsed, bsled);
							
							log.info("need depempt needUpdateBsledList value is:{}", depempNeedUpdateBsledList);
							if (depempNeedUpdateBsledList != null && depempNeedUpdateBsledList.size() > 0) {
								allUpdateBsledList.addAll(depempNeedUpdateBsledList);
								currentNeedUpdateBsledList.addAll(depempNeedUpdateBsledList);
							}
						}
					}
				}
				// Each changed record produces an end-date record row, a modify-log entity and an
				// hpdi push entry. All three share the same optype or operate code.
				if (currentNeedUpdateBsledList != null && currentNeedUpdateBsledList.size() > 0) {
					String opBizDataCode = MapUtils.getString(bizDataMap, "bizdatacode");
					for(DynamicObject updateObj: currentNeedUpdateBsledList) {
						DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
						Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
						bsledRecordObj.set("salaryfile", updateSalaryFileId);
						Long oldBizItemId = updateObj.getLong("bizitem.id");
						bsledRecordObj.set("bizitem", oldBizItemId);
						String bizDataCode = updateObj.getString("identifynumber");
						bsledRecordObj.set("bizdatacode", bizDataCode);
						bsledRecordObj.set("opbizdatacode", opBizDataCode);
						Date beforeBsled = bizDataBsledDateMap.get(bizDataCode+'#'+oldBizItemId);
						if (beforeBsled != null) {
							bsledRecordObj.set("beforebsled", beforeBsled);
						}
						bsledRecordObj.set("afterbsled", updateObj.getDate("bsled"));
						if(needDepempUpdateSalaryFileSet.contains(updateSalaryFileId)) {
							bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_ADD.getCode());
						} else {
							bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
						}
						bsledRecordObj.set("modifier", RequestContext.get().getCurrUserId());
						bsledRecordObj.set("modifytime", new Date());
						bizDataBsledRecordList.add(bsledRecordObj);
						// 保存业务数据日志实体对象
						BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
						dataModifyRec.setSalaryFileId(updateSalaryFileId);
						dataModifyRec.setBizDataNum(bizDataCode);
						dataModifyRec.setOpBizDataNum(opBizDataCode);
						dataModifyRec.setBizItemId(oldBizItemId);
						dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
						if (beforeBsled != null) {
							String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
							dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
						}
						if(updateObj.getDate("bsled") != null) {
							String afterUpdateBsed = SWCDateTimeUtils
									.format(updateObj.getDate("bsled"), "yyyy-MM-dd");
							dataModifyRec.setAfterUpdate(afterUpdateBsed);
						}
						dataModifyRec.setDataSources(updateObj.getString("datasources"));
						if(needDepempUpdateSalaryFileSet.contains(updateSalaryFileId)) {
							dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ADD.getCode());
						}  else {
							dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
						}
						dataModifyRec.setDataId(updateObj.getLong("id"));
						dataModifyRec.setModelType("1");
						needSaveLogDataList.add(dataModifyRec);
					}
					
					for(DynamicObject updateObj: currentNeedUpdateBsledList) {
						Map<String, Object> needPushHpdiDataMap = new HashMap<>(16);
						String bizDataCode = updateObj.getString("identifynumber");
						needPushHpdiDataMap.put("bizdatacode", bizDataCode);
						needPushHpdiDataMap.put("operatebizdatacode", opBizDataCode);
						Long oldBizItemId = updateObj.getLong("bizitem.id");
						needPushHpdiDataMap.put("bizitem", oldBizItemId);
						Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
						needPushHpdiDataMap.put("salaryfile", updateSalaryFileId);
						needPushHpdiDataMap.put("modeltype", "1");
						if(needDepempUpdateSalaryFileSet.contains(updateSalaryFileId)) {
							needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_ADD.getCode());
						} else {
							needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
						}
						needPushHpdiDataMap.put("bsled", updateObj.getDate("bsled"));
						needPushHpdiDataMap.put("modifier", RequestContext.get().getCurrUserId());
						needPushHpdiDataList.add(needPushHpdiDataMap);
					}
				}
			}

			DynamicObject bizDataObj = helper.generateEmptyDynamicObject();

			String dataValue = null;

			// 判断第三方传数值是否加密
			if (null != bizDataMap.get("isencrypted")
					&& MapUtils.getBoolean(bizDataMap, "isencrypted")) {
				log.info("get start Encrypters decode value");
				dataValue = Encrypters.decode(MapUtils.getString(bizDataMap, "value"));
				log.info("get Encrypters decode value end");
			} else {
				log.info("get start MapUtils value");
				dataValue = MapUtils.getString(bizDataMap, "value");
				log.info("get MapUtils value is:{}", dataValue);
			}
			
			// 业务数据IDs
			Long bizDataId = bizDataIds[bizDataIdIndex];
			bizDataObj.set("id", bizDataId);
			bizDataObj.set("identifynumber", identifyNum);
			bizDataObj.set("opsystem", opsystem);
			bizDataObj.set("batchnumber", batchcode);
			bizDataObj.set("bizdataaccesstpl", bizItemGroupId);
			bizDataObj.set("salaryfile", salaryFileId);
			bizDataObj.set("bizitem", bizItemId);
			bizDataObj.set("currency", MapUtils.getLong(bizDataMap, "currencyid"));
			bizDataObj.set("bsed", bizDataMap.get("bsed"));
			
			bizDataObj.set("bsled", bizDataMap.get("bsled"));
			bizDataObj.set("description", MapUtils.getString(bizDataMap, "description"));
			bizDataObj.set("datavalue", dataValue);
			bizDataObj.set("datasources", MapUtils.getString(bizDataMap, "datasources"));
			bizDataObj.set("srcsystem", MapUtils.getString(bizDataMap, "srcsystem"));
			bizDataObj.set("auditstatus", "C");
			
			bizDataObj.set("employee", MapUtils.getLong(bizDataMap, "employeeid"));
			bizDataObj.set("depemp", MapUtils.getLong(bizDataMap, "depempid"));
			bizDataObj.set("frequency",  MapUtils.getLong(bizDataMap, "calfrequencyid"));
			bizDataObj.set("payrollgroupid", calpayrollid);
			
			long userId = RequestContext.get().getCurrUserId();
			bizDataObj.set("creator", userId);
			bizDataObj.set("modifier", userId);
			
			// The unique code combines the identify number and the business item.
			bizDataObj.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifyNum, bizItemId));
			if (isRecur) {
				Map<String, Object> personChangeInfo = MapUtils.getMap(bizDataMap, "personchangeinfo");
				if ((null != personChangeInfo) && (personChangeInfo.size() > 0)) {
					Long salaryadjustrsn = MapUtils.getLong(personChangeInfo, "salaryadjustrsn");
					boolean needSave = false;
					if (null != salaryadjustrsn && salaryadjustrsn != 0L) {
						bizDataObj.set("salaryadjustrsn", salaryadjustrsn);
						needSave = true;
					}
					Long action = MapUtils.getLong(personChangeInfo, "action");
					if (null != action && action != 0L) {
						bizDataObj.set("action", action);
						needSave = true;
					}
					// Person-change requests are queued only when adding ("1") and only when a
					// non-zero adjust reason or action is present. Zero counts as absent.
					if (needSave && operate.equals("1")) {
						Map<String, Object> personChangeInfoMap = new HashMap<>(16);
						personChangeInfoMap.put("salaryFileId", salaryFileId);
						if (null != salaryadjustrsn && salaryadjustrsn != 0L) {
							personChangeInfoMap.put("salaryAdjustRsnId", salaryadjustrsn);
						}
						if (null != action && action != 0L) {
							personChangeInfoMap.put("actionId", action);
						}
						personChangeInfoMap.put("bizDataCode", identifyNum);
						// A cycle of 1 is used together with the recurring-data id.
						personChangeInfoMap.put("cycle", 1);
						personChangeInfoMap.put("bizDataId", bizDataId);
						personChangeInfoMap.put("changeDate", bizDataMap.get("bsed"));
						personChangeInfoList.add(personChangeInfoMap);
					}
				}
				// 保存业务项分类属性
				StringBuilder propSb = new StringBuilder();
				DynamicObjectCollection propValEntry = helper.generateEmptyEntryCollection(bizDataObj,
						"recurbizpropentry");
				if (propdatalist != null && propdatalist.size() > 0) {
					int size = propdatalist.size();
					for (int i = 0; i < size; i++) {
						Map<String, Object> propdatamap = propdatalist.get(i);
						Long bizitempropid = MapUtils.getLong(propdatamap, "bizitempropid");
						String propvalue = MapUtils.getString(propdatamap, "propvalue");

						DynamicObject propValObj = new DynamicObject(propValEntry.getDynamicObjectType());
						propValObj.set("bizitemprop", bizitempropid);
						propValObj.set("propdatavalue", propvalue);
						propValEntry.add(propValObj);

						DynamicObject propObj = bizItemPropMap.get(bizitempropid);
						if (!SWCObjectUtils.isEmpty(propObj)) {
							propSb.append(propObj.getString("name")).append('：').append(propvalue);
							// Properties are joined as "name：value；". The separator is skipped
							// after the last list entry only, so when the last property has no
							// name entry the text ends with "；".
							if (i != size - 1) {
								propSb.append('；');
							}
						}
					}
				}
				if (propValEntry.size() > 0) {
					bizDataObj.set("recurbizpropentry", propValEntry);
					bizDataObj.set("propval", propSb.toString());
				}

			} else {
				bizDataObj.set("org", salaryFileObj.getLong("org.id"));
				bizDataObj.set("payrollgroup", calpayrollid);
				bizDataObj.set("payrollregion",
						salaryFileObj.getLong("payrollregion.id"));
				bizDataObj.set("adminorg",
						salaryFileObj.getLong("adminorg.id"));
				bizDataObj.set("empgroup",
						salaryFileObj.getLong("empgroup.id"));

				// 未传业务数据记录时，取负的业务数据ID
				if (bizDataRecordId == null) {
					bizDataObj.set("bizdatarecord", -bizDataId);
				} else {
					bizDataObj.set("bizdatarecord", bizDataRecordId);
				}
			}
			// 设置自定义扩展属性值
			this.commSetExtPropValue(bizDataObj, bizDataMap);

			bizDataList.add(bizDataObj);
			
			bizDataIdIndex++;
		}
		
		log.info("add bizDataList size is :{}", bizDataList.size());

		// Subscribers may replace or change the list. The returned list is the one that gets
		// saved.
		AfterBizDataListEvent afterBizDataListEvent = new AfterBizDataListEvent(bizDataList, null);
		this.invokeAfterBizDataList(afterBizDataListEvent);
		// 获取在 AfterBizDataListEvent 中被订阅方修改过的实体数据
		bizDataList = afterBizDataListEvent.getBizDataList();

		TXHandle txHandle;
		String status = "";
		String code = null;
		String message = null;

		boolean errorIdNumsNotNull = CollectionUtils.isNotEmpty(errorIdentifyNums);
		if (bizDataList.size() > 0) {
			// A new transaction isolates this save from any outer transaction. A failure rolls
			// back only the work done here.
			txHandle = TX.requiresNew();
			try {
				if (errorIdNumsNotNull) {
					// Codes rejected after their object was built, or changed by subscribers, are
					// removed before saving.
					bizDataList = bizDataList.stream()
							.filter(bizDataItem -> !errorIdentifyNums.contains(bizDataItem.getString("identifynumber")))
							.collect(Collectors.toList());
				}
				
				// An update deletes the old records, then saves new ones under the same codes. Old
				// records whose codes were rejected are kept.
				if (bizDataColl.length > 0 && operate.equals("2")) {
					if (errorIdNumsNotNull) {
						List<DynamicObject> bizDataCollNew = Arrays.stream(bizDataColl)
								.filter(bizDataItem -> !errorIdentifyNums
										.contains(bizDataItem.getString("identifynumber")))
								.collect(Collectors.toList());
						bizDataColl = bizDataCollNew.toArray(new DynamicObject[bizDataCollNew.size()]);
					}
					helper.delete(bizDataColl);
				}
				helper.save(bizDataList.toArray(new DynamicObject[bizDataList.size()]));
				
				// End-date records, the hpdi push and the modify log are written only when some
				// existing recurring data had its end date changed.
				if(null != allUpdateBsledList && allUpdateBsledList.size() > 0) {
					long startTime = System.currentTimeMillis();
					helper.update(allUpdateBsledList.toArray(new DynamicObject[allUpdateBsledList.size()]));
					long endTime = System.currentTimeMillis();
					log.info("allUpdateBsledList update bsled use time:{}", (endTime-startTime));
					if(bizDataBsledRecordList != null && bizDataBsledRecordList.size() > 0) {
						startTime = System.currentTimeMillis();
						bsledRecordHelper.save(bizDataBsledRecordList.toArray(new DynamicObject[bizDataBsledRecordList.size()]));
						endTime = System.currentTimeMillis();
						log.info("bizDataBsledRecordList insert bsledrecord use time:{}", (endTime-startTime));
					}
					
					if (needPushHpdiDataList != null && needPushHpdiDataList.size() > 0) {
						log.info("BizDataServiceHelper needPushHpdiDataList is:{}", needPushHpdiDataList);
						
						startTime = System.currentTimeMillis();
						// The hpdi result is only logged. It does not affect status, though an
						// exception from the call rolls back the transaction.
						Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService(
							   "hpdi", "IHPDIBizDataService","updateBizData",new Object[] {needPushHpdiDataList});
						endTime = System.currentTimeMillis();
						log.info("needPushHpdiDataList cal use time:{}", (endTime-startTime));
						
						log.info("BizDataServiceHelper needPushHpdiDataList result is:{}", result);
					}
					
					if(needSaveLogDataList.size() > 0) {
						log.info("BizDataServiceHelper synBizData save bizData log");
						startTime = System.currentTimeMillis();
						BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogDataList);
						endTime = System.currentTimeMillis();
						log.info("needSaveLogDataList saveBizDataModifyRec use time:{}", (endTime-startTime));
					}
				}
				
				if(personChangeInfoList.size() > 0) {
					totalSize = personChangeInfoList.size();
					int totalPage = 0;
					// Entries are sent in pages of 1000. For example, 2500 entries make 3 pages:
					// 0–1000, 1000–2000 and 2000–2500.
					if (totalSize % 1000 == 0) {
						totalPage = totalSize / 1000;
					} else {
						totalPage = totalSize / 1000 + 1;
					}
					pageNum = totalPage;
					// The request context is copied so the pool thread runs as the current user.
					// The task is submitted before the transaction commits.
					RequestContext ctx = RequestContext.copyAndSet(RequestContext.get());
					SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
						RequestContext.copyAndSet(ctx);
						PersonChangeService personChangeService = new PersonChangeService();
						for (int pageIndex = 0; pageIndex < pageNum; pageIndex++) {
							List<Map<String, Object>> sendList = null;
							if (pageIndex == pageNum - 1) {
								sendList = personChangeInfoList.subList(pageIndex * 1000, totalSize);
							} else {
								sendList = personChangeInfoList.subList(pageIndex * 1000, (pageIndex + 1) * 1000);
							}
							personChangeService.genPersonChangeForBizData(sendList);
						}
					});
				}
				status = "1";
				log.info("excute save DB success !");
			} catch (Exception e) {

				// 根据异常信息判断是否为唯一性冲突
				String errorMsg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();

				status = "0";

				if (errorMsg.contains("duplicate")) {
					code = BizDataFailStatusEnum.FAILSTATUS_1010.getCode();
					message = BizDataFailStatusEnum.FAILSTATUS_1010.getDesc();
					log.error("Duplicate key Exception!!");
				} else {

					code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
					message = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();

				}

				log.error("excute save DB fail !");

				// Everything written in this transaction, including deletes and end-date updates,
				// is rolled back.
				txHandle.markRollback();

			} finally {
				// Every saved or attempted object gets the same overall status. On failure, all of
				// them carry the same code and message.
				for (DynamicObject bizDataObj : bizDataList) {
					Map<String, Object> rsMap = new HashMap<>();
					rsMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
					rsMap.put("calpayrollid", bizDataObj.getLong("payrollgroupid"));
					rsMap.put("salaryfileid", bizDataObj.getLong("salaryfile"));
					rsMap.put("status", status);
					rsMap.put("errorcode", code);
					rsMap.put("errormsg", message);
					dataRsList.add(rsMap);
				}
				txHandle.close();
			}

		}

	}

}
