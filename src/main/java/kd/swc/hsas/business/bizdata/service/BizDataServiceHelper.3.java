package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Table;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

public class BizDataServiceHelper {

	public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

	/**
	 * 将周期类型入库成功的记录按bsed排序后,根据薪资档案和业务项目进行分组,
	 * 再按组内序号重新组合: 结果的第i个列表包含每个分组中的第i条记录
	 */
	@NotNull
	private List<List<Map<String, Object>>> getRecurBizDataList(List<Map<String, Object>> recurSuccList) {
		// A null entry or null bsed makes the comparator return 1 whatever the order of arguments,
		// so records without a start date have no stable position and the comparator breaks the
		// usual sort contract.
		recurSuccList.sort((o1, o2) -> {
			if(o1 == null || o2 == null || o1.get("bsed") == null || o2.get("bsed") == null){
				return 1;
			}
			return ((Date)o1.get("bsed")).compareTo((Date)o2.get("bsed"));
		});
		// Grouping keeps the bsed order inside each salary file and business item group, because
		// groupingBy adds items in stream order.
		Map<String, List<Map<String, Object>>> map =
				recurSuccList.stream().collect(Collectors.groupingBy(data -> data.get("salaryfileid") + "-" + data.get("bizitemid")));
		List<List<Map<String, Object>>> bizDataList = new ArrayList<>(10);
		for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
			List<Map<String, Object>> dataList = entry.getValue();
			List<Map<String, Object>> subList;
			// For example, groups A=[a1,a2] and B=[b1] give [[a1,b1],[a2]]; each inner list holds
			// at most one record per salary file and business item.
			for (int i = 0; i < dataList.size(); i++) {
				if (bizDataList.size() <= i) {
					subList = new ArrayList<>();
					bizDataList.add(subList);
				} else {
					subList = bizDataList.get(i);
				}
				subList.add(dataList.get(i));
			}
		}
		return bizDataList;
	}

	/**
	 * 校验数据是否能匹配到唯一的薪资档案,以及业务项目是否可被薪资档案所属组织使用
	 */
	private boolean checkMatchSalaryFile(List<Map<String, Object>> resultList,
			Map<Long, Map<String, Object>> depEmpMap,
			Map<String, Object> paramMap,
			Map<String, Object> failMap,
			Map<Long, DynamicObject> collectFileMap,
			Map<Long, Set<Long>> salaryFileOrgAndBizItemIdMap,
			Map<Long, DynamicObject> collectBizItemMap,
			Set<Long> bizItemSet) {
		Long depEmpId = MapUtils.getLong(paramMap, "depempid");
		Map<String, Object> resultMap = depEmpMap.get(depEmpId);
		//匹配不到薪资档案
		if (SWCObjectUtils.isEmpty(resultMap)) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
			failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile resultMap is empty!");
			return false;
		}
		// This unboxes with no null check, so a resultMap without queryRowCount throws instead of
		// reporting a fail status.
		Integer queryRowCount = (Integer) resultMap.get("queryRowCount");
		//匹配到薪资档案的数量为0
		if (0 == queryRowCount) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
			failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile queryRowCount is 0!");
			return false;
		}
		//匹配到薪资档案的数量大于1
		if (queryRowCount > 1) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1033.getCode());
			failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1033.getDesc());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile queryRowCount > 1!");
			return false;
		}
		Long salaryFileId = (Long) resultMap.get("matchSalaryFileId");
		Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
		DynamicObject salaryFile = collectFileMap.get(salaryFileId);
		DynamicObject bizItem = collectBizItemMap.get(bizItemId);
		if (salaryFile != null) {
			//控制策略不为5时,校验业务项目是否可被薪资档案所属组织使用
			if (!SWCStringUtils.equals(bizItem.getString("ctrlstrategy"), "5")) {
				Long orgId = salaryFile.getLong("org.id");
				Set<Long> queryBizItemIdSet = salaryFileOrgAndBizItemIdMap.get(orgId);
				// The usable business item set is looked up once per organization and then reused
				// from salaryFileOrgAndBizItemIdMap for later rows with the same organization.
				if (queryBizItemIdSet == null) {
					queryBizItemIdSet = SWCPermissionServiceHelper
							.queryBaseDataUseOrgSet("hsbs_bizitem", orgId, bizItemSet);
				}
				salaryFileOrgAndBizItemIdMap.put(orgId, queryBizItemIdSet);
				if (!queryBizItemIdSet.contains(bizItemId)) {
					failMap.put("status", "0");
					failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1034.getCode());
					failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1034.getDesc());
					failMap.put("calpayrollid", null);
					failMap.put("salaryfileid", null);
					resultList.add(failMap);
					return false;
				}
			}
		}
		// The matched salary file id is written back into paramMap only when every check passes;
		// every failure path returns false and leaves paramMap unchanged.
		paramMap.put("salaryfileid", salaryFileId);
		return true;
	}

	/**
	 * 回调更新结束日期
	 */
	public Map<String, Object> updateBlsed(Map<String, Object> params) {
		log.info("updateBlsed params is :{}",JSON.toJSON(params));
		List<Map<String, Object>> updateBlsedList = (List<Map<String, Object>>) params.get("data");
		String opsystem = MapUtils.getString(params, "opsystem");
		Set<Long> bizItemSet = new HashSet<>(16);
		for (Map<String, Object> bizdata : updateBlsedList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		//缓存本次更新业务项数据,
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		log.info("bizItem isrecur Map:{}", JSON.toJSON(bizItemMap));
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		Map<String, Map<String,Object>> recurParamMap = new HashMap<>(16);
		// One bizdatacode may arrive with several business items, so all of them are gathered here
		// and checked later against the stored record's business item.
		Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(updateBlsedList.size());
		for (Map<String, Object> dataMap : updateBlsedList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String bizDataCode = MapUtils.getString(dataMap, "bizdatacode");
			Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
			if (bizItemIdSet == null) {
				bizItemIdSet = new HashSet<>(16);
			}
			bizItemIdSet.add(bizItem);
			cacheBizDataCodeAndBizItem.put(bizDataCode,bizItemIdSet);
			// This unboxes the result directly, so a business item id missing from getBizItemMap
			// throws a NullPointerException.
			if (bizItemMap.get(bizItem).booleanValue()) {
				recurList.add(bizDataCode);
				// If a bizdatacode appears more than once, the last row's parameters win, but
				// recurList keeps every occurrence.
				recurParamMap.put(bizDataCode, dataMap);
			} else {
				nonRecurList.add(bizDataCode);
			}
		}
		log.info("recurList size  is :{}", recurList.size());
		log.info("nonRecurList size is :{}", nonRecurList.size());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		// 周期型
		if (recurList.size() > 0) {
			updateBizDataBsled(helper, recurList, recurParamMap, resultList, opsystem,cacheBizDataCodeAndBizItem);
		}
		// 非周期型
		if (nonRecurList.size() > 0) {
			for (String bizDataCode : nonRecurList) {
				Map<String, Object> resltMap = new HashMap<>(3);
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1099.getCode());
				resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1099.getDesc());
				resltMap.put("bizdatacode", bizDataCode);
				resultList.add(resltMap);
			}
		}
		Map<String, Object> responseMap = new HashMap<>(3);
		// success is always true; the result of each bizdatacode is reported only through its own
		// status entry in result.
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("updateBlsed result is :{}",JSON.toJSON(responseMap));
		return responseMap;
	}

	/**
	 * 更新结束日期
	 */
	private void updateBizDataBsled(SWCDataServiceHelper helper, List<String> bizDataList,Map<String,Map<String,Object>> paramMap, List<Map<String, Object>> resultList,
			String opsystem, Map<String, Set<Long>> cacheBizDataCodeAndBizItem) {
		DynamicObject[] bizDataColl =
				getBizDataColl(helper, bizDataList, opsystem, false);
		List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		Set<Long> salaryFileIdSet = new HashSet<>(16);
		Set<Long> bizItemIdSet = new HashSet<>(16);
		Map<String,Date> bizDataBsledDateMap = new HashMap<>(16);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			long bizItemId = bizData.getLong("bizitem.id");
			identifynumBizdataMap.put(identifynum, bizData);
			bizDataIdList.add(bizData.getLong("id"));

			Long salaryFileId = bizData.getLong("salaryfile.id");
			salaryFileIdSet.add(salaryFileId);
			bizItemIdSet.add(bizItemId);
			//缓存原结束日期
			Date oldBsled = bizData.getDate("bsled");
			if(oldBsled != null){
				// The old end date is stored under the key identifynumber#bizItemId so that
				// buildUpdateBsledDatas can record the value before the change; records without an
				// old end date are left out of the map.
				bizDataBsledDateMap.put(identifynum + '#' + bizItemId,oldBsled);
			}
		}

		log.info("bizDataIdList  is :{}", JSON.toJSONString(bizDataIdList));
		log.info("identifynumBizdataMap keyset is :{}",JSON.toJSONString(identifynumBizdataMap.keySet()));

		//查询用于校验日期重叠的数据,并缓存审核状态
		BizDataHelper bizDataHelper = new BizDataHelper();
		Map<String, String> cacheAuditStatusMap = new HashMap<>(16);
		Table<Long, Long, Set<DynamicObject>> failMap = bizDataHelper.checkBizDateUpdateBsledFailTable(helper, salaryFileIdSet, bizItemIdSet, cacheAuditStatusMap);
		// 记录待更新的项
		List<DynamicObject> updateDysList = new ArrayList<>(10);
		//记录operate为1的业务数据编码,用于获取最近一次操作记录
		Set<String> waitRollBackCodes = new HashSet<>(16);
		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(3);
			log.info("bizDataCode is :{}", bizDataCode);
			resltMap.put("bizdatacode", bizDataCode);
			// 存在该业务数据编码
			if (identifynumBizdataMap.containsKey(bizDataCode)) {
				//业务数据的提交审核状态不等于已审核
				String auditStatus = cacheAuditStatusMap.get(bizDataCode);
				// Only records whose cached audit status is "C" may have their end date changed; a
				// code with no cached status also fails here.
				if (!SWCStringUtils.equals(auditStatus,"C")) {
					resltMap.put("status", "0");
					resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
					resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
					resultList.add(resltMap);
					continue;
				}
				DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
				Long bizItemId = bizDataObj.getLong("bizitem.id");
				Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
				// The business item in the request must match the business item of the stored
				// record; otherwise the request fails with 1022.
				if(cacheBizItemIdSet != null && cacheBizItemIdSet.contains(bizItemId)){
					Date bsed = bizDataObj.getDate("bsed");
					if(bsed != null){
						try {
							// Both dates are reduced to whole days before comparing, so a start
							// and end on the same day with different times still pass. If the
							// format call fails, the original timestamp is kept.
							bsed = SWCDateTimeUtils.formatDateToDate(bsed,"yyyy-MM-dd");
						} catch (ParseException e) {
							log.info("updateBizDataBsled bsed formatDateToDate error!");
						}
					}
					Map<String, Object> param = paramMap.get(bizDataCode);
					Date bsled = (Date)param.get("bsled");
					if(bsled != null){
						try {
							bsled = SWCDateTimeUtils.formatDateToDate(bsled,"yyyy-MM-dd");
						} catch (ParseException e) {
							log.info("updateBizDataBsled bsled formatDateToDate error!");
						}
					}
					// A start date after the new end date fails with 1060; a null end date skips
					// this check.
					if(bsled != null && bsed != null && bsed.compareTo(bsled) > 0){
						resltMap.put("status", "0");
						resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
						resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1060.getDesc());
						resultList.add(resltMap);
						continue;
					}else{
						//判断起始日期和结束日期是否重叠
						Long salaryFileId = bizDataObj.getLong("salaryfile.id");
						long updateId = bizDataObj.getLong("id");
						Set<DynamicObject> bizDataIdSet = failMap.get(salaryFileId, bizItemId);
						// Overlap is checked against the other records of the same salary file and
						// business item from failMap, with updateId passed in, so the record is
						// not compared against itself.
						Set<String> overlapBizDatas = bizDataHelper.getOverlapIdentifyNumbers(updateId,bsled, bsed,bizDataIdSet);
						if(CollectionUtils.isNotEmpty(overlapBizDatas)){
							resltMap.put("status", "0");
							resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1075.getCode());
							resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1075.getDesc());
							resultList.add(resltMap);
							continue;
						}
					}
					// Both dates are only set on the in-memory object at this point; they are
					// written to the database in the transaction below.
					bizDataObj.set("bsled", bsled);
					bizDataObj.set("opsystem", opsystem);
					updateDysList.add(bizDataObj);
					// Operate "1" marks a rollback-style update, and its latest end-date record is
					// loaded before the transaction starts.
					if ("1".equals(MapUtils.getString(param, "operate"))) {
						waitRollBackCodes.add(MapUtils.getString(param, "bizdatacode"));
					}
					continue;
				}
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
				resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
				resltMap.put("bizdatacode", bizDataCode);
				resultList.add(resltMap);
				continue;
			}
			resltMap.put("status", "0");
			resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
			resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
			resultList.add(resltMap);
		}
		//获取waitRollBackCodes最近的一条操作记录
		Map<String, DynamicObject> latestRelatedDataMap = new HashMap<>();
		if(CollectionUtils.isNotEmpty(waitRollBackCodes)){
			latestRelatedDataMap = getLatestBsledRecord(waitRollBackCodes, BizDataOperateEnum.OPERATE_UPDATE.getCode());
		}
		if (updateDysList.size() > 0) {
			List<Map<String, Object>> updateBizDataList = new ArrayList<>(updateDysList.size());
			SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
			List<DynamicObject> bsledDataList = new ArrayList<>(updateDysList.size());
			List<BizDataModifyRecEntity> needSaveLogDataList = new ArrayList<>(updateDysList.size());
			long userId = RequestContext.get().getCurrUserId();
			List<DynamicObject> needUpdateBsledStatusList = new ArrayList<>(updateDysList.size());
			buildUpdateBsledDatas(updateDysList, bsledRecordHelper, opsystem, bizDataBsledDateMap, paramMap, latestRelatedDataMap,
					needUpdateBsledStatusList, userId, bsledDataList, needSaveLogDataList, updateBizDataList);
			String statusFlag = "", code = null, errorMsg = null;
			// Everything below runs in its own new transaction, so a failure here never reverts
			// work done by the caller; only the writes made inside this block are rolled back.
			TXHandle txHandle = TX.requiresNew();
			try {
				helper.update(updateDysList.toArray(new DynamicObject[updateDysList.size()]));
				bsledRecordHelper.save(bsledDataList.toArray(new DynamicObject[bsledDataList.size()]));
				// statusFlag is set to "1" before the remote call and the log save; if either of
				// them throws, the catch block sets it back to "0".
				statusFlag = "1";
				//更新业务数据
				if(updateBizDataList.size() >0) {
					Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService(
							"hpdi", "IHPDIBizDataService", "updateBizData",
							new Object[]{updateBizDataList});
					log.info("BizDataServiceHelper IHPDIBizDataService result is:{}", result);
				}
				//保存变更日志
				if(needSaveLogDataList.size() > 0){
					log.info("BizDataServiceHelper update bsled log");
					BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogDataList);
				}
				if(needUpdateBsledStatusList.size() > 0){
					//更新上一次更新记录状态为不是最近一次
					bsledRecordHelper.update(needUpdateBsledStatusList.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				// Any failure, including one from the remote hpdi call or the change-log save,
				// rolls back the bizdata update and the bsled record save together.
				statusFlag = "0";
				code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
				errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
				txHandle.markRollback();
			} finally {
				// This runs for success and failure alike, so every record in updateDysList gets
				// exactly one result entry, carrying statusFlag "1" with null code and message, or
				// "0" with the 2020 code.
				for(DynamicObject updateBizData : updateDysList) {
					Map<String, Object> resltMap = new HashMap<>(3);
					resltMap.put("bizdatacode", updateBizData.getString("identifynumber"));
					resltMap.put("status", statusFlag);
					resltMap.put("errorcode", code);
					resltMap.put("errormsg", errorMsg);
					resultList.add(resltMap);
				}
				txHandle.close();
			}
		}
	}
}
