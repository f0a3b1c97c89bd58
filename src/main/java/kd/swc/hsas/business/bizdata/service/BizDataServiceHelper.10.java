package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataServiceHelper {

    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    /**
     * Validates one business-data value per entry of params against its business item and returns
     * {success=true, message=null, result=list}; success is always true here, and each entry's own
     * outcome is in its status (1 pass, 0 fail), errorcode and errormsg.
     */
    public Map<String, Object> validateDataValue(List<Map<String, Object>> params,
                                                 Map<Long, DynamicObject> bizItemPropMap) {
        log.info("validateDataValue params is :{}", String.valueOf(JSON.toJSON(params)));
        // 批量查询业务项
        Set<Long> bizItemIdSet = new HashSet<>(16);
        Set<Long> usedCurrencySet = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            // 业务项id
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            bizItemIdSet.add(bizItemId);
            // 币别id
            Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
            usedCurrencySet.add(usedCurrencyId);
        }
        // 业务项
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String selectField = "id, datatype,datatype.id, datalength, minvalue, "
                + "isminvalnull, maxvalue, ismaxvalnull, earliestdate, lastdate, scalelimit, "
                + "currency,bizitempropentry.bizitemprop";
        // Only audited (status C), enabled items within the classification filter are loaded; an
        // id missing from the result is reported as 1021 below.
        QFilter filter = new QFilter("id", "in", bizItemIdSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and(BizDataHelper.getClassificationFilter());
        DynamicObject[] bizItemColl = helper.query(selectField, new QFilter[]{filter});
        Map<Long, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItemObj : bizItemColl) {
            bizItemMap.put(bizItemObj.getLong("id"), bizItemObj);
        }
        // 币别
        helper.setEntityName("bd_currency");
        String selectFields = "id,amtprecision";
        DynamicObject[] currencyColl = helper.queryOriginalArray(selectFields, new QFilter[]{new QFilter(
                "id", "in", usedCurrencySet)});
        Map<Long, DynamicObject> useCurrencyMap = new HashMap<>(currencyColl.length);
        for (DynamicObject currency : currencyColl) {
            useCurrencyMap.put(currency.getLong("id"), currency);
        }
        List<Map<String, Object>> resultList = new ArrayList<>(params.size());
        Map<String, Object> resultMap = null;
        // 校验逻辑
        for (Map<String, Object> param : params) {
            String bizDataCode = MapUtils.getString(param, "bizdatacode");
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            // 1 校验成功 0 校验失败
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            // 业务项
            DynamicObject bizItemObj = bizItemMap.get(bizItemId);
            // An item not found by the filtered query fails with 1021 and skips all further checks
            // for this entry.
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resultList.add(resultMap);
                continue;
            }
            long dataTypeId = bizItemObj.getLong("datatype.id");
            // 业务项数据值
            String value = MapUtils.getString(param, "value");
            // 校验结果
            String errorCode = null;
            String errorMsg = null;
            List<Map<String, Object>> propErrorInfo = null;
            // 校验结果
            boolean checkResult = true;
            // The result map is rebuilt here, so the one filled above only matters for the
            // missing-item path that continues before this point.
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            // 1 校验成功 0 校验失败
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            /** 是否需要解密 **/
            String dataValue = value;
            // A null isencrypted counts as plain text; only an explicit true triggers decoding,
            // and a decode failure is reported as 1091 with no further checks.
            if (null != param.get("isencrypted")
                    && MapUtils.getBoolean(param, "isencrypted")) {
                // 需要解密则进行解密
                try {
                    dataValue = Encrypters.decode(value);
                } catch (Exception e) {
                    // 业务数据值为非密文
                    resultMap.put("status", 0);
                    resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    resultList.add(resultMap);
                    continue;
                }
            }
            /** 文本型 **/
            if (dataTypeId == 1030L) {
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }
                if (checkResult) {
                    // 获取长度限制
                    int dataLength = bizItemObj.getInt("datalength");
                    // 判断业务项数据值长度是否超过长度限制
                    if (dataValue.length() > dataLength) {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1090.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1090.getDesc();
                        checkResult = false;
                    }
                }
            } else if (dataTypeId == 1010L) {
                /** 数字型 **/
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }
                if (checkResult) {
                    BigDecimal decimalValue = null;
                    boolean flag = true;
                    try {
                        decimalValue = new BigDecimal(dataValue);
                    } catch (Exception e) {
                        flag = false;
                    } finally {
                        // 判断业务项值是否是数字
                        if (flag) {
                            // The scale check runs on the original string, not the BigDecimal, and
                            // must pass before the min/max check; a scale failure gives 1096, a
                            // bound failure 1092.
                            checkResult = checkNumScaleLimit(bizItemObj, dataValue);
                            if (checkResult) {
                                // 校验大小边界
                                checkResult = checkMaxAndMinValue(bizItemObj, decimalValue);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1092.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1092.getDesc();
                                }
                            } else {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1096.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1096.getDesc();
                            }
                        } else {
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                            checkResult = false;
                        }
                    }
                }
            } else if (dataTypeId == 1050L) {
                /** 日期型 **/
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }
                if (checkResult) {
                    Date dateValue = null;
                    boolean flag = true;
                    try {
                        // A value must first pass validDateEffecitive and then parse as
                        // yyyy-MM-dd; either failing, or a ParseException, gives 1091.
                        if (!SWCDateTimeUtils.validDateEffecitive(dataValue)) {
                            flag = false;
                        } else {
                            dateValue = SWCDateTimeUtils.parseDate(dataValue, "yyyy-MM-dd");
                        }
                    } catch (ParseException e) {
                        // 判断业务数据日期格式是否正确
                        flag = false;
                    } finally {
                        if (!flag) {
                            checkResult = false;
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        } else {
                            // 校验日期边界
                            checkResult = checkDateEarlistAndLastValue(bizItemObj, dateValue);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1093.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1093.getDesc();
                            }
                        }
                    }
                }
            } else if (dataTypeId == 1020L) {
                /** 货币型 **/
                BigDecimal decimalValue = null;
                boolean flag = true;
                try {
                    decimalValue = new BigDecimal(dataValue);
                } catch (Exception e) {
                    // 判断业务数据值是否是数字
                    flag = false;
                } finally {
                    if (flag) {
                        // 校验币别是否必填
                        Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
                        checkResult = checkCurrencyMustInput(usedCurrencyId);
                        if (!checkResult) {
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1094.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1094.getDesc();
                        } else {
                            DynamicObjectCollection currencys = bizItemObj.getDynamicObjectCollection("currency");
                            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
                            for (DynamicObject currencyObj : currencys) {
                                // The item's currency entries are keyed by the id of their
                                // fbasedataid base-data reference, so the range check compares
                                // against those ids.
                                currencyMap.put(currencyObj.getDynamicObject("fbasedataid")
                                        .getLong("id"), currencyObj);
                            }
                            // 校验币别是否在业务项范围
                            checkResult = checkCurrencyRange(usedCurrencyId, currencyMap);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1095.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1095.getDesc();
                            } else {
                                // 校验币别精度
                                checkResult = checkCurrencyPrecision(dataValue, checkResult, usedCurrencyId, useCurrencyMap);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1097.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1097.getDesc();
                                }
                            }
                        }
                    } else {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        checkResult = false;
                    }
                }
            }
            // Property data is checked only after the value passed, so a value error always takes
            // priority over property errors.
            if (checkResult) {
                // 校验属性
                List<Map<String, Object>> propDataList = (List<Map<String, Object>>) param.get("propdatalist");
                if (propDataList != null && propDataList.size() > 0) {
                    Map<String, Object> retMap = checkPropDataValue(propDataList, bizItemObj, bizItemPropMap);
                    // checkPropDataValue is expected to return a non-null Boolean under
                    // checkResult; a missing key would fail on unboxing.
                    checkResult = (Boolean) retMap.get("checkResult");
                    if (!checkResult) {
                        errorCode = (String) retMap.get("errorCode");
                        errorMsg = (String) retMap.get("errorMsg");
                        propErrorInfo = (List<Map<String, Object>>) retMap.get("propErrorInfo");
                    }
                }
            }
            // Any other data type id leaves checkResult true, so such values pass unless their
            // property data fails.
            if (!checkResult) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", errorCode);
                resultMap.put("errormsg", errorMsg);
                // propErrorInfo is added only when the property check returned a non-empty list;
                // value failures never carry it.
                if (propErrorInfo != null && propErrorInfo.size() > 0) {
                    resultMap.put("propErrorInfo", propErrorInfo);
                }
            }
            resultList.add(resultMap);
        }

        Map<String, Object> result = new HashMap<>(3);
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("result", resultList);
        log.info("validateDataValue result is :{}", String.valueOf(JSON.toJSON(result)));
        return result;
    }


}
