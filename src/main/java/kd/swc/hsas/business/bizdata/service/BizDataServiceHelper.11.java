package kd.swc.hsas.business.bizdata.service;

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
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataServiceHelper {

    /**
     * 校验业务数据属性数据
     *
     * @param propDataList  属性数据明细
     * @param bizItemObj    业务项目
     * @param bizItemPropMap 业务项目包含的业务项目属性
     * @return 校验结果
     */
    private Map<String, Object> checkPropDataValue(List<Map<String, Object>> propDataList, DynamicObject bizItemObj, Map<Long, DynamicObject> bizItemPropMap){
        // The result always has checkResult. On failure it also has errorCode, errorMsg and
        // propErrorInfo, a list of maps keyed by bizitempropid and, where known, the property's
        // name, number and its own errorcode and errormsg.
        Map<String, Object> retMap = new HashMap<>(2);
        retMap.put("checkResult", Boolean.TRUE);
        DynamicObjectCollection entryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        // When an item has no property entries, every input passes, including unknown or duplicate
        // property ids.
        if(entryColl == null || entryColl.size() == 0){
            return retMap;
        }
        // 校验明细属性是否都包含在业务项目下
        Set<Long> entryPoroIdSet = new HashSet<>(entryColl.size());
        for(DynamicObject entryObj : entryColl){
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if(SWCObjectUtils.isEmpty(bizItemPropObj)){
                continue;
            }
            entryPoroIdSet.add(bizItemPropObj.getLong("id"));
        }
        List<Map<String, Object>> propErrorList = new ArrayList<>(propDataList.size());
        // 校验的入参属性是否存在
        for(Map<String, Object> propDataMap : propDataList){
            Long bizitempropid = (Long)propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            if(SWCObjectUtils.isEmpty(bizItemPropObj)){
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorList.add(propErrorMap);
                continue;
            }
            // This marks properties that exist but are not listed in the item's bizitempropentry.
            // The entry above has no name or number because the property could not be found.
            if(!entryPoroIdSet.contains(bizitempropid)){
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                propErrorList.add(propErrorMap);
            }
        }
        // The checks run in stages, and each stage returns early. Unknown or unlisted properties
        // stop the check before the duplicate and value checks, so the later loops can assume
        // every id is in bizItemPropMap.
        if(propErrorList.size() > 0){
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1102.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1102.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }
        // 校验入参属性只能包含一次
        Set<Long> bizItemPropIdSet = new HashSet<>(propDataList.size());
        for(Map<String, Object> propDataMap : propDataList){
            Long bizitempropid = (Long)propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            // The second and later occurrences of an id are each reported, so an id sent three
            // times gives two error entries.
            if(bizItemPropIdSet.contains(bizitempropid)){
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1085.getCode());
                propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1085.getDesc());
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                propErrorList.add(propErrorMap);
            }else{
                bizItemPropIdSet.add(bizitempropid);
            }
        }
        if(propErrorList.size() > 0){
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }
        // Value errors are collected for every property before returning, so one call reports all
        // the bad values at once, not just the first.
        for(Map<String, Object> propDataMap : propDataList){
            Long bizitempropid = (Long)propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            // Only the type ids 1030, 1050 and 1010 get a value check below; a property with any
            // other data type passes with no check of its value.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");//属性数据类型，字符、日期、数值
            String propValue = MapUtils.getString(propDataMap, "propvalue");
            if(dataTypeId == 1030L) {
                // 校验字符串长度
                int dataLength = bizItemPropObj.getInt("datalength");
                // The length check counts UTF-16 chars; for example, with datalength 5, "abcdef"
                // (6) fails and "abcde" passes. A null propvalue throws here.
                if(propValue.length() > dataLength){
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1090.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1090.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            }else if(dataTypeId == 1050L) {
                // 校验日期格式
                Date dateValue = null;
                boolean flag = true;
                try {
                    if(!SWCDateTimeUtils.validDateEffecitive(propValue)){
                        flag = false;
                    }else{
                        dateValue = SWCDateTimeUtils.parseDate(propValue, "yyyy-MM-dd");
                    }
                }catch (ParseException e){
                    flag = false;
                }finally {
                    if(!flag){
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                    }else{
                        // 校验范围值
                        boolean checkResult = checkDateEarlistAndLastValue(bizItemPropObj, dateValue);
                        if(!checkResult){
                            Map<String, Object> propErrorMap = new HashMap<>(16);
                            propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
                            propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1093.getDesc());
                            propErrorMap.put("bizitempropid", bizitempropid);
                            propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                            propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                            propErrorList.add(propErrorMap);
                        }
                    }
                }
            }else if(dataTypeId == 1010L){
                // 校验数值格式
                BigDecimal decimalValue = null;
                boolean flag = true;
                try {
                    decimalValue = new BigDecimal(propValue);
                }catch (Exception e){
                    flag = false;
                }finally {
                    if(flag){
                        // 校验精度，首先检查小数位
                        boolean checkResult = checkNumScaleLimit(bizItemPropObj, propValue);
                        if(checkResult) {
                            // 校验范围值
                            checkResult = checkMaxAndMinValue(bizItemPropObj, decimalValue);
                            if(!checkResult){
                                Map<String, Object> propErrorMap = new HashMap<>(16);
                                propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1092.getCode());
                                propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1092.getDesc());
                                propErrorMap.put("bizitempropid", bizitempropid);
                                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                                propErrorList.add(propErrorMap);
                            }
                        }else{
                            Map<String, Object> propErrorMap = new HashMap<>(16);
                            propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1096.getCode());
                            propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1096.getDesc());
                            propErrorMap.put("bizitempropid", bizitempropid);
                            propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                            propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                            propErrorList.add(propErrorMap);
                        }
                    }else{
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                    }
                }
            }
        }
        if(propErrorList.size() > 0){
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }
        return retMap;
    }

    /**
     * 币别精度判断
     * @param value 本位币值
     * @param checkResult 校验结果
     * @param usedCurrencyId 使用币别对应id
     * @param useCurrencyMap 使用币别范围Map
     * @return 校验结果
     */
    private boolean checkCurrencyPrecision(String value, boolean checkResult, Long usedCurrencyId, Map<Long, DynamicObject> useCurrencyMap) {
        // 默认精度
        int amtPrecision = 10;
        DynamicObject useCurrency = useCurrencyMap.get(usedCurrencyId);
        // When the currency is not found, the incoming checkResult is returned unchanged. The
        // default precision of 10 is then never applied, because the return happens before it
        // would be used.
        if(SWCObjectUtils.isEmpty(useCurrency)) {
            return checkResult;
        }
        amtPrecision = useCurrency.getInt("amtprecision");
        // 数值小数位数判断
        int indexOf = value.indexOf('.');
        int precision = 0;
        if(indexOf > 0){
            precision = value.substring(indexOf+1, value.length()).length();
        }
        // The result can only go from true to false here; a false checkResult that is passed in
        // stays false.
        if(amtPrecision < precision){
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 币别范围校验
     *
     * @param usedCurrencyId 指定的币别
     * @param currencyMap    已经配置的币别范围Map
     * @return 校验结果
     */
    private boolean checkCurrencyRange(Long usedCurrencyId, Map<Long, DynamicObject> currencyMap) {
        boolean checkResult = true;
        // An empty currency map means no range is set, so any id passes, including null.
        if (currencyMap.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrencyId);
            if (!isMatch) {
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * 币别必填校验
     * @param usedCurrencyId 指定的币别
     * @return 校验结果
     */
    private boolean checkCurrencyMustInput(Long usedCurrencyId){
        boolean checkResult = true;
        if(SWCObjectUtils.isEmpty(usedCurrencyId)){
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 校验日期是否在最早日期与最晚日期范围内
     * @param dateValue  指定的日期
     * @param bizItemObj 业务项目
     * @return 校验结果
     */
    private boolean checkDateEarlistAndLastValue(DynamicObject bizItemObj, Date dateValue) {
        boolean checkResult;
        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");
        if(earliestDate == null && lastDate == null){
            checkResult = true;
        }else{
            if(earliestDate == null){
                // The bounds are inclusive: a date equal to earliestdate or lastdate passes. With
                // lastdate 2020-12-31, the date 2020-12-31 is accepted.
                checkResult = !lastDate.before(dateValue);
            }else if(lastDate == null){
                checkResult = !earliestDate.after(dateValue);
            }else{
                checkResult = !lastDate.before(dateValue) && !earliestDate.after(dateValue);
            }
        }
        return checkResult;
    }

    /**
     * 最大最小值校验
     *
     * @param bizItemObj   业务项目对象
     * @param decimalValue 业务项目属性值
     * @return 数值是否在设置的范围内
     */
    private boolean checkMaxAndMinValue(DynamicObject bizItemObj, BigDecimal decimalValue) {
        boolean checkResult;
        BigDecimal minValue = bizItemObj.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemObj.getBigDecimal("maxvalue");
        // isMinValNull is a boxed Boolean, so it is unboxed in the test below and would throw if
        // getBoolean returned null.
        Boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
        // The isminvalnull and ismaxvalnull flags decide which bound is open; minvalue and
        // maxvalue are not checked for null. Both bounds are inclusive, so with min 0 and max 100,
        // the values 0 and 100 pass.
        if(isMinValNull && isMaxValNull){
            checkResult = true;
        }else{
            if(isMinValNull){
                checkResult = maxValue.compareTo(decimalValue) >= 0;
            }else if(isMaxValNull){
                checkResult = minValue.compareTo(decimalValue) <= 0;
            }else{
                checkResult = minValue.compareTo(decimalValue) <= 0 && maxValue.compareTo(decimalValue) >= 0;
            }
        }
        return checkResult;
    }

    /**
     * 判断小数点位数是否不超过设置的小数位数
     *
     * @param bizItemObj     业务项目对象
     * @param value          业务项目属性值
     * @return 数值小数位数结果
     */
    private boolean checkNumScaleLimit(DynamicObject bizItemObj, String value) {
        boolean checkResult = true;
        int indexOf = value.indexOf('.');
        int precision = 0;
        // A leading dot such as ".5" has indexOf 0 and is counted as 0 decimal places, so it
        // always passes the scale check.
        if(indexOf > 0){
            // Decimal places are counted as every character after the first dot, so "12.345" gives
            // 3 and "1.5E3" gives 3 as well, since exponent characters are counted too.
            precision = value.substring(indexOf+1, value.length()).length();
        }
        // 精度
        String scaleLimit = bizItemObj.getString("scalelimit");
        // 默认精度
        int scale = 10;
        if(!SWCStringUtils.isEmpty(scaleLimit)){
            scale = Integer.parseInt(scaleLimit);
        }
        if(scale < precision){
            checkResult = false;
        }
        return checkResult;
    }

}
