package kd.swc.hsas.business.bizdata.service;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataServiceHelper {

	public final Log log = LogFactory.getLog(BizDataServiceHelper.class);
	
	/**
	 * Collects failures from a validation result: only entries with status 0 are read. When the
	 * same bizdatacode fails more than once, putIfAbsent keeps the first error code and message.
	 * Property errors are added only when the list is non-empty, and put lets a later entry for
	 * the same code replace an earlier one.
	 */
	private Map<String, String> fetchErrorCode(Map<String, Object> validateResult, Map<String, Object> propErrorMap,
			Map<String, String> errorMsgMap) {

		// Assumes "result" is present and is a list; a missing key fails on result.size(), and the
		// int cast on "status" fails if that value is absent.
		List<Map<String, Object>> result = (List<Map<String, Object>>) validateResult.get("result");
		Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(result.size());
		for (Map<String, Object> oneData : result) {
			int status = (int) oneData.get("status");
			if (status == 0) {
				String bizDataCode = (String) oneData.get("bizdatacode");
				String errorCode = (String) oneData.get("errorcode");
				resultMap.putIfAbsent(bizDataCode, errorCode);
				errorMsgMap.putIfAbsent(bizDataCode, (String) oneData.get("errormsg"));

				List<Map<String, Object>> propErrorInfo = (List<Map<String, Object>>) oneData.get("propErrorInfo");
				if (propErrorInfo != null && propErrorInfo.size() > 0) {
					propErrorMap.put(bizDataCode, propErrorInfo);
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * 校验薪资档案是否存在未使用的已审核非经常性业务数据
	 */
	public Map<String, Object> validateBizDataNotUse(Map<String, Object> param) {
		//未使用验证
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		QFilter fileIdFilter = new QFilter("salaryfile.id", QCP.equals, param.get("fileId"));
		// Records whose bsed is on or before the supplied bsled, with usagecount 0 and auditstatus
		// "C", count as unused.
		QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, param.get("bsled"));
		QFilter notUseFilter = new QFilter("usagecount", QCP.equals, 0);
		QFilter statusFilter = new QFilter("auditstatus", QCP.equals, "C");
		
		DynamicObject[] bizDys = helper.query("bizitem.name", new QFilter[] { fileIdFilter, bsedFilter, notUseFilter, statusFilter });
		
		if (bizDys == null || bizDys.length == 0) {
			param.put("isHasNotUseBizData", Boolean.FALSE);
		} else {

			String intervalMsg = ResManager.loadKDString("，", "BizDataServiceHelper_13", "swc-hsas-business",
					new Object[0]);
			StringBuilder sb = new StringBuilder();
			for (DynamicObject biz : bizDys) {
				// The separator goes only between names, so three items give "a，b，c" with no
				// leading or trailing separator.
				if (sb.length() >= 1) {
					sb.append(intervalMsg);
				}
				sb.append(biz.getString("bizitem.name"));
			}
			param.put("notUseBizData", sb.toString());
			param.put("isHasNotUseBizData", Boolean.TRUE);
		}
		return param;
	}

	/**
	 * 查询业务数据实体中的数据对象
	 */
	private DynamicObject[] getBizDataRecordColl(List<String> bizDataCodes, String opsystem) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
		QFilter filter = new QFilter("identifynumber", QCP.in, bizDataCodes);

		return helper.query("id, identifynumber, usagecount, auditstatus, bsed, opsystem, salaryfile, opreason, updatetimes", new QFilter[] { filter });
	}

	/**
	 * Gathers every bizitempropid from each entry's propdatalist, de-duplicated, then loads those
	 * properties in one query. Properties that are not enabled and audited are left out, so
	 * callers must handle ids missing from the map. When there are no ids or no rows, the result
	 * is an empty, modifiable map.
	 */
	public Map<Long, DynamicObject> getBizItemProp(List<Map<String, Object>> dataList) {
		Set<Long> bizItemPropIdSet = new HashSet<>(16);
		for (Map<String, Object> dataMap : dataList) {
			List<Map<String, Object>> propDataList = (List<Map<String, Object>>) dataMap.get("propdatalist");
			if (propDataList == null || propDataList.size() == 0) {
				continue;
			}
			for (Map<String, Object> propDataMap : propDataList) {
				Long propId = MapUtils.getLong(propDataMap, "bizitempropid");
				if (propId != null) {
					bizItemPropIdSet.add(propId);
				}
			}
		}
		if (bizItemPropIdSet.size() == 0) {
			return new HashMap<>(16);
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
		String field = "id,name,number,datatype.id,datatype.storagetype,datalength,scalelimit,isminvalnull,minvalue,ismaxvalnull,maxvalue,earliestdate,lastdate";
		QFilter filter = new QFilter("id", QCP.in, bizItemPropIdSet);
		filter.and("enable", QCP.equals, "1"); //已启用
		filter.and("status", QCP.equals, "C");//已审核
		DynamicObjectCollection propColl = helper.queryOriginalCollection(field, new QFilter[] { filter });
		if (propColl == null || propColl.size() == 0) {
			return new HashMap<>(16);
		}
		Map<Long, DynamicObject> retMap = new HashMap<>(propColl.size());
		for (DynamicObject propObj : propColl) {
			retMap.put(propObj.getLong("id"), propObj);
		}
		return retMap;
	}

	/**
	 * The input is a comma-separated list of numbers and is split without trimming, so "A, B"
	 * searches for " B". Numbers with no matching item are dropped, and the result order follows
	 * the query, not the input.
	 */
	public List<Map<String, Object>> getBizItemInfoByNumbers(String bizItemNumbers) {
		String[] bizItemNumberArray = bizItemNumbers.split(",");

		List<Map<String, Object>> retBizItemImfoList = new ArrayList<>(bizItemNumberArray.length);
		batchGetBizItemInfo(Arrays.asList(bizItemNumberArray), retBizItemImfoList);
		return retBizItemImfoList;
	}

	private void batchGetBizItemInfo(List<String> bizItemNumberList, List<Map<String, Object>> retBizItemImfoList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		String field = "id,number,name,createorg.id,createorg.number,createorg.name,ctrlstrategy,areatype,country.id,country.number,country.name,bizitemcategory.id,bizitemcategory.number,bizitemcategory.name,datatype.id,datatype.number,datatype.name,cycle,bizitempropentry,bizitempropentry.bizitemprop,bizitempropentry.bizitemprop.id,bizitempropentry.bizitemprop.number,bizitempropentry.bizitemprop.name,issalarystd,multipleinput,maxinputtime,datalength,scalelimit,minvalue,maxvalue,earliestdate,lastdate,currency.fbasedataid.id,currency.fbasedataid.number,currency.fbasedataid.name,consumemethod,oneoffconsume,islistgenerate,status,enable";
		QFilter filter = new QFilter("number", QCP.in, bizItemNumberList);
		DynamicObject[] queryBizItemInfos = helper.query(field, new QFilter[] { filter });
		if (queryBizItemInfos == null || queryBizItemInfos.length == 0) {
			return;
		}
		for (DynamicObject bizItemObj : queryBizItemInfos) {
			Map<String, Object> bizItemMap = new HashMap<>(30);
			bizItemMap.put("bizitemid", bizItemObj.getLong("id"));
			bizItemMap.put("bizitemnumber", bizItemObj.getString("number"));
			bizItemMap.put("bizitemname", bizItemObj.getString("name"));
			bizItemMap.put("createorgid", bizItemObj.getLong("createorg.id"));
			bizItemMap.put("createorgnumber", bizItemObj.getString("createorg.number"));
			bizItemMap.put("createorgname", bizItemObj.getString("createorg.name"));
			bizItemMap.put("ctrlstrategy", bizItemObj.getString("ctrlstrategy"));
			bizItemMap.put("areatype", bizItemObj.getString("areatype"));
			bizItemMap.put("countryid", bizItemObj.getLong("country.id"));
			bizItemMap.put("countrynumber", bizItemObj.getString("country.number"));
			bizItemMap.put("countryname", bizItemObj.getString("country.name"));
			bizItemMap.put("bizitemcategoryid", bizItemObj.getLong("bizitemcategory.id"));
			bizItemMap.put("bizitemcategorynumber", bizItemObj.getString("bizitemcategory.number"));
			bizItemMap.put("bizitemcategoryname", bizItemObj.getString("bizitemcategory.name"));
			bizItemMap.put("datatypeid", bizItemObj.getLong("datatype.id"));
			bizItemMap.put("datatypenumber", bizItemObj.getString("datatype.number"));
			bizItemMap.put("datatypename", bizItemObj.getString("datatype.name"));
			// Only the stored value "0" maps to false. Any other value, including null, maps to
			// true.
			String cycle = bizItemObj.getString("cycle");
			if (SWCStringUtils.equals(cycle, "0")) {
				bizItemMap.put("cycle", false);
			} else {
				bizItemMap.put("cycle", true);
			}
			bizItemMap.put("issalarystd", bizItemObj.getString("issalarystd"));
			bizItemMap.put("multipleinput", bizItemObj.getString("multipleinput"));
			bizItemMap.put("maxinputtime", bizItemObj.getInt("maxinputtime"));
			bizItemMap.put("datalength", bizItemObj.getInt("datalength"));
			// Min and max values are rounded half-up to scalelimit digits only when scalelimit is
			// set. For example, with scale 2, 3.145 becomes 3.15. Without a scale, inputminval and
			// inputmaxval are not emitted at all.
			String scalelimit = bizItemObj.getString("scalelimit");
			// Integer.parseInt throws NumberFormatException if scalelimit is not a plain integer.
			if (SWCStringUtils.isNotEmpty(scalelimit)) {
				int scale = Integer.parseInt(scalelimit);
				Object minValObj = bizItemObj.get("minvalue");
				if (minValObj != null) {
					BigDecimal minVal = (BigDecimal) minValObj;
					bizItemMap.put("inputminval", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
				}
				Object maxValObj = bizItemObj.get("maxvalue");
				if (maxValObj != null) {
					BigDecimal maxVal = (BigDecimal) maxValObj;
					bizItemMap.put("inputmaxval", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
				}
			}
			Date earliestdate = bizItemObj.getDate("earliestdate");
			if (earliestdate != null) {
				bizItemMap.put("earliestdate", SWCDateTimeUtils.format(earliestdate, "yyyy-MM-dd"));
			}
			Date lastdate = bizItemObj.getDate("lastdate");
			if (lastdate != null) {
				bizItemMap.put("lastdate", SWCDateTimeUtils.format(lastdate, "yyyy-MM-dd"));
			}
			bizItemMap.put("consumemethod", bizItemObj.getString("consumemethod"));
			bizItemMap.put("oneoffconsume", bizItemObj.getString("oneoffconsume"));
			bizItemMap.put("islistgenerate", bizItemObj.getString("islistgenerate"));
			bizItemMap.put("status", bizItemObj.getString("status"));
			bizItemMap.put("enable", bizItemObj.getString("enable"));

			// currencylist and bizitemproplist are added only when their collections are
			// non-empty, so callers must treat a missing key as an empty list.
			DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");
			if (currencyColl != null && currencyColl.size() > 0) {
				List<Map<String, Object>> currencyList = new ArrayList<>(currencyColl.size());
				for (DynamicObject currencyObj : currencyColl) {
					Map<String, Object> currencyMap = new HashMap<>(5);
					currencyMap.put("currencyid", currencyObj.getLong("fbasedataid.id"));
					currencyMap.put("currencynumber", currencyObj.getString("fbasedataid.number"));
					currencyMap.put("currencyname", currencyObj.getString("fbasedataid.name"));
					currencyList.add(currencyMap);
				}
				bizItemMap.put("currencylist", currencyList);
			}
			DynamicObjectCollection propEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
			if (propEntryColl != null && propEntryColl.size() > 0) {
				List<Map<String, Object>> propList = new ArrayList<>(propEntryColl.size());
				for (DynamicObject propEntryObj : propEntryColl) {
					DynamicObject bizItemPropObj = propEntryObj.getDynamicObject("bizitemprop");
					// Entry rows without a referenced property are skipped, so bizitemproplist may
					// be shorter than the entry collection.
					if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
						continue;
					}
					Map<String, Object> propMap = new HashMap<>(5);
					propMap.put("bizitempropid", bizItemPropObj.getLong("id"));
					propMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
					propMap.put("bizitempropname", bizItemPropObj.getString("name"));
					propList.add(propMap);
				}
				bizItemMap.put("bizitemproplist", propList);
			}
			retBizItemImfoList.add(bizItemMap);
		}

	}

	/**
	 * Maps number to id for the given entity, with any extra filters ANDed in. If several rows
	 * share a number, the last row read wins.
	 */
	public Map<String, Long> buildBaseDataIdAndNumberRelation(String entityName, List<String> numberList,
			List<QFilter> filterList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
		String field = "id,number";
		List<QFilter> queryList = new ArrayList<>(10);
		QFilter filter = new QFilter("number", QCP.in, numberList);
		queryList.add(filter);
		if (filterList != null && filterList.size() > 0) {
			queryList.addAll(filterList);
		}
		Map<String, Long> retMap = new HashMap<>(16);
		QFilter[] filters = new QFilter[queryList.size()];
		queryList.toArray(filters);
		DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, filters);
		if (dataColl == null || dataColl.size() == 0) {
			return retMap;
		}
		for (DynamicObject dataObj : dataColl) {
			Long id = dataObj.getLong("id");
			String number = dataObj.getString("number");
			retMap.put(number, id);
		}
		return retMap;
	}

	/**
	 * Every extra filter is ANDed onto the number filter, and only current-version rows are kept.
	 * One number can still yield several ids, which is why a set is returned.
	 */
	public Set<Long> buildSalaryFileIdAndNumberRelation(String entityName, String number,
			List<QFilter> otherFilterList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
		String field = "id,number";
		List<QFilter> queryList = new ArrayList<>(10);
		QFilter filter = new QFilter("number", QCP.equals, number);
		if (otherFilterList != null && otherFilterList.size() > 0) {
			for (QFilter qFilter : otherFilterList) {
				filter.and(qFilter);
			}
		}
		//当前版本字段标识
		filter.and("iscurrentversion", QCP.equals, "1");

		queryList.add(filter);
		Set<Long> retSet = new HashSet<>(16);
		QFilter[] filters = new QFilter[queryList.size()];
		queryList.toArray(filters);
		DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, filters);
		if (dataColl == null || dataColl.size() == 0) {
			return retSet;
		}
		for (DynamicObject dataObj : dataColl) {
			Long id = dataObj.getLong("id");
			retSet.add(id);
		}
		return retSet;
	}
	/**
	 * 根据组织id和国家id获取已启用的薪酬福利核算组及币种列表
	 */
	public List<Map<String, Object>> getPayRollGroupsInfo(Long orgId, Long countryId) {
		log.info("getPayRollGroupsInfo orgId is {}, countryId is {}", orgId, countryId);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
		String field = "boid,org.id,org.number,org.name,country.id,country.number,country.name,currency.id,currency.number,currency.name";
		QFilter filter = new QFilter("status", QCP.equals, "C");//只能查询已审核状态的薪酬福利核算组
		//查询启用
		filter.and(new QFilter("enable", QCP.equals, "1"));
		//当前版本字段标识
		filter.and("iscurrentversion", QCP.equals, "1");
		// A null or 0 org or country id means no filter on that field.
		if (orgId != null && orgId != 0L) {
			filter.and("org.id", QCP.equals, orgId);
		}
		if (countryId != null && countryId != 0L) {
			filter.and("country.id", QCP.equals, countryId);
		}
		log.info("getPayRollGroupsInfo filter is:{}", filter.toString());
		// Results are ordered by index ascending. With no matching rows the method returns null,
		// not an empty list, so callers must null-check.
		DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, new QFilter[] { filter },  "index asc");
		if (dataColl == null || dataColl.size() == 0) {
			return null;
		}
		List<Map<String, Object>> retList = new ArrayList<>(dataColl.size());
		for (DynamicObject dataObj : dataColl) {
			Map<String, Object> retMap = new HashMap<>(16);
			retMap.put("boid", dataObj.getLong("boid"));
			retMap.put("orgid", dataObj.getLong("org.id"));
			retMap.put("orgnumber", dataObj.getString("org.number"));
			retMap.put("orgname", dataObj.getString("org.name"));
			retMap.put("countryid", dataObj.getLong("country.id"));
			retMap.put("countrynumber", dataObj.getString("country.number"));
			retMap.put("countryname", dataObj.getString("country.name"));
			retMap.put("currencyid", dataObj.getLong("currency.id"));
			retMap.put("currencynumber", dataObj.getString("currency.number"));
			retMap.put("currencyname", dataObj.getString("currency.name"));
			retList.add(retMap);
		}

		return retList;
	}

	/**
	 * Maps each depemp id to its employee id. Ids with no row are absent from the result.
	 */
	public Map<Long, Long> getEmployeeIdByDepempIds(Set<Long> depempIds) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_depemp");
		QFilter filter = new QFilter("id", QCP.in, depempIds);
		DynamicObject[] datas = helper.query("id,employee.id", new QFilter[] { filter });
		Map<Long, Long> retMap = new HashMap<>(16);
		if (datas == null || datas.length == 0) {
			return retMap;
		}
		for (DynamicObject dataObj : datas) {
			retMap.put(dataObj.getLong("id"), dataObj.getLong("employee.id"));
		}
		return retMap;
	}
	
	/**
	 * Returns, for each business data code, its newest bsled change record that is not abandoned,
	 * optionally limited to one optype. Codes with no such record are absent from the map. An
	 * empty or null code set returns an empty map without querying.
	 */
	private Map<String, DynamicObject> getLatestBsledRecord(Set<String> relatedBizDataCodes, String opType) {
		// 查询关联的业务数据的最新生效截止日变更记录
		Map<String, DynamicObject> latestRelatedDataMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(relatedBizDataCodes)) {
			return latestRelatedDataMap;
		}

		SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");

		QFilter filter = new QFilter("bizdatacode", QCP.in, relatedBizDataCodes);
		if (SWCStringUtils.isNotEmpty(opType)) {
			filter.and("optype", QCP.equals, opType);
		}
		filter.and("isabandon", QCP.not_equals, "1"); // 不是废弃的

		String orderBy = "createtime desc";
		String queryField = "bizdatacode,opbizdatacode,beforebsled,afterbsled,optype,isabandon";
		DynamicObject[] bsledRecordDatas = bsledHelper.query(queryField, new QFilter[] { filter }, orderBy);
		if (SWCArrayUtils.isEmpty(bsledRecordDatas)) {
			return latestRelatedDataMap;
		}

		// Records arrive sorted by createtime descending, so the first record seen for a code is
		// its latest and later ones are skipped. Changing the sort order would silently keep an
		// older record instead.
		for (DynamicObject record : bsledRecordDatas) {
			String bizDataCode = record.getString("bizdatacode");
			if (!latestRelatedDataMap.containsKey(bizDataCode)) {
				latestRelatedDataMap.put(bizDataCode, record);
			}
		}

		return latestRelatedDataMap;
	}
	
	
	/**
	 * 根据人员id和薪酬福利核算组id获取薪资档案id
	 */
	public Map<String, Object> getSalaryFileIdByPayRollGrpId(Map<String, Object> params) {
		Map<String, Object> responseMap = new HashMap<>(16);
		// The key is spelled "sueecss"; callers read it under that exact name. "1" means success
		// and "0" means failure, with errorcode and message set.
		responseMap.put("sueecss", "1");
		List<Long> personIdList = (List<Long>) params.get("personIdList");
		if (personIdList == null || personIdList.size() == 0) {
			responseMap.put("sueecss", "0");
			responseMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1160.getCode());
			responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1160.getDesc());
			return responseMap;
		}
		Long payRollGroupId = (Long) params.get("payRollGroupId");
		if (payRollGroupId == null) {
			responseMap.put("sueecss", "0");
			responseMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1161.getCode());
			responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1161.getDesc());
			return responseMap;
		}
		BizDataHelper bizDataHelper = new BizDataHelper();
		// The person id list is copied into a set, so duplicate person ids are collapsed before
		// the lookup.
		responseMap.put("data", bizDataHelper.getSalaryFileIdByPayRollGrpId(new HashSet<Long>(personIdList), payRollGroupId));
		return responseMap;
	}
}
