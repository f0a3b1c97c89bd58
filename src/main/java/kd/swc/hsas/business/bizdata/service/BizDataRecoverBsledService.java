/*
 * Rolls back the bsled date on recurring business data when the operations that changed it are
 * abandoned. recoverBsledDatas drives the flow. It loads the active effect records of the
 * abandoned operation codes, then narrows the data codes through filterUnCoverBizDatas,
 * filterLastBizDataByStatus and checkUpdateBsled. It then restores each row's bsled to the effect
 * record's beforebsled. It also builds new bsled records, modify-record entities and remote update
 * parameters, and marks the old effect records abandoned through buildNeedUpdateBsledInfo. All
 * writes run together in one requires-new transaction at the end.
 */
package kd.swc.hsas.business.bizdata.service;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 还原批量修改起始日影响的批量修改起始结束日期
 */
public class BizDataRecoverBsledService {
	
	public final Log log = LogFactory.getLog(BizDataRecoverBsledService.class);
	
	/**
	 * 还原批量修改日期影响的生效批量修改起始日期
	 * @param bizDataCodeList 作废的业务数据编号
	 * @param operateType 操作类型
	 * @param modifyTime 操作时间
	 * @param opreason 作废原因
	 */
	public void recoverBsledDatas(List<String> bizDataCodeList, String operateType,
			Date modifyTime, String opreason) {
		
		log.info("BizDataRecoverBsledService recoverBsledDatas bizDataCodeList is:{}",bizDataCodeList);
		BizDataHelper helper = new BizDataHelper();
		
		// 查询当前作废的生效业务数据
		QFilter effectFilter = new QFilter("opbizdatacode", "in", bizDataCodeList);
		effectFilter.and("isabandon", "!=", "1");
		// Effect records (flag true) are the ones the abandoned operations wrote, matched on
		// opbizdatacode. Records already flagged abandoned are left out, so an empty result ends
		// the call with no writes.
		List<DynamicObject> effectBizDataList = helper.queryEffectOrAffectedBizDatas(effectFilter,true);
		if(effectBizDataList == null || effectBizDataList.size() == 0){
			log.info("BizDataRecoverBsledService recoverBsledDatas effectBizDataList is null");
			return;
		}
		
		// 获取当前作废操作所对应的生效数据和数据编号的映射
		Map<String, String> effectBizDataCodeMap = new HashMap<String, String>(effectBizDataList.size());
		for (DynamicObject effectBizData : effectBizDataList) {
			String bizDataCode = effectBizData.getString("bizdatacode");
			// Maps each affected data code back to the operation that changed it. If two effect
			// records share a bizdatacode, the later one in the list wins.
			effectBizDataCodeMap.put(bizDataCode,effectBizData.getString("opbizdatacode"));
		}
		
		// 查询此次操作中被覆盖的业务数据，应该过滤掉，不做还原处理
		QFilter affectedFilter = new QFilter("bizdatacode", "in", bizDataCodeList);
		affectedFilter.and("isabandon", "!=", "1");
		// Affected records (flag false) match on their own bizdatacode. They show which abandoned
		// codes were themselves overwritten, so the data they changed must not be restored.
		List<DynamicObject> affectedBizDataList = helper.queryEffectOrAffectedBizDatas(affectedFilter,false);
		Set<String> recoverBizDataCodeSet = filterUnCoverBizDatas(effectBizDataList,affectedBizDataList);
		if(recoverBizDataCodeSet == null || recoverBizDataCodeSet.size() == 0){
			log.info("BizDataRecoverBsledService filterUnCoverBizDatas recoverBizDataCodeSet is null");
			return;
		}
		
		// 排除最后一次业务数据操作为接口修改、修改、手工修改的数据
		filterLastBizDataByStatus(recoverBizDataCodeSet);
		// filterLastBizDataByStatus shrinks the set in place, so emptiness is checked again here.
		if(recoverBizDataCodeSet == null || recoverBizDataCodeSet.size() == 0){
			log.info("BizDataRecoverBsledService filterLastBizDataByStatus recoverBizDataCodeSet is null");
			return;
		}
		
		SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
		QFilter recurFilter = new QFilter("identifynumber", "in", recoverBizDataCodeSet);
		// Only recurring rows whose audit status is C are restored.
		recurFilter.and("auditstatus","=","C");
		// 查询这些业务数据当前最新的生效批量修改日期信息
		DynamicObject[] recurBizDatas = recurBizHelper.query(
				"id,salaryfile.id,bizitem.id,bsled,"
				+ "identifynumber,modifier,modifytime,datasources,"
				+ "bsed,bsled", new QFilter[]{recurFilter});
		if(recurBizDatas == null||recurBizDatas.length == 0){
			return;
		}
		
		// 获取所有的人员ID，业务项ID
		Set<Long> salaryFileIds = new HashSet<Long>(recurBizDatas.length);
		Set<Long> bizItemIds = new HashSet<Long>(recurBizDatas.length);
		for (DynamicObject recurBizData : recurBizDatas) {
			Long salaryFileId = recurBizData.getLong("salaryfile.id");
			Long bizItemId = recurBizData.getLong("bizitem.id");
			salaryFileIds.add(salaryFileId);
			bizItemIds.add(bizItemId);
		}
		
		// Fetched once for every salary file and biz item involved, keyed by salary file id and
		// then biz item id. checkUpdateBsled then looks rows up without querying per row.
		Table<Long, Long, List<DynamicObject>> recurBizDataTable = helper.getRecurBizData(salaryFileIds, bizItemIds);
		List<DynamicObject> needRecoverDataList = new ArrayList<DynamicObject>(recurBizDatas.length);
		for (DynamicObject recurBizData : recurBizDatas) {
			// 判断是否需要还原生效批量修改时间
			boolean isUpdate = checkUpdateBsled(recurBizData,recurBizDataTable);
			if(isUpdate){
				needRecoverDataList.add(recurBizData);
			}
		}
		
		if(needRecoverDataList.size() == 0){
			log.info("BizDataRecoverBsledService needRecoverDataList is null");
			return;
		}
		
		// 找到当前生效的业务数据作废的批量修改起始日期影响的批量修改起始日期记录
		DynamicObject[] needAbandonDatas = buildNeedUpdateBsledInfo(needRecoverDataList, effectBizDataList,modifyTime);
		
		// 构造作废的业务数据编号和批量修改起始日期的映射
		Map<String,Date> beforeBsledMap = new HashMap<String,Date>(effectBizDataList.size());
		for (DynamicObject effectBizData : effectBizDataList) {
			String bizDataCode = effectBizData.getString("bizdatacode");
			// Keyed by bizdatacode, so for duplicate codes the last effect record's beforebsled is
			// used.
			Date beforeBsled = effectBizData.getDate("beforebsled");
			beforeBsledMap.put(bizDataCode, beforeBsled);
		}
		
		Long userId = RequestContext.get().getCurrUserId();
		
		DynamicObject[] bsledSaveDatas = new DynamicObject[needRecoverDataList.size()];
		List<BizDataModifyRecEntity> dataModifyRecsList = new ArrayList<BizDataModifyRecEntity>(10);
		SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
		
		for(int index = 0; index < needRecoverDataList.size(); index++){
			DynamicObject needRecoverData = needRecoverDataList.get(index);
			String bizDataCode = needRecoverData.getString("identifynumber");
			
			// 批量修改起始日期修改记录
			DynamicObject bsledSaveData = bsledHelper.generateEmptyDynamicObject();
			bsledSaveData.set("salaryfile",needRecoverData.get("salaryfile.id"));
			bsledSaveData.set("bizitem",needRecoverData.get("bizitem.id"));
			bsledSaveData.set("bizdatacode",bizDataCode);
			bsledSaveData.set("opbizdatacode",effectBizDataCodeMap.get(bizDataCode));
			
			// 修改前批量修改起始日期
			Date beforeBsled = needRecoverData.getDate("bsled");
			// Example: if the row currently holds D2 and its effect record's beforebsled is D1,
			// the new record stores before D2 and after D1, and the row is set back to D1.
			bsledSaveData.set("beforebsled",beforeBsled);
			
			// 修改后批量修改起始日期
			Date afterBsled = beforeBsledMap.get(bizDataCode);
			bsledSaveData.set("afterbsled",afterBsled);
			
			bsledSaveData.set("optype",operateType);
			bsledSaveData.set("modifier",userId);
			bsledSaveData.set("modifytime",modifyTime);
			// The new record is saved already abandoned, so queries filtering isabandon != "1",
			// such as filterLastBizDataByStatus, do not see it.
			bsledSaveData.set("isabandon","1");
			bsledSaveDatas[index] = bsledSaveData;

			needRecoverData.set("bsled",beforeBsledMap.get(bizDataCode));
			needRecoverData.set("modifier", userId);
			// A null modifyTime falls back to the current time only on the recurring row. The new
			// bsled record and the abandoned effect records keep null.
			if(modifyTime != null){
				needRecoverData.set("modifytime",modifyTime);
			}else{
				needRecoverData.set("modifytime",new java.util.Date());
			}
			
			// 构造业务数据修改记录信息
			BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
			dataModifyRec.setSalaryFileId(needRecoverData.getLong("salaryfile.id"));
			dataModifyRec.setBizDataNum(bizDataCode);
			dataModifyRec.setOpBizDataNum((String)effectBizDataCodeMap.get(bizDataCode));
			dataModifyRec.setBizItemId(needRecoverData.getLong("bizitem.id"));
			dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
			if(beforeBsled != null){
				String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
				dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
			}
			if(afterBsled != null){
				String afterUpdateBsed = SWCDateTimeUtils.format(afterBsled, "yyyy-MM-dd");
				dataModifyRec.setAfterUpdate(afterUpdateBsed);
			}
			dataModifyRec.setDataSources(needRecoverData.getString("datasources"));
			// The bsled change is logged as a reject operation, with before and after formatted as
			// yyyy-MM-dd strings. A null date leaves that side unset.
			dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_REJECT.getCode());
			dataModifyRec.setDataId(needRecoverData.getLong("id"));
			dataModifyRec.setModelType("1");
			dataModifyRec.setDescription(opreason);
			dataModifyRecsList.add(dataModifyRec);
		}
		
		// 转换数据
		DynamicObject[] needUpdateArray = new DynamicObject[needRecoverDataList.size()];
		for(int index = 0; index < needRecoverDataList.size(); index++){
			needUpdateArray[index] = needRecoverDataList.get(index);
		}
		
		List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>(needRecoverDataList.size());
		for (DynamicObject needRecoverData : needRecoverDataList) {
			String dataSources = needRecoverData.getString("datasources");
			// Only rows whose datasources is "3" are sent to the remote hpdi updateBizData
			// service.
			if(!SWCStringUtils.equals(dataSources, "3")){
				continue;
			}
			Map<String, Object> paramMap = new HashMap<String, Object>(16);
			String bizDataCode = needRecoverData.getString("identifynumber");
			paramMap.put("bizdatacode",bizDataCode);
			paramMap.put("operatebizdatacode", effectBizDataCodeMap.get(bizDataCode));
			paramMap.put("bizitem",needRecoverData.getLong("bizitem.id"));
			paramMap.put("salaryfile",needRecoverData.getLong("salaryfile.id"));
			
			paramMap.put("modeltype","1");
			paramMap.put("operate",operateType);
			// Carries the restored bsled, the same value just set on the recurring row.
			paramMap.put("bsled",beforeBsledMap.get(bizDataCode));
			paramMap.put("modifier", userId);
			paramList.add(paramMap);
		}

		 // 执行更新操作
		TXHandle txHandle = TX.requiresNew();
		try {
			if(needUpdateArray.length > 0){
				recurBizHelper.update(needUpdateArray);
			}
			
			if(dataModifyRecsList.size() > 0){
				BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecsList);
			}
			
			if(paramList.size() > 0){
				Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi",
						"IHPDIBizDataService","updateBizData",
						new Object[]{paramList});
				log.info("BizDataRecoverBsledService updateBizData is:{}",result);
			}
			
			if(bsledSaveDatas.length > 0){
				bsledHelper.save(bsledSaveDatas);
			}

			// 对原有的批量修改起始日期进行作废
			if(needAbandonDatas != null && needAbandonDatas.length > 0){
				bsledHelper.update(needAbandonDatas);
			}
		} catch (Exception e) {
			// Any failure marks the transaction for rollback and rethrows. The finally block
			// closes the handle on both paths.
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
	}
	
	/**
	 * 获取需要更新为作废状态的批量修改起始日期记录
	 * @param needRecoverDataList
	 * @param effectBizDataList
	 * @param modifyTime
	 * @return
	 */
	private DynamicObject[] buildNeedUpdateBsledInfo(List<DynamicObject> needRecoverDataList,
			List<DynamicObject> effectBizDataList,
			Date modifyTime){
		
		// Collects the codes that actually passed every filter, so only their effect records are
		// abandoned.
		Set<String> bizDataCodeSet = new HashSet<String>(needRecoverDataList.size());
		for (DynamicObject needRecoverData : needRecoverDataList) {
			bizDataCodeSet.add(needRecoverData.getString("identifynumber"));
		}
		
		List<DynamicObject> needUpdateList = new ArrayList<DynamicObject>(effectBizDataList.size());
		
		Long userId = RequestContext.get().getCurrUserId();
		for (DynamicObject effectBizData : effectBizDataList) {
			String bizDataCode = effectBizData.getString("bizdatacode");
			if(bizDataCodeSet.contains(bizDataCode)){
				effectBizData.set("isabandon", "1");
				effectBizData.set("modifier", userId);
				effectBizData.set("modifytime", modifyTime);
				needUpdateList.add(effectBizData);
			}
		}
		
		// Returns an empty array rather than null when nothing matches. The caller still guards
		// for both.
		if(needUpdateList.size() == 0){
			return new DynamicObject[0];
		}
		
		DynamicObject[] needUpdateArray = new DynamicObject[needUpdateList.size()];
		for(int index = 0; index < needUpdateList.size(); index++){
			needUpdateArray[index] = needUpdateList.get(index);
		}
		
		return needUpdateArray;
	}

	/**
	 * 判断是否需要还原生效批量修改日期
	 * @param data
	 * @param recurBizData
	 * @return
	 */
	private boolean checkUpdateBsled(DynamicObject data,Table<Long, Long, List<DynamicObject>> recurBizData) {
	
		String identifyNumber = data.getString("identifynumber");
		Long salaryFileId = data.getLong("salaryfile.id");
		Long bizItemId = data.getLong("bizitem.id");
		Date newBsled = data.getDate("bsled");
		Date newBsed = data.getDate("bsed");
		
		// When the table holds no rows for this salary file and biz item pair, nothing can
		// conflict and the date is restored.
		List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			BizDataHelper bizDataHelper = new BizDataHelper();
			// Checks the row's current bsed and bsled against the other rows of the same pair. Any
			// identify number returned blocks the restore.
			List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(newBsed, newBsled, dynamicObjects, identifyNumber);
			if (errorIdentifyNumList.size() > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 排除最后一次业务数据操作为接口修改、修改、手工修改的数据
	 * @param recoverBizDataCodeSet
	 */
	public void filterLastBizDataByStatus(Set<String> recoverBizDataCodeSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
		QFilter filter = new QFilter("bizdatacode","in",recoverBizDataCodeSet);
		filter.and("isabandon","!=","1");
		String orderBy = "bizdatacode asc, modifytime asc";
		// Sorted by code and then modifytime ascending, so the map below ends with each code's
		// latest op type.
		DynamicObject[] queryDatas = helper.query("bizdatacode,optype", new QFilter[]{filter},orderBy);
		
		if(queryDatas == null || queryDatas.length == 0){
			return;
		}
		
		// 获取数据编号和操作类型的map
		Map<String, String> optypeMap = new HashMap<String, String>(queryDatas.length);
		for (DynamicObject queryObj : queryDatas) {
			String bizdatacode = queryObj.getString("bizdatacode");
			String opType = queryObj.getString("optype");
			// Example: for code X with records update then reject, in that time order, the map
			// keeps reject and X stays. If the order is reversed, update is kept and X is removed.
			optypeMap.put(bizdatacode,opType);
		}
		
		// 筛选最后一次操作为接口修改、修改、手工修改的业务数据编号
		Set<String> needFilterSet = new HashSet<String>(16);
		for (Entry<String, String> entry : optypeMap.entrySet()) {
			String opType = entry.getValue();
			
			if(SWCStringUtils.equals(opType, BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode())
					|| SWCStringUtils.equals(opType, BizDataOperateEnum.OPERATE_UPDATE.getCode())
					|| SWCStringUtils.equals(opType, BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode())){
				needFilterSet.add(entry.getKey());
			}
		}
		
		log.info("filterLastBizDataByStatus needFilterSet is:{}",needFilterSet);
		// Removes the codes from the caller's set directly. Nothing is returned.
		recoverBizDataCodeSet.removeAll(needFilterSet);
	}

	/**
	 * 过滤不需要还原的批量修改起始日期
	 * 被覆盖的业务数据，不做还原处理
	 * @param effectBizDataList
	 * @param affectedBizDataList
	 */
	public Set<String> filterUnCoverBizDatas(List<DynamicObject> effectBizDataList, List<DynamicObject> affectedBizDataList) {
		
		// 当前操作对应的生效业务数据编号
		Set<String> effectBizDataCodeSet = new HashSet<String>(effectBizDataList.size());
		
		// 生效数据对应受影响数据的映射，即生效数据影响了哪些数据
		Map<String, String> effectMap = new HashMap<String,String>(effectBizDataList.size());
		for (DynamicObject effectObj : effectBizDataList) {
			String bizDataCode = effectObj.getString("bizdatacode");
			String opBizDataCode = effectObj.getString("opbizdatacode");
			// Keyed by operation code. If one operation affected several data codes, only the last
			// in list order stays in the map and in the returned set.
			effectMap.put(opBizDataCode, bizDataCode);
		}
		for (Entry<String, String> entry : effectMap.entrySet()) {
			effectBizDataCodeSet.add(entry.getValue());
		}
		
		// 这次操作的生效业务数据中被覆盖掉的数据
		if(affectedBizDataList == null || affectedBizDataList.size() == 0){
			return effectBizDataCodeSet;
		}
		
		// 此次操作中被覆盖的业务数据编号集合
		Set<String> affectedBizDataCodeSet = new HashSet<String>(affectedBizDataList.size());
		
		// 获取此次操作中被覆盖的业务数据编号集合
		for (DynamicObject affectedObj : affectedBizDataList) {
			String bizDataCode = affectedObj.getString("bizdatacode");
			
			// Example: the abandoned operation A produced data X, and an affected record has
			// bizdatacode A. effectMap gives A to X, so X is excluded from restoring.
			String affectedBizDataCode = effectMap.get(bizDataCode);
			
			if(SWCStringUtils.isNotEmpty(affectedBizDataCode)){
				affectedBizDataCodeSet.add(affectedBizDataCode);
			}
		}
		
		log.info("filterUnCoverBizDatas affectedBizDataCodeSet is:{}",affectedBizDataCodeSet);
		// Whatever is left are the data codes whose changing operation was not itself overwritten.
		effectBizDataCodeSet.removeAll(affectedBizDataCodeSet);
		return effectBizDataCodeSet;
	}
	
}
