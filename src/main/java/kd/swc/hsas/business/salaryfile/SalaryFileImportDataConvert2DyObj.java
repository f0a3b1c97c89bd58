/*
 * Turns imported salary-file rows, one JSON object per row, into platform DynamicObjects in two
 * passes around a batch lookup. The first pass builds a new object for each row and fills plain
 * fields, entries and defaults. It also writes the raw import value into each base-data field and
 * records that value in a map keyed by base entity id and then by import property. getBasedataRel
 * then runs the queries for each collected entity and property, grouping the records by their
 * import value. The second pass replaces the raw base-data values with the matched records and
 * logs missing, duplicate or unqualified ones against the row. The passes must run in this order,
 * because each one reads what the one before it stored.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 资料导入服务工具类
 */
public class SalaryFileImportDataConvert2DyObj {

	private static final Log LOGGER = LogFactory.getLog(SalaryFileImportDataConvert2DyObj.class);
	private static final String YYYY_MM_DD = "yyyy-MM-dd";
	private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	private static final String SALARYFILE = "salaryfile";
	private static final String EMPLOYEE = "employee";
	private static final String PERBANKCARD = "perbankcard";
	/**
	 * Default select list for base-data queries; status and enable are fetched so
	 * isUseStatusQualified can check them after the query.
	 */
	private static final String BASE_DATA_SELECT_PROPS = "id,name,number,status,enable";
	private static final String BASE_DATA_SELECT_MIN_PROPS = "id,name,number,status,enable";
	// 薪资档案实体特殊处理
	private static final String HSAS_SALARYFILE_BASE_DATA_SELECT_PROPS = "id,number,bsed,bsled,enable,status,org.id,adminorg.id,"
			+ "payrollgroup.id,person.id,empgroup.id,employee.id,payrollregion.id";
	/**
	 * Employee entity id; its query skips the status filter and resolves duplicate work numbers by
	 * date.
	 */
	private static final String KEY_HRPI_EMLPOYEE = "hrpi_employee";
	private static final String KEY_HRPI_PERSON = "hrpi_person";

	/**
	 * Public entry point that runs the three phases in sequence over the same rows, mutating each
	 * row's stored objects and reporting problems through the import logger.
	 */
	public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
			ImportLogger logger) {
		LOGGER.info("SalaryFileImportDataConvert2DyObj assembleImportData begin 1-1");
		// 用于处理基础资料字段
		Map<String, Map<String, List<String>>> baseDataValMap = new LinkedHashMap<>();
		// 根据数据准备子数据展示的结构。
		for (ImportRowEntity rowInfo : rowInfos) {
			// Each call builds the row's object, stores it under the main entity name and appends
			// the row's base-data values to the shared map, so values repeated across rows stay
			// repeated in the lists.
			assemblyDynamicObject(mainEntityType, rowInfo, baseDataValMap, logger);
		}
		LOGGER.info("SalaryFileImportDataConvert2DyObj getBasedataRel begin 1-2");

		// 根据baseData查询数据级id
		Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = getBasedataRel(baseDataValMap);
		LOGGER.info("SalaryFileImportDataConvert2DyObj fillBasedata2DynamicObject begin 1-3");

		// 填充数据id
		fillBasedata2DynamicObject(mainEntityType, rowInfos, logger, basedataValRels);
		LOGGER.info("SalaryFileImportDataConvert2DyObj fillBasedata2DynamicObject end 1-4");
	}

	/**
	 * Second pass: fetches the object that assemblyDynamicObject stored under the main entity's
	 * name, resolves its base-data fields in place and stores it back under the same key.
	 */
	private static void fillBasedata2DynamicObject(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
			ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
		String entityId = mainEntityType.getName();
		for (ImportRowEntity rowInfo : rowInfos) {
			int rowIndex = rowInfo.getRowIndex();
			JSONObject importJsonData = rowInfo.getData();
			// 将基础资料赋值到动态实体
			DynamicObject entityDyObj = rowInfo.getEntityDyobj(entityId);
			prepareFillBasedata(importJsonData, entityDyObj, rowIndex, logger, basedataValRels);
			rowInfo.putEntityDyobj(entityId, entityDyObj);
		}
	}

	/**
	 * 填充基础资料
	 *
	 * @param entityJson
	 *            实体json导入数据、entity等于当前的dynamicObj
	 * @param rowIndex
	 */
	private static void prepareFillBasedata(JSONObject entityJson, DynamicObject entityDyObj, int rowIndex,
			ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
		// Iterates the keys of the import JSON rather than the type's properties, so only fields
		// present in the row are resolved; a key with no matching property yields null and matches
		// no branch.
		DynamicObjectType dyObjType = entityDyObj.getDynamicObjectType();
		DynamicProperty basedataDP;
		for (String fieldKey : entityJson.keySet()) {
			basedataDP = dyObjType.getProperty(fieldKey);
			// 如果是基础资料字段
			if (basedataDP instanceof BasedataProp) {
				// A top-level field has no parent object and uses offset 0, so its errors are
				// logged at the row's own index.
				fillBasedataToEntity(fieldKey, entityJson, null, entityDyObj, rowIndex, logger, basedataValRels,
						(BasedataProp) basedataDP, 0);
			} else if (basedataDP instanceof MulBasedataProp) {
				fillMulBasedataToEntity(fieldKey, entityJson, entityDyObj, rowIndex, logger, basedataValRels,
						(MulBasedataProp) basedataDP, 0);
			} else if (basedataDP instanceof EntryProp) {
				// The entry collection was filled by fillEntryProp from the same JSON array, so
				// each array element is resolved against rows already built from it.
				JSONArray entryJsonArr = entityJson.getJSONArray(fieldKey);
				DynamicObjectCollection entryEntityColl = entityDyObj.getDynamicObjectCollection(fieldKey);
				int size = entryJsonArr.size();
				for (int i = 0; i < size; i++) {
					JSONObject entryEntityJson = entryJsonArr.getJSONObject(i);
					for (String entryFieldKey : entryEntityJson.keySet()) {
						// The main object is passed as the parent and the array position as the
						// offset, so an error in the third entry row is logged at rowIndex + 2.
						fillBasedataToEntryEntity(entryFieldKey, entityDyObj, entryEntityColl, entryEntityJson,
								basedataValRels, rowIndex, logger, i);
					}
				}
			}
		}

	}

	/**
	 * 填充基础资料到普通实体
	 *
	 * @param fieldKey
	 * @param entityJson
	 * @param dynamicObj
	 * @param entityDyObj
	 * @param rowIndex
	 *            如果有子档案数据时，需要加上index
	 */
	private static void fillBasedataToEntity(String fieldKey, JSONObject entityJson, DynamicObject dynamicObj,
			DynamicObject entityDyObj, int rowIndex, ImportLogger logger,
			Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, BasedataProp bdp, int index) {
		// The field's JSON is an object whose "importprop" names the lookup property and whose
		// value sits under that property, for example {"importprop":"number","number":"E01"};
		// records are then found by base entity id, then that property, then that value.
		JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
		if (basedataJson == null) {
			return;
		}
		String importPropKey = basedataJson.getString("importprop");
		BasedataProp basedataProp = (BasedataProp) bdp;
		String basedataEntityId = basedataProp.getBaseEntityId();
		Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
		if (null != importPropVals) {
			Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
			if (null != basedataValsMap) {
				List<DynamicObject> basedataDyobjs = basedataValsMap.get(basedataJson.get(importPropKey));
				// Bank cards are queried one number at a time and a number can belong to several
				// people, so the candidates are narrowed to the person of the parent's salary
				// file.
				if (PERBANKCARD.equals(fieldKey)) {
					if (null == basedataDyobjs) {
						String errorMsg = ResManager.loadKDString("银行账号不存在，请前往维护人员银行卡信息。",
								"SalaryFileImportDataConvert2DyObj_7", "swc-hsas-business", new Object[] {});
						SalaryFileImportDataOperate.log(rowIndex + index, errorMsg, logger);
						return;
					}
					// salaryfile.person.id is available because the salary-file query selects
					// person.id.
					Long personId = dynamicObj.getLong("salaryfile.person.id");
					List<DynamicObject> perBankCardList = basedataDyobjs.stream()
							.filter(data -> personId.equals(data.getLong("person.id"))).collect(Collectors.toList());
					// After filtering by person: exactly one card is assigned, none gives the
					// missing-card message, and two or more give the not-unique message; the field
					// is cleared in the last two cases.
					int size = perBankCardList.size();
					if (size == 1) {
						entityDyObj.set(fieldKey, perBankCardList.get(0));
					} else if (size == 0) {
						String errorMsg = ResManager.loadKDString("银行账号不存在，请前往维护人员银行卡信息。",
								"SalaryFileImportDataConvert2DyObj_7", "swc-hsas-business", new Object[] {});
						SalaryFileImportDataOperate.log(rowIndex + index, errorMsg, logger);
						entityDyObj.set(fieldKey, null);
					} else {
						SalaryFileImportDataOperate.log(rowIndex + index, getDuplicateDataErrorMsg(rowIndex + index,
								(DynamicProperty) bdp, importPropKey, basedataDyobjs), logger);
						entityDyObj.set(fieldKey, null);
					}
					return;
				}
				// No list means the value was not returned by the query, either because it does
				// not exist or because the status filter or history filter excluded it.
				if (null == basedataDyobjs) {
					SalaryFileImportDataOperate.log(rowIndex + index, getBasedNoMatchMsg(rowIndex + index,
							(DynamicProperty) bdp, importPropKey, entityDyObj, fieldKey), logger);
					entityDyObj.set(fieldKey, null);
				} else if (basedataDyobjs.size() != 1) {
					SalaryFileImportDataOperate.log(rowIndex + index, getDuplicateDataErrorMsg(rowIndex + index,
							(DynamicProperty) bdp, importPropKey, basedataDyobjs), logger);
					entityDyObj.set(fieldKey, null);
				} else {
					DynamicObject basedata = basedataDyobjs.get(0);
					// 薪资档案、员工直接填充，其余需数据状态为“已审核”且使用状态为“可用”
					if (SALARYFILE.equals(fieldKey) || EMPLOYEE.equals(fieldKey)) {
						entityDyObj.set(fieldKey, basedata);
					} else {
						// Every other single match must have status "C" and enable "1" before it
						// is assigned.
						if (isUseStatusQualified(basedata)) {
							entityDyObj.set(fieldKey, basedata);
						} else {
							SalaryFileImportDataOperate.log(rowIndex + index,
									getBasedataStatusUnqualifiedMsg(rowIndex + index, (DynamicProperty) bdp,
											importPropKey, entityDyObj, fieldKey),
									logger);
						}
					}
				}
			}
		} else {
			// The entity id is missing only when no value for it was collected in the first pass;
			// only required fields are then reported and cleared.
			if (basedataProp.isMustInput()) {
				SalaryFileImportDataOperate.log(rowIndex + index,
						getBasedNoMatchMsg(rowIndex + index, (DynamicProperty) bdp, importPropKey, entityDyObj,
								fieldKey),
						logger);
				entityDyObj.set(fieldKey, null);
			}
		}
	}

	/**
	 * Multi-select counterpart: the import value is a comma-separated list and the field receives
	 * a collection of all matched records.
	 */
	private static void fillMulBasedataToEntity(String fieldKey, JSONObject entityJson, DynamicObject entityDyObj,
			int rowIndex, ImportLogger logger,
			Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, MulBasedataProp bdp, int index) {
		JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
		if (basedataJson == null) {
			return;
		}
		String importPropKey = basedataJson.getString("importprop");

		MulBasedataProp basedataProp = (MulBasedataProp) bdp;
		String basedataEntityId = basedataProp.getBaseEntityId();
		Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
		if (null != importPropVals) {
			Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
			if (null != basedataValsMap) {
				String basedataVal = basedataJson.getString(importPropKey);
				// The split does no trimming, so "A, B" looks up "A" and " B".
				List<String> list = Arrays.asList(basedataVal.split(","));
				DynamicObjectCollection basedataDyobjs = new DynamicObjectCollection();
				basedataValsMap.forEach((k, val) -> {
					if (list.contains(k)) {
						basedataDyobjs.addAll(val);
					}
				});

				// Each listed value must contribute exactly as many records as it has entries; for
				// "A,B" where only A is found, 1 record against 2 values reports no match and
				// clears the field.
				if (list.size() != basedataDyobjs.size()) {
					SalaryFileImportDataOperate.log(rowIndex + index,
							getBasedNoMatchMsg(rowIndex + index, (DynamicProperty) bdp, importPropKey, entityDyObj,
									fieldKey),
							logger);
					entityDyObj.set(fieldKey, null);
				} else {
					// 数据状态为“已审核”且使用状态为“可用”的才能作为基础资料的数据填充到动态对象
					boolean isMatch = basedataDyobjs.stream().anyMatch(basedata -> !isUseStatusQualified(basedata));
					// 存在不合格数据时不填充
					if (isMatch) {
						SalaryFileImportDataOperate.log(rowIndex + index,
								getBasedataStatusUnqualifiedMsg(rowIndex + index, (DynamicProperty) bdp, importPropKey,
										entityDyObj, fieldKey),
								logger);
						entityDyObj.set(fieldKey, null);
					} else {
						entityDyObj.set(fieldKey, basedataDyobjs);
					}
				}
			}
		} else {
			if (basedataProp.isMustInput()) {
				SalaryFileImportDataOperate.log(rowIndex + index,
						getBasedNoMatchMsg(rowIndex + index, (DynamicProperty) bdp, importPropKey, entityDyObj,
								fieldKey),
						logger);
				entityDyObj.set(fieldKey, null);
			}
		}
	}

	/**
	 * 填充基础资料到子实体
	 *
	 * @param entryFieldKey
	 * @param dynamicObj
	 * @param entryEntityColl
	 * @param entryEntityJson
	 */
	private static void fillBasedataToEntryEntity(String entryFieldKey, DynamicObject dynamicObj,
			DynamicObjectCollection entryEntityColl, JSONObject entryEntityJson,
			Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, int rowIndex,
			ImportLogger logger, int index) {
		// Finds the entry row to resolve by value rather than position: the first entry row whose
		// stored raw value equals the JSON's import value is resolved, and the search stops there.
		DynamicProperty basedataDP;
		for (DynamicObject entryDyObj : entryEntityColl) {
			DynamicObjectType dyObjType = entryDyObj.getDynamicObjectType();
			basedataDP = dyObjType.getProperty(entryFieldKey);
			if (!(basedataDP instanceof BasedataProp)) {
				continue;
			}
			JSONObject basedataJson = entryEntityJson.getJSONObject(entryFieldKey);
			// 基础数据的字段值
			String entryBasedataVal = entryDyObj.getString(entryFieldKey);
			if (basedataJson == null) {
				continue;
			}
			String importPropVal = basedataJson.getString("importprop");
			String basedataVal = basedataJson.getString(importPropVal);
			if (basedataVal.equals(entryBasedataVal)) {
				// 处理对应的基础资料关系
				fillBasedataToEntity(entryFieldKey, entryEntityJson, dynamicObj, entryDyObj, rowIndex, logger,
						basedataValRels, (BasedataProp) basedataDP, index);
				break;
			}
		}
	}

	/**
	 * 装配动态实体，只填充非基础资料字段，基础资料需要根据数据包装装配。
	 *
	 * @param mainEntityType
	 * @param rowInfo
	 *            数据包装
	 * @param baseDataValMap
	 *            用于处理基础资料
	 */
	private static void assemblyDynamicObject(MainEntityType mainEntityType, ImportRowEntity rowInfo,
			Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
		// Creates a fresh instance of the main type and passes every property through
		// fillVal2DynamicObj; entry properties recurse through fillEntryProp.
		DynamicObject dynamicObj = (DynamicObject) mainEntityType.createInstance();
		JSONObject importJsonData = rowInfo.getData();
		int rowIndex = rowInfo.getRowIndex();
		DataEntityPropertyCollection allProps = mainEntityType.getProperties();
		for (IDataEntityProperty dp : allProps) {
			fillVal2DynamicObj(importJsonData, rowIndex, dynamicObj, dp, baseDataValMap, logger);
		}
		// 生成主键
		Long pkId = ORM.create().genLongId(mainEntityType);
		dynamicObj.set("id", pkId);
		// 存储动态对象
		rowInfo.putEntityDyobj(mainEntityType.getName(), dynamicObj);
	}

	/**
	 * 获取单个单据基础资料的主键id
	 *
	 * @param baseDataValMap
	 * @return
	 */
	private static Map<String, Map<String, Map<String, List<DynamicObject>>>> getBasedataRel(
			Map<String, Map<String, List<String>>> baseDataValMap) {
		// Result nesting is base entity id, then import property, then import value, then the
		// records that carry that value.
		Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = new HashMap<>();
		// Entities listed here get the current-history filter in addition to the IN filter.
		List<String> entityFilterList = new ArrayList<>();
		entityFilterList.add("hsas_employee");
		entityFilterList.add("hrpi_employee");
		entityFilterList.add("hsas_personhr");
		entityFilterList.add("hrpi_person");
		entityFilterList.add("hsas_itemgroup");
		entityFilterList.add("hsbs_paysubject");
		entityFilterList.add("hrpi_perbankcard");
		// 薪资档案
		entityFilterList.add("hsas_salaryfile");
		for (Map.Entry<String, Map<String, List<String>>> basedataEntityMap : baseDataValMap.entrySet()) {
			String basedataEntityId = basedataEntityMap.getKey();
			Map<String, List<String>> importPropValMap = basedataEntityMap.getValue();
			if (null != importPropValMap) {
				for (Map.Entry<String, List<String>> importPropKeyMap : importPropValMap.entrySet()) {
					String importPropKey = importPropKeyMap.getKey();
					List<String> basedataValList = importPropKeyMap.getValue();
					// One query per entity and import property pair, except bank cards, which are
					// queried per card number.
					SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(basedataEntityId);
					// IN filter over every collected value for this pair; repeated values from
					// several rows do not change the result.
					final QFilter qFilter = new QFilter(importPropKey, "in", basedataValList);
					// 默认查询id、name、number、status、enable这五个字段
					String selectProperties = "";
					// 薪资档案启用新历史，特殊处理
					if ("hsas_salaryfile".equals(basedataEntityId)) {
						BaseDataHisHelper.addHisCurrFilter(qFilter);
						selectProperties = HSAS_SALARYFILE_BASE_DATA_SELECT_PROPS;
					} else if (entityFilterList.contains(basedataEntityId)) {
						BaseDataHisHelper.addHisCurrFilter(qFilter);
						selectProperties = BASE_DATA_SELECT_PROPS;
					} else {
						selectProperties = BASE_DATA_SELECT_PROPS;
					}
					// Payment method records also carry paycategory.
					if ("hsbs_paymethod".equals(basedataEntityId)) {
						selectProperties += ",paycategory";
					}

					// 薪资档案与员工不加状态过滤条件
					if (!"hsas_salaryfile".equals(basedataEntityId)
							&& !KEY_HRPI_EMLPOYEE.equals(basedataEntityId)) {
						// 查询数据状态为“已审核”、使用状态为“可用”
						QFilter statusFilter = new QFilter("status", "=", "C");
						statusFilter.and(new QFilter("enable", "=", "1"));
						qFilter.and(statusFilter);
					}
					Map<String, List<DynamicObject>> basedataRelMap = new HashMap<>();
					// Bank cards use their own filter of isdelete "0" plus current history, not
					// qFilter, and results are keyed and stored under "bankcardnum"; a field is
					// then matched only when its JSON importprop is "bankcardnum".
					if ("hrpi_perbankcard".equals(basedataEntityId)) {
						// 银行卡账号可能对应多个人员，按卡号逐个查询并带出人员id
						importPropKey = "bankcardnum";
						selectProperties += ",bankcardnum,person.id";
						// Duplicates are removed first so each card number is queried once.
						List<String> distinctValList = basedataValList.stream().distinct().collect(Collectors.toList());
						List<DynamicObject> bankCardDyList = new ArrayList<>(10);
						final QFilter filter = new QFilter("isdelete", "=", "0");
						BaseDataHisHelper.addHisCurrFilter(filter);
						for (String bankCardNum : distinctValList) {
							QFilter bankCardNumFilter = new QFilter(importPropKey, "=", bankCardNum);
							DynamicObject[] bankCardDyArray = serviceHelper.query(selectProperties,
									new QFilter[] { filter, bankCardNumFilter });
							if (bankCardDyArray != null) {
								// 单个查询
								bankCardDyList.addAll(Arrays.asList(bankCardDyArray));
							}
						}
						for (DynamicObject dyObj : bankCardDyList) {
							fillBaseDataRel(basedataRelMap, dyObj, importPropKey);
						}
					} else if (KEY_HRPI_EMLPOYEE.equals(basedataEntityId)) {
						// 工号重复时，取当前日期所在任职期间的员工
						qFilter.and(new QFilter("datastatus", "!=", "-1"));
						// Records with datastatus -1 are excluded, and the query adds work number
						// and validity dates so repeated work numbers can be told apart.
						DynamicObject[] basedataDyObjs = serviceHelper.query(
								selectProperties + ",empnumber,startdate,enddate", new QFilter[] { qFilter });
						// Grouping is by empnumber, while fillBaseDataRel below keys the records
						// by the import property.
						Map<String, List<DynamicObject>> basedataDyObjsByImportPropKey = Arrays.stream(basedataDyObjs)
								.collect(Collectors.groupingBy(employee -> employee.getString("empnumber")));
						for (Map.Entry<String, List<DynamicObject>> entry : basedataDyObjsByImportPropKey.entrySet()) {
							List<DynamicObject> value = entry.getValue();
							// For a repeated work number, today's date without its time is
							// compared against each record's range; a record counts when startdate
							// is on or before today and enddate is after today, so a record ending
							// today is skipped.
							if (value.size() > 1) {
								DynamicObject tmpDyObj = null;
								try {
									Date date = SWCDateTimeUtils
											.parseDate(SWCDateTimeUtils.format(new Date(), YYYY_MM_DD));
									for (DynamicObject dynamicObject : value) {
										Date startDate = dynamicObject.getDate("startdate");
										Date endDate = dynamicObject.getDate("enddate");
										if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) < 0) {
											tmpDyObj = dynamicObject;
											break;
										}
									}
									// When no record's range covers today, the value is left out
									// of the map and rows using it later report no match.
									if (tmpDyObj != null) {
										fillBaseDataRel(basedataRelMap, tmpDyObj, importPropKey);
									}
								} catch (ParseException e) {
									LOGGER.error("parseDate exception");
								}
							} else {
								// A single record is used without any date check.
								DynamicObject tmpDyObj = value.get(0);
								fillBaseDataRel(basedataRelMap, tmpDyObj, importPropKey);
							}
						}
					} else {
						DynamicObject[] basedataDyObjs = serviceHelper.query(selectProperties, new QFilter[] { qFilter });
						for (DynamicObject dyObj : basedataDyObjs) {
							fillBaseDataRel(basedataRelMap, dyObj, importPropKey);
						}
					}
					Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels
							.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
					// Each entity keeps one map per import property, so fields using different
					// import properties for the same entity are kept side by side.
					importPropVals.put(importPropKey, basedataRelMap);
				}
			}
		}
		return basedataValRels;
	}

	/**
	 * 填充基础资料映射数据
	 *
	 * @param basedataRelMap
	 * @param dyObj
	 * @param importPropKey
	 */
	private static void fillBaseDataRel(Map<String, List<DynamicObject>> basedataRelMap, DynamicObject dyObj,
			String importPropKey) {
		// Records are grouped by their value of the import property; repeated values build lists
		// of more than one record, which later triggers the not-unique message.
		List<DynamicObject> exsitDyObjList = basedataRelMap.get(dyObj.getString(importPropKey));
		if (null == exsitDyObjList) {
			exsitDyObjList = new ArrayList<>();
			exsitDyObjList.add(dyObj);
		} else {
			exsitDyObjList.add(dyObj);
		}
		basedataRelMap.put(dyObj.getString(importPropKey), exsitDyObjList);
	}

	/**
	 *
	 * 将导入数据填充到动态对象中，基础资料只记录导入值
	 *
	 * @param importJsonData
	 * @param rowIndex
	 * @param dynamicObj
	 * @param dp
	 * @param baseDataValMap
	 *            用于处理基础资料
	 */
	private static void fillVal2DynamicObj(JSONObject importJsonData, int rowIndex, DynamicObject dynamicObj,
			IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
		// Dispatches on the property type; a non-empty import value is converted for the type, and
		// an empty one gets audit or default values.
		String fieldKey = dp.getName();
		// For base-data and entry fields, getString returns the nested JSON as text, so it counts
		// as non-empty whenever the JSON is present.
		String fieldVal = importJsonData.getString(fieldKey);

		if (SWCStringUtils.isNotEmpty(fieldVal)) {
			// 如果是文本字段或者下拉
			if (dp instanceof LargeTextProp || dp instanceof VarcharProp || dp instanceof MuliLangTextProp
					|| dp instanceof TextProp || dp instanceof ComboProp) {
				// Multi-language text arrives as a JSON object of locale to text and becomes a
				// LocaleString.
				if (dp instanceof MuliLangTextProp) {
					Map<String, String> muliLangTextMap = JSONObject.parseObject(
							importJsonData.getJSONObject(fieldKey).toJSONString(),
							new TypeReference<Map<String, String>>() {
							});
					dynamicObj.set(fieldKey, LocaleString.fromMap(muliLangTextMap));
				} else {
					dynamicObj.set(fieldKey, fieldVal);
				}
			} else if (dp instanceof DecimalProp) {
				// 如果是数值字段
				fillDecimalProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, dp);
			} else if (dp instanceof DateProp) {
				// 日期类型的字段转换
				fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD, dp);
			} else if (dp instanceof DateTimeProp) {
				fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD_HH_MM_SS, dp);
				// 布尔字段的转化.
			} else if (dp instanceof BooleanProp) {
				// Only the exact string "true" gives TRUE; "1", "TRUE" or "yes" all give FALSE.
				if (SWCStringUtils.equals(fieldVal, "true")) {
					dynamicObj.set(fieldKey, Boolean.TRUE);
				} else {
					dynamicObj.set(fieldKey, Boolean.FALSE);
				}
			} else if (dp instanceof BasedataProp) {
				// Base-data fields only record their value here; the lookup happens after all rows
				// are assembled.
				fillBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
			} else if (dp instanceof MulBasedataProp) {
				fillMulBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
			} else if (dp instanceof EntryProp) {
				// 处理分录
				fillEntryProp(fieldVal, rowIndex, dynamicObj, fieldKey, baseDataValMap, logger);
			} else if (dp instanceof LongProp) {
				// 处理Long类型字段
				try {
					// A value that is not a whole number, such as "12.5", logs a format error and
					// leaves the field unset by this call.
					dynamicObj.set(fieldKey, Long.valueOf(fieldVal));
				} catch (NumberFormatException e) {
					logFormatError(rowIndex, logger, dp);
				}
			}
		} else if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
			// An empty creation or modification date is filled with the current time.
			dynamicObj.set(fieldKey, new Date());
		} else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
			// An empty creator or modifier is filled with the current user id.
			dynamicObj.set(fieldKey, RequestContext.get().getUserId());
		} else if (dp instanceof FieldProp) {
			// payrate不使用默认值
			if ("payrate".equals(fieldKey)) {
				// payrate stays null when empty instead of taking the property default.
				dynamicObj.set(fieldKey, null);
			} else {
				// Any other empty field takes its property's default value.
				dynamicObj.set(fieldKey, ((FieldProp) dp).getDefValue());
			}
		}
	}

	/**
	 * 基础资料字段赋值，并记录导入值
	 *
	 * @param fieldKey
	 * @param importJsonData
	 * @param dynamicObj
	 * @param dp
	 * @param baseDataValMap
	 */
	private static void fillBasedataProp(String fieldKey, JSONObject importJsonData, DynamicObject dynamicObj,
			IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap) {
		// Records the import value under the base entity id and import property for the batch
		// query, and stores the raw value in the field; fillBasedataToEntryEntity later finds
		// entry rows by this stored value.
		JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
		String importProp = basedataJson.getString("importprop");
		String basedataVal = basedataJson.getString(importProp);
		String basedataEntityId = ((BasedataProp) dp).getBaseEntityId();
		Map<String, List<String>> importPropValMap = baseDataValMap.computeIfAbsent(basedataEntityId,
				k -> new HashMap<>());
		List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
		// Values are appended without removing duplicates.
		basedataValList.add(basedataVal);
		dynamicObj.set(fieldKey, basedataVal);
	}

	/**
	 * 多选基础资料赋值
	 *
	 * @param fieldKey
	 * @param importJsonData
	 * @param dynamicObj
	 * @param dp
	 * @param baseDataValMap
	 */
	private static void fillMulBasedataProp(String fieldKey, JSONObject importJsonData, DynamicObject dynamicObj,
			IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap) {
		// Each comma-separated part is recorded for the query, and the field temporarily holds the
		// list of strings until fillMulBasedataToEntity replaces it.
		JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
		String importProp = basedataJson.getString("importprop");
		String basedataVal = basedataJson.getString(importProp);
		String basedataEntityId = ((MulBasedataProp) dp).getBaseEntityId();
		Map<String, List<String>> importPropValMap = baseDataValMap.computeIfAbsent(basedataEntityId,
				k -> new HashMap<>());
		List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
		List<String> list = Arrays.asList(basedataVal.split(","));
		basedataValList.addAll(list);
		dynamicObj.set(fieldKey, list);
	}

	/**
	 * 分录实体赋值
	 *
	 * @param fieldVal
	 * @param rowIndex
	 * @param dynamicObj
	 * @param fieldKey
	 * @param baseDataValMap
	 */
	private static void fillEntryProp(String fieldVal, int rowIndex, DynamicObject dynamicObj, String fieldKey,
			Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
		// Each array element becomes a new entry object of the collection's type, filled through
		// fillVal2DynamicObj, so nested entries recurse the same way.
		JSONArray entryJsonArr = JSONArray.parseArray(fieldVal);
		DynamicObjectCollection entryEntityColl = dynamicObj.getDynamicObjectCollection(fieldKey);
		DynamicObjectType entryType = null;
		DynamicObject entryDyObj = null;
		int size = entryJsonArr.size();
		for (int i = 0; i < size; i++) {
			JSONObject entryJson = entryJsonArr.getJSONObject(i);
			entryType = entryEntityColl.getDynamicObjectType();
			entryDyObj = new DynamicObject(entryType);
			// 遍历分录实体的属性
			for (IDataEntityProperty idp : entryType.getProperties()) {
				// 如果是id，则不进行操作
				if ("id".equals(idp.getName())) {
					// Entry ids are not taken from the import data and are not generated here.
					continue;
				}
				fillVal2DynamicObj(entryJson, rowIndex, entryDyObj, idp, baseDataValMap, logger);
			}
			// seq is 1-based and follows array order, so the third element gets seq 3.
			entryDyObj.set("seq", i + 1);
			entryEntityColl.add(entryDyObj);
		}
	}

	/**
	 * 数值字段赋值
	 *
	 * @param fieldKey
	 * @param fieldVal
	 * @param dynamicObj
	 * @param rowIndex
	 * @param logger
	 * @param dp
	 */
	private static void fillDecimalProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex,
			ImportLogger logger, IDataEntityProperty dp) {
		try {
			// A value such as "1,000" is rejected by BigDecimal, so the error is logged and the
			// field is not set by this call.
			dynamicObj.set(fieldKey, new BigDecimal(fieldVal));
		} catch (NumberFormatException e) {
			logFormatError(rowIndex, logger, dp);
		}

	}

	/**
	 * Logs against the row that the field's value is not in its number format.
	 */
	private static void logFormatError(int rowIndex, ImportLogger logger, IDataEntityProperty dp) {
		// The message's {0} placeholder is filled with the field's localized display name.
		String msg = ResManager.loadKDString("数据格式错误：{0}", "SalaryFileImportDataConvert2DyObj_6",
				"swc-hsas-business", new Object[] {});
		SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()),
				logger);
	}

	/**
	 * 根据传入的日期格式去转化数据
	 *
	 * @param fieldName
	 * @param fieldVal
	 * @param resultObj
	 * @param rowIndex
	 */
	private static void fillDateProp(String fieldName, String fieldVal, DynamicObject resultObj, int rowIndex,
			ImportLogger logger, String fmt, IDataEntityProperty dp) {
		try {
			// fmt is the date-only pattern for date fields and the date-and-time pattern for
			// date-time fields; on failure the field is not set and the row gets an error.
			resultObj.set(fieldName, SWCDateTimeUtils.parseDate(fieldVal, fmt));
		} catch (ParseException e) {
			String msg = ResManager.loadKDString("日期转换错误：{0}。", "SalaryFileImportDataConvert2DyObj_0",
					"swc-hsas-business", new Object[] {});
			SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()),
					logger);
		}
	}

	/**
	 * 返回基础资料数据不存在或不符合筛选条件的提示
	 *
	 * @param rowIndex
	 * @param importProp
	 * @param dyobj
	 * @return
	 */
	private static String getBasedNoMatchMsg(int rowIndex, DynamicProperty dp, String importProp, DynamicObject dyobj,
			String fieldId) {
		// Arguments are the field's display name, the label of the import property and the raw
		// value currently stored in the field.
		return MessageFormat.format(ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：{1}“{2}”。",
				"SalaryFileImportDataConvert2DyObj_1", "swc-hsas-business", new Object[] {}),
				dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
	}

	/**
	 * 返回基础资料数据状态或使用状态不合格的提示
	 *
	 * @param rowIndex
	 * @param importProp
	 * @param dyobj
	 * @return
	 */
	public static String getBasedataStatusUnqualifiedMsg(int rowIndex, DynamicProperty dp, String importProp,
			DynamicObject dyobj, String fieldId) {
		// Same arguments as the no-match message, used when a matched record fails the status
		// rule.
		return MessageFormat.format(ResManager.loadKDString("基础资料({0})数据状态不等于“已审核”或使用状态不等于“可用”：{1}“{2}”。",
				"SalaryFileImportDataConvert2DyObj_2", "swc-hsas-business", new Object[] {}),
				dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId)); // 基础资料({0})数据状态不等于“已审核”或使用状态不等于“可用”
	}

	/**
	 * 返回基础资料数据不唯一的提示
	 *
	 * @param rowIndex
	 * @param importProp
	 * @param basedataDyObjs
	 * @return
	 */
	public static String getDuplicateDataErrorMsg(int rowIndex, DynamicProperty dp, String importProp,
			List<DynamicObject> basedataDyObjs) {
		// The duplicated value is read from the first matched record, since all records in the
		// list share it.
		return MessageFormat.format(ResManager.loadKDString("{0}：值“{1}”在系统中不唯一。",
				"SalaryFileImportDataConvert2DyObj_3", "swc-hsas-business", new Object[] {}),
				dp.getDisplayName(), basedataDyObjs.get(0).getString(importProp)); // {0}：值“{1}”在系统中不唯一
	}

	/**
	 * 返回导入限定属性显示名
	 *
	 * @param importProp
	 * @return
	 */
	public static String getImportPropDisName(String importProp) {
		// Only "number" and "name" get labels; any other import property gives an empty label.
		if (SWCStringUtils.equals(importProp, "number")) {
			return ResManager.loadKDString("编码", "SalaryFileImportDataConvert2DyObj_4",
					"swc-hsas-business", new Object[] {});
		} else if (SWCStringUtils.equals(importProp, "name")) {
			return ResManager.loadKDString("名称", "SalaryFileImportDataConvert2DyObj_5",
					"swc-hsas-business", new Object[] {});
		}
		return "";
	}

	/**
	 * 校验基础资料的 <br>
	 * 数据状态是否等于“已审核” <br>
	 * 使用状态是否等于“可用”
	 *
	 * @param basedata
	 * @return true:是合格的
	 */
	public static boolean isUseStatusQualified(DynamicObject basedata) {
		// Both conditions must hold, so status "C" with enable "0" is not qualified, and neither
		// is status "A" with enable "1".
		boolean isQualified = true;
		if (!SWCStringUtils.equals(basedata.getString("status"), "C")
				|| !SWCStringUtils.equals(basedata.getString("enable"), "1")) {
			isQualified = false;
		}
		return isQualified;
	}
}
