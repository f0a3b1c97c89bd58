/*
 * Builds bank-offer export data from pay-detail records and, when template columns ask for them,
 * person records. getExportData collects the fields each column selects and records the
 * amount-typed ones in the shared data-type table. It then queries pay details in batches of 2000
 * ids, together with the matching person rows for each batch. checkPayDetailExportByTpl checks
 * each pay detail against the template's currency and amount limit and each column's null and
 * length rules, writing column values into the data table by id and seq. Header values are written
 * only for rows whose columns all pass, and errors from every batch are added to the fetch DTO at
 * the end.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.excel.DataTypeEnum;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * “银行发放设置”字段取值
 *
 */
public class FieldExportSource extends BaseExportSource {

	/**
	 * Columns reading hsas_bankofferexport feed the pay-detail query, and columns reading
	 * hsas_bankofferexport_person feed the person query. Any person column also adds the person id
	 * to the pay-detail query, which is how the two result sets are joined later.
	 */
	@Override
	public void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFiledDTO) {
		Set<String> fileHeadSet = getFileHeadSet();
		List<Long> payDetailIds = fetchDTO.getPayDetailIds();
		Set<String> filedPayDetailSet = new HashSet<>(16);
		Set<String> filedPersonSet = new HashSet<>(16);
		// 查询工资明细需要的字段
		exportFiledDTO.forEach(data -> {
			String fieldQueryTable = data.getFieldQueryTable();
			if ("hsas_bankofferexport".equals(fieldQueryTable)) {
				filedPayDetailSet.add(data.getFieldSelect());
				// The seq of the payamount column is handed to the fetch DTO as its limit seq.
				if ("payamount".equals(data.getFieldSelect())) {
					fetchDTO.setLimitSeq(data.getSeq());
				}
				// An amount column is queried with its currency field: calamount with calcurrency,
				// oriamount with oricurrency.
				if ("calamount".equals(data.getFieldSelect())) {
					filedPayDetailSet.add("calcurrency");
				}
				if ("oriamount".equals(data.getFieldSelect())) {
					filedPayDetailSet.add("oricurrency");
				}
			}
			if ("hsas_bankofferexport_person".equals(fieldQueryTable)) {
				// 额外查询人员id
				filedPayDetailSet.add("salaryfilehis.person.id");
				filedPersonSet.add(data.getFieldSelect());
			}
		});

		// 获取字段数据类型
		HashBasedTable<String, String, String> filedDataTypeTable = fetchDTO.getFiledDataTypeTable();
		// Types are read before paycurrency, salaryitem and the header fields are added, so those
		// extra fields get no entry unless a column also selects them.
		getFiledDataType(filedDataTypeTable, "hsas_bankofferexport", filedPayDetailSet);
		getFiledDataType(filedDataTypeTable, "hsas_bankofferexport_person", filedPersonSet);

		// 额外查询字段-发放币种、薪酬项目及表头字段
		filedPayDetailSet.add("paycurrency");
		filedPayDetailSet.add("salaryitem");
		filedPayDetailSet.addAll(fileHeadSet);
		HashBasedTable<Long, String, Object> headTable = fetchDTO.getHeadTable();
		HashBasedTable<Long, Integer, Object> dataTable = fetchDTO.getDataTable();
		List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(10);
		// Each batch of up to 2000 ids runs one pay-detail query and at most one person query,
		// which keeps the "in" filters bounded.
		List<List<Long>> splitPayDetailIdList = SWCListUtils.split(payDetailIds, 2000);
		for (List<Long> splitPayDetailIds : splitPayDetailIdList) {
			DynamicObject[] payDetailData = getPayDetailData(filedPayDetailSet, splitPayDetailIds);
			Map<Long, DynamicObject> personDataMap = null;
			// With no person columns the person query is skipped and personDataMap stays null;
			// getValueByQueryTable then returns "" for person columns.
			if (!filedPersonSet.isEmpty()) {
				Set<Long> personIds = new HashSet<>(16);
				for (DynamicObject payDetail : payDetailData) {
					personIds.add(payDetail.getLong("salaryfilehis.person.id"));
				}
				personDataMap = getPersonDataMap(filedPersonSet, personIds);
			}

			// errorDTOS is shared by all batches and is handed to the fetch DTO once, after the
			// loop.
			checkPayDetailExportByTpl(payDetailData, personDataMap, exportFiledDTO, dataTable, headTable, errorDTOS);
		}
		fetchDTO.addExportErrorDTOS(errorDTOS);
	}

	/**
	 * 获取字段类型
	 *
	 * @param filedDataTypeTable 缓存字段类型table
	 * @param number        获取字段类型的表
	 * @param filedSet      字段集合
	 */
	private void getFiledDataType(HashBasedTable<String, String, String> filedDataTypeTable, String number, Set<String> filedSet) {
		// The loop walks the entity's own properties, so a selected name that matches no property,
		// such as a dotted path, gets no entry. A matching amount property is recorded as
		// BIG_DECIMAL and any other matching property as an empty string.
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(number).getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			if (!filedSet.contains(name)) {
				continue;
			}
			String filedDataType = "";
			if (property instanceof AmountProp) {
				filedDataType = DataTypeEnum.BIG_DECIMAL.name();
			}
			filedDataTypeTable.put(number, name, filedDataType);
		}
	}

	/**
	 * 获取ID分录信息
	 *
	 * @param filedList      字段集合
	 * @param payDetailIds   ID分录信息
	 * @return 工资明细数据
	 */
	private DynamicObject[] getPayDetailData(Set<String> filedList, List<Long> payDetailIds) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferexport");
		QFilter filter = new QFilter("id", "in", payDetailIds);
		// Only the fields in the set are selected, joined with commas, for the pay details whose
		// id is in the batch.
		return helper.query(String.join(",", filedList), new QFilter[]{filter});
	}

	/**
	 * 从hrp查询人员信息
	 *
	 * @param filedList 字段集合
	 * @param personIds 人员ID集合
	 */
	private Map<Long, DynamicObject> getPersonDataMap(Set<String> filedList, Set<Long> personIds) {
		QFilter filter = new QFilter("id", "in", personIds);
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_bankofferexport_person");
		DynamicObjectCollection personData = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType,
				String.join(",", filedList), new QFilter[]{filter}, "");
		Map<Long, DynamicObject> personDataMap = new HashMap<>(16);
		for (DynamicObject person : personData) {
			// Person rows are keyed by their id; if two rows share an id, the later one wins.
			personDataMap.put(person.getLong("id"), person);
		}
		return personDataMap;
	}

	private void checkPayDetailExportByTpl(DynamicObject[] payDetails, Map<Long, DynamicObject> personDataMap, List<BankOfferExportFiledDTO> exportFiledDTO, HashBasedTable<Long, Integer, Object> dataTable, HashBasedTable<Long, String, Object> headTable, List<BankOfferExportErrorDTO> errorDTOS) {
		// 拿到对应模板
		DynamicObject bankOfferTpl = getBankOfferTpl();
		// 表头信息
		Set<String> fileHeadSet = getFileHeadSet();
		DynamicObject currency = bankOfferTpl.getDynamicObject("currencyid");
		String limitContent = bankOfferTpl.getString("limitcontent");
		// The pay amount is checked against limitamount only when limitcontent is "3".
		boolean isAmount = "3".equals(limitContent);
		BigDecimal limitAmount = bankOfferTpl.getBigDecimal("limitamount");
		for (DynamicObject payDetail : payDetails) {
			Long id = payDetail.getLong("id");
			// 事前校验
			DynamicObject payCurrency = payDetail.getDynamicObject("paycurrency");
			// A pay detail rejected here is skipped whole, so it gets no data or header values.
			if (BankOfferHelper.isNotSamePayCurrency(currency, payCurrency, payDetail, errorDTOS)) {
				continue;
			}

			if (isAmount) {
				BigDecimal payAmount = payDetail.getBigDecimal("payamount");
				if (BankOfferHelper.isLargeLimitAmount(limitAmount, payAmount, payDetail, errorDTOS)) {
					continue;
				}
			}

			StringBuilder errorMsg = new StringBuilder();
			// After a column fails, the loop still checks the remaining columns, so errorMsg
			// gathers every failure for the row. Once the flag is false, no later column of that
			// row is written to dataTable.
			Boolean isEnableExport = Boolean.TRUE;
			for (BankOfferExportFiledDTO dto : exportFiledDTO) {
				String filedName = dto.getFieldName();
				String fieldQueryTable = dto.getFieldQueryTable();
				// Only columns with field source "2" are filled here; any other source is left to
				// other export sources.
				if ("2".equals(dto.getFieldSource())) {
					// 来源字段
					String fieldSelect = dto.getFieldSelect();
					String fieldValue = dto.getFieldValue();
					Object payDetailObjValue = getValueByQueryTable(fieldQueryTable, fieldSelect, payDetail, personDataMap);

					Boolean isCanNull = dto.getNull();
					// Columns that allow null skip the null check entirely.
					if (!isCanNull && BankOfferHelper.isNull(payDetailObjValue, filedName, fieldValue, errorMsg)) {
						isEnableExport = Boolean.FALSE;
						continue;
					}
					Object payDetailValue = BankOfferHelper.getPayDetailValueString(payDetailObjValue, fieldSelect, payDetail);
					// 获取字段对应值
					String payDetailValueString;
					if (payDetailObjValue instanceof BigDecimal) {
						// BigDecimal values use plain notation, so 1E+3 is rendered as "1000"
						// rather than in exponent form.
						payDetailValueString = ((BigDecimal) payDetailValue).toPlainString();
					} else {
						payDetailValueString = payDetailValue == null ? "" : payDetailValue.toString();
					}

					// 校验是否千分位
					Boolean showThousandth = dto.getShowThousandth();
					// Separators are added before the length check, so they count toward the field
					// length.
					if (showThousandth) {
						payDetailValueString = BankOfferHelper.fmtMicrometer(payDetailValueString);
					}

					// 字段长度判断
					int fieldLength = dto.getFieldLength();
					String fieldName = dto.getFieldName();
					// A field length of 0 means the column has no length limit.
					if (0 != fieldLength
							&& BankOfferHelper.isNotRightFiledLength(payDetailValueString, fieldValue, fieldName, fieldLength, errorMsg)) {
						isEnableExport = Boolean.FALSE;
						continue;
					}

					if (isEnableExport) {
						// The converted object is stored, not the formatted string, so plain
						// notation and separators only affect the length check. A null value is
						// stored as "".
						dataTable.put(id, dto.getSeq(), payDetailValue == null ? "" : payDetailValue);
					}
				}
			}

			if (isEnableExport) {
				// 放福利工资表头数据-一定放到最后面，这样如果校验不通过，就不会有数据缺失
				setFieldDataMap(payDetail, fileHeadSet, headTable);
			} else {
				// A row that fails gets one error entry built from all the messages gathered for
				// its columns.
				BankOfferHelper.getFiledLengthErrorDTO(errorMsg, id, errorDTOS);
			}
		}
	}

	/**
	 * 查询表头信息并缓存到map中
	 *
	 * @param payDetail    工资明细数据
	 * @param fieldSet     字段集合
	 */
	private void setFieldDataMap(DynamicObject payDetail, Set<String> fieldSet, HashBasedTable<Long, String, Object> headTable) {
		DynamicObjectType dyObjType = payDetail.getDynamicObjectType();
		Long id = payDetail.getLong("id");
		for (String fileName : fieldSet) {
			// salaryitem is queried only so that its data-round id can be read for payamount, so
			// it is not written as a header value.
			if ("salaryitem".equals(fileName)) {
				continue;
			}

			// The pay amount is scaled to the pay currency's precision, using the rounding mode of
			// the salary item's data round. For example, 12.345 with precision 2 and a half-up
			// mode is stored as the BigDecimal 12.35.
			if ("payamount".equals(fileName)) {
				BigDecimal bigDecimal = payDetail.getBigDecimal(fileName);
				// 发放金额 -根据规则集取舍精度
				long dataRoundId = payDetail.getLong("salaryitem.dataround.id");
				// 发放币种的精度
				bigDecimal = bigDecimal.setScale(payDetail.getInt("paycurrency.amtprecision"), BankOfferHelper.getRoundingMode(dataRoundId));
				headTable.put(id, fileName, bigDecimal);
				continue;
			}

			DynamicProperty dp = dyObjType.getProperty(fileName);
			String value;
			// A field that is not a direct property (a dotted path) or is a basedata property is
			// resolved by name. Two listed paths are read as they are, and the bank category type
			// code is stored as the bank category id, or "" when that id is 0. Any other such
			// field falls back to its ".name" sub-field.
			if (dp == null || dp instanceof BasedataProp) {
				// 特殊字段特殊处理
				switch (fileName) {
					case "agentpaybank.union_number":
					case "paysubjecthis.number":
						value = payDetail.getString(fileName);
						break;
					case "agentpaybank.bank_cate.type_code":
						Long bankCateId = payDetail.getLong("agentpaybank.bank_cate.id");
						value = 0L == bankCateId ? "" : String.valueOf(bankCateId);
						break;
					default:
						value = payDetail.getString(fileName + ".name");
						break;
				}
			} else {
				// Date properties are formatted according to their own field settings.
				if (dp instanceof DateProp) {
					value = SWCInteDateTimeUtil.formatDateByFieldProp(payDetail.getDate(fileName),(DateTimeProp)dp);
				}else{
					value = payDetail.getString(fileName);
				}
			}

			// Empty or null results are stored as "", so every header cell holds a string.
			if (SWCStringUtils.isEmpty(value)) {
				value = "";
			}
			headTable.put(id, fileName, value);
		}
	}

	/**
	 * Returns "" for an unknown query table, for a missing person map, or for a pay detail whose
	 * person was not found, so those cases pass on an empty string and not null.
	 */
	private Object getValueByQueryTable(String fieldQueryTable, String fieldSelect, DynamicObject payDetail, Map<Long, DynamicObject> personDataMap) {
		if ("hsas_bankofferexport".equals(fieldQueryTable)) {
			return payDetail.get(fieldSelect);
		}
		if ("hsas_bankofferexport_person".equals(fieldQueryTable)) {
			if (personDataMap == null) {
				return "";
			}
			// hrp人事信息
			DynamicObject personDetail = personDataMap.get(payDetail.getLong("salaryfilehis.person.id"));
			if (personDetail == null) {
				return "";
			}
			return personDetail.get(fieldSelect);
		}
		return "";
	}
}
