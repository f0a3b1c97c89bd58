/*
 * Saves, deletes and looks up attendance business data records, using the summary entity when the
 * data type code matches AttDataTypeEnum.SUM and the detail entity otherwise. saveAttBizData
 * checks each parameter map against employee-organization and business-item lookups, then builds
 * and saves new records, storing the attendance file id as text in groupid. The two delete methods
 * read records back by group or by id and never delete a record that has been used; they can also
 * block its whole group. Results come back as maps of success collections and failure-info lists
 * carrying BizDataFailStatusEnum reason codes, while the remaining helpers check numeric ranges,
 * build day-level composite keys for duplicate detection and filter business items by type and
 * permission.
 */
package kd.swc.hsas.business.attbizdata;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.attintegrate.IntegrateState;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class AttBizDataServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(AttBizDataServiceHelper.class);
    /**
     * Public template with two placeholders; it is not read anywhere in this class.
     */
    public static final String LOCK_KEY_TEMPLATE = "attBizDataRecord_{0}_{1}";
    /**
     * The attitemtype value for which queryAttBizItem takes its permission filter from the detail
     * entity; every other value uses the summary entity.
     */
    private static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * 保存业务数据
     *
     * @param params           参数
     * @param relateByAttFileId 参数是否应该被关联到考勤档案id
     * @param attDataType      考勤数据分类
     * @return key:successUniqueCodeSet value:Set, key:failInfoList value:List
     */
    public static Map<String, Object> saveAttBizData(List<Map<String, Object>> params, boolean relateByAttFileId, String attDataType) {
        // An empty or null input returns a map with no keys at all, not the two keys described
        // above, so callers must handle their absence.
        if (CollectionUtils.isEmpty(params)) {
            return new HashMap<>(0);
        }

        //获取员工组织和业务项
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_depemp");
        Set<Long> attBizItemIdSet = new HashSet<>(params.size());
        Set<Long> depEmpIdSet = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            attBizItemIdSet.add((Long) param.get("attbizitem"));
            depEmpIdSet.add((Long) param.get("depemp"));
        }
        // Loads the employee organizations in a single query; any depemp id not found here later
        // fails with FAILSTATUS_6001.
        DynamicObjectCollection depEmps = helper.queryOriginalCollection("id,adminorg.id", new QFilter[]{new QFilter("id", "in", depEmpIdSet)});
        Map<Long, DynamicObject> depEmpMap = depEmps.stream().collect(Collectors.toMap(depEmp -> depEmp.getLong("id"), depEmp -> depEmp));
        helper.setEntityName("hsbs_attbizitem");
        QFilter filter = new QFilter("id", "in", attBizItemIdSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // Only items with status C and enable 1 are loaded, so an id that is missing, has another
        // status or is disabled fails with FAILSTATUS_6002.
        DynamicObjectCollection attBizItems = helper.queryOriginalCollection("id,name,scalelimit,minvalue,isminvalnull,maxvalue,ismaxvalnull", new QFilter[]{filter});
        Map<Long, DynamicObject> attBizItemMap = attBizItems.stream().collect(Collectors.toMap(attBizItem -> attBizItem.getLong("id"), attBizItem -> attBizItem));
        Set<Long> failAttFileIdSet = new HashSet<>(params.size());
        Set<String> failUniqueCodeSet = new HashSet<>(params.size());
        List<Map<String, Object>> failInfoList = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // A missing key looks up 0L, which finds no record and so counts as a lookup failure.
            DynamicObject depEmp = depEmpMap.get(param.getOrDefault("depemp", 0L));
            DynamicObject attBizItem = attBizItemMap.get(param.getOrDefault("attbizitem", 0L));
            Map<String, Object> failInfo = new HashMap<>(2);
            failInfo.put("bizuniquecode", param.get("bizuniquecode"));
            Long attFileId = (Long) param.get("attfileid");
            String uniqueCode = (String) param.get("bizuniquecode");
            failInfo.put("uniqueCode", uniqueCode);
            if (depEmp == null) {
                failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6001.getCode());
                failInfoList.add(failInfo);
                // The file id is recorded even when relateByAttFileId is false, but the set is
                // only read when that flag is true.
                failAttFileIdSet.add(attFileId);
                failUniqueCodeSet.add(uniqueCode);
                continue;
            }
            if (attBizItem == null) {
                failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6002.getCode());
                failInfoList.add(failInfo);
                failAttFileIdSet.add(attFileId);
                failUniqueCodeSet.add(uniqueCode);
                continue;
            }

            // This pass only catches records that come after a failure in the same file. For
            // example, with records A, B and C in one file where B fails lookup, C gets 3060 here
            // and joins failUniqueCodeSet, while A is marked in the second loop.
            if (relateByAttFileId && failAttFileIdSet.contains(attFileId)) {
                failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_3060.getCode());
                failInfoList.add(failInfo);
                failUniqueCodeSet.add(uniqueCode);
            }
        }
        // A null or unknown attDataType selects the detail entity, because equals on the SUM code
        // returns false.
        String bizdataEntityKey = AttDataTypeEnum.SUM.getCode().equals(attDataType) ? "hsas_attbizdatasummary" : "hsas_attbizdatadetail";
        DynamicObjectCollection newAttBizDataCollection = new DynamicObjectCollection();
        Set<String> successUniqueCodeSet = new HashSet<>(params.size());
        // One id is reserved for each input, which is enough if every record passes; idIndex only
        // advances for records that are actually built.
        long[] ids = DB.genLongIds(bizdataEntityKey, params.size());
        DynamicObjectType attBizDataType = EntityMetadataCache.getDataEntityType(AttDataTypeEnum.SUM.getCode().equals(attDataType) ? "hsas_attbizdatasummary" : "hsas_attbizdatadetail");
        int idIndex = 0;
        // One timestamp is shared as createtime and modifytime by every record saved in this call.
        Date date = new Date();
        for (Map<String, Object> param : params) {
            Long attFileId = (Long) param.get("attfileid");
            String uniqueCode = (String) param.get("bizuniquecode");
            // Records already failed in the first pass are skipped here, so none gets a second
            // failure entry. Note that these entries carry both bizuniquecode and uniqueCode,
            // whereas the 3060 entries below carry only uniqueCode.
            if (failUniqueCodeSet.contains(uniqueCode)) {
                continue;
            }
            // Marks earlier records of a file that failed further on, as A in the example above,
            // now that failAttFileIdSet holds every failed file.
            if (relateByAttFileId && failAttFileIdSet.contains(attFileId)) {
                Map<String, Object> failInfo = new HashMap<>(2);
                failInfo.put("uniqueCode", uniqueCode);
                failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_3060.getCode());
                failInfoList.add(failInfo);
                continue;
            }
            successUniqueCodeSet.add(uniqueCode);
            DynamicObject newAttBizData = (DynamicObject) attBizDataType.createInstance();
            newAttBizData.set("id", ids[idIndex++]);
            newAttBizData.set("batchnumber", param.get("batchnumber"));
            newAttBizData.set("bizuniquecode", param.get("bizuniquecode"));
            newAttBizData.set("identifynumber", param.get("identifynumber"));
            newAttBizData.set("employee", param.get("employee"));
            newAttBizData.set("depemp", param.get("depemp"));
            newAttBizData.set("person", param.get("person"));
            newAttBizData.set("adminorg", param.get("adminorg"));
            newAttBizData.set("attbizitem", param.get("attbizitem"));
            // getOrDefault only applies the default when the key is absent; a key present with a
            // null value is stored as null.
            newAttBizData.set("decimalvalue", param.getOrDefault("decimalvalue", BigDecimal.ZERO));
            newAttBizData.set("textvalue", param.getOrDefault("textvalue", " "));
            newAttBizData.set("amountvalue", param.getOrDefault("amountvalue", BigDecimal.ZERO));
            newAttBizData.set("currency", param.get("currency"));
            newAttBizData.set("description", param.get("description"));
            newAttBizData.set("datevalue", param.get("datevalue"));
            newAttBizData.set("attstartdate", param.get("attstartdate"));
            newAttBizData.set("attenddate", param.get("attenddate"));
            newAttBizData.set("datasource", param.getOrDefault("datasource", "1"));
            newAttBizData.set("srcsystem", param.getOrDefault("srcsystem", "0"));
            // String.valueOf on a null Long gives the text null. The delete-by-group method groups
            // records by this value.
            newAttBizData.set("groupid", String.valueOf(attFileId));
            Long creator = (Long) param.get("creator");
            // Falls back to the current request user, who is also written as modifier.
            if (creator == null) {
                creator = RequestContext.get().getCurrUserId();
            }
            newAttBizData.set("creator", creator);
            newAttBizData.set("modifier", creator);
            newAttBizData.set("createtime", date);
            newAttBizData.set("modifytime", date);
            newAttBizData.set("billstatus", param.getOrDefault("billstatus", "A"));
            newAttBizData.set("auditstatus", param.getOrDefault("auditstatus", "A"));
            newAttBizDataCollection.add(newAttBizData);

        }
        // The save call is skipped when every input failed.
        if (!CollectionUtils.isEmpty(newAttBizDataCollection)) {
            DynamicObject[] newAttBizDatas = newAttBizDataCollection.toArray(new DynamicObject[]{});
            new SWCDataServiceHelper(bizdataEntityKey).save(newAttBizDatas);
        }

        Map<String, Object> result = new HashMap<>(2);
        result.put("successUniqueCodeSet", successUniqueCodeSet);
        result.put("failInfoList", failInfoList);
        return result;
    }

    /**
     * 删除业务数据
     *
     * @param batchnumber  业务批次标识
     * @param groupIdList  业务数据组标识（考勤档案id）列表
     * @param attDataType  考勤数据分类
     * @param dateFilter   日期过滤条件
     * @return key:successIdentifyNumberList value:List, key:failInfoList, value:List, key:identifyNumberToAttBizDataMap, value:Map
     */
    public static Map<String, Object> deleteAttBizDataByGroupId(String batchnumber, List<String> groupIdList, String attDataType, QFilter dateFilter) {
        Map<String, Object> result = new HashMap<>(2);
        // Unlike saveAttBizData, an empty input here still returns all three keys with empty
        // values.
        if (CollectionUtils.isEmpty(groupIdList)) {
            result.put("successIdentifyNumberList", new ArrayList<>(0));
            result.put("failInfoList", new ArrayList<>(0));
            result.put("identifyNumberToAttBizDataMap", new HashMap<>(0));
            return result;
        }
        List<String> successIdentifyNumberList = new ArrayList<>(groupIdList.size());
        List<Map<String, Object>> failInfoList = new ArrayList<>(groupIdList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(AttDataTypeEnum.SUM.getCode().equals(attDataType) ? "hsas_attbizdatasummary" : "hsas_attbizdatadetail");
        QFilter filter = new QFilter("groupid", "in", groupIdList);
        // The optional date condition narrows the group query; batchnumber is always added as an
        // equality condition.
        if (dateFilter != null){
            filter.and(dateFilter);
        }

        filter.and(new QFilter("batchnumber", "=", batchnumber));
        // nocounttimes is loaded because a record counts as used when usagecount plus nocounttimes
        // is above zero.
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection("id,attstartdate,attenddate,groupid,identifynumber,usagecount,batchnumber,depemp.id,attbizitem.id,textvalue, nocounttimes", new QFilter[]{filter});
        //档案分组
        Map<String, List<DynamicObject>> attFileToAttBizDataMap = attBizDatas.stream()
                .collect(Collectors.groupingBy(attBizData -> (String) attBizData.get("groupid")));
        List<Long> successDataIdList = new ArrayList<>(attBizDatas.size());
        for (Map.Entry<String, List<DynamicObject>> entry : attFileToAttBizDataMap.entrySet()) {
            // First pass over the group decides whether any record in it has been used; the second
            // pass then classifies each record.
            boolean isFail = false;
            //同档案下任一数据的使用数量（含不计数次数）大于0时，整组标记为失败
            for (DynamicObject attBizData : entry.getValue()) {
                int usageCount = attBizData.getInt("usagecount");
                int noCntUsageCount = attBizData.getInt("nocounttimes");
                int count = usageCount + noCntUsageCount;
                if (count > 0) {
                    isFail = true;
                    break;
                }
            }
            //使用数量大于0时失败；同档案下有数据已被使用时，其余数据也不能删
            for (DynamicObject attBizData : entry.getValue()) {
                int usageCount = attBizData.getInt("usagecount");
                int noCntUsageCount = attBizData.getInt("nocounttimes");
                int count = usageCount + noCntUsageCount;
                Map<String, Object> failInfo = new HashMap<>(2);
                String identifyNumber = attBizData.getString("identifynumber");
                failInfo.put("identifynumber", identifyNumber);
                // Example: a group holding A (usage 0, no-count 0) and B (usage 1): B gets 6013, A
                // gets 6015, and nothing in that group is deleted.
                if (count > 0) {
                    failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6013.getCode());
                    failInfoList.add(failInfo);
                } else {
                    if (isFail) {
                        failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
                        failInfoList.add(failInfo);
                    } else {
                        successDataIdList.add(attBizData.getLong("id"));
                        successIdentifyNumberList.add(identifyNumber);
                    }
                }
            }
        }
        // Built from every queried record, failed ones included, and before the delete runs; if an
        // identify number repeats, the later record replaces the earlier one.
        Map<String, DynamicObject> identifyNumberToAttBizDataMap = new HashMap<>(attBizDatas.size());
        for (DynamicObject attBizData : attBizDatas) {
            identifyNumberToAttBizDataMap.put(attBizData.getString("identifynumber"), attBizData);
        }
        // Only records of groups with no used record reach this list.
        helper.delete(successDataIdList.toArray());
        result.put("successIdentifyNumberList", successIdentifyNumberList);
        result.put("failInfoList", failInfoList);
        result.put("identifyNumberToAttBizDataMap", identifyNumberToAttBizDataMap);
        return result;
    }

    /**
     * 删除业务数据
     *
     * @param attBizDataIdSet       主键集合
     * @param relateByAttFileId 参数是否应该被关联到考勤档案id
     * @return key:successIdentifyNumberList value:List, key:failInfoList, value:List
     */
    public static Map<String, Object> deleteAttBizData(Set<Long> attBizDataIdSet, boolean relateByAttFileId, String attDataType) {
        Map<String, Object> result = new HashMap<>(2);
        if (CollectionUtils.isEmpty(attBizDataIdSet)) {
            result.put("successIdentifyNumberList", new ArrayList<>(0));
            result.put("failInfoList", new ArrayList<>(0));
            return result;
        }
        List<String> successIdentifyNumberList = new ArrayList<>(attBizDataIdSet.size());
        List<Map<String, Object>> failInfoList = new ArrayList<>(attBizDataIdSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(AttDataTypeEnum.SUM.getCode().equals(attDataType) ? "hsas_attbizdatasummary" : "hsas_attbizdatadetail");
        // Unlike the group variant, this query does not load nocounttimes, so only usagecount
        // decides whether a record is used.
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection("id,attstartdate,attenddate,groupid,identifynumber,usagecount",
                new QFilter[]{new QFilter("id", "in", attBizDataIdSet)});
        //档案分组
        Map<String, List<DynamicObject>> attFileToAttBizDataMap = attBizDatas.stream()
                .collect(Collectors.groupingBy(attBizData -> (String) attBizData.get("groupid")));
        List<Long> successDataIdList = new ArrayList<>(attBizDatas.size());
        for (Map.Entry<String, List<DynamicObject>> entry : attFileToAttBizDataMap.entrySet()) {
            boolean isFail = false;
            //根据入参判断使用数量
            if (relateByAttFileId) {
                for (DynamicObject attBizData : entry.getValue()) {
                    int usageCount = attBizData.getInt("usagecount");
                    if (usageCount > 0) {
                        isFail = true;
                        break;
                    }
                }
            } else {
                for (DynamicObject attBizData : entry.getValue()) {
                    int usageCount = attBizData.getInt("usagecount");
                    Map<String, Object> failInfo = new HashMap<>(2);
                    String identifyNumber = attBizData.getString("identifynumber");
                    failInfo.put("identifynumber", identifyNumber);
                    if (usageCount > 0) {
                        failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6013.getCode());
                        failInfoList.add(failInfo);
                    } else {
                        successDataIdList.add(attBizData.getLong("id"));
                        successIdentifyNumberList.add(identifyNumber);
                    }
                }
                // Skips the group-level pass below, which would otherwise classify these records a
                // second time.
                continue;
            }
            for (DynamicObject attBizData : entry.getValue()) {
                int usageCount = attBizData.getInt("usagecount");
                Map<String, Object> failInfo = new HashMap<>(2);
                String identifyNumber = attBizData.getString("identifynumber");
                failInfo.put("identifynumber", identifyNumber);
                if (usageCount > 0) {
                    failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6013.getCode());
                    failInfoList.add(failInfo);
                } else {
                    if (isFail) {
                        failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
                        failInfoList.add(failInfo);
                    } else {
                        successDataIdList.add(attBizData.getLong("id"));
                        successIdentifyNumberList.add(identifyNumber);
                    }
                }
            }
        }
        helper.delete(successDataIdList.toArray());
        result.put("successIdentifyNumberList", successIdentifyNumberList);
        result.put("failInfoList", failInfoList);
        return result;
    }

    /**
     * Writes a reason code to itemState only on failure; on success itemState is left untouched
     * and true is returned.
     */
    public static boolean checkBigDecimalValue(IntegrateState itemState, DynamicObject attBizItem, BigDecimal value) {
        BigDecimal minValue = attBizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = attBizItem.getBigDecimal("maxvalue");
        boolean isMinValNull = attBizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = attBizItem.getBoolean("ismaxvalnull");
        boolean checkResult;
        // The bounds are inclusive. Example: with min 0 and max 8, the value 8 passes and 8.5
        // fails with 6003.
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            //如果最小值为空，则判断是否实际值小于等于最大值
            checkResult = maxValue.compareTo(value) >= 0;
        } else if (isMaxValNull) {
            //如果最大值为空，则判断是否实际值大于等于最小值
            checkResult = minValue.compareTo(value) <= 0;
        } else {
            //最大值和最小值都有填写，则判断实际值是否即大于等于最小值，也小于等于最大值
            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }
        // The range is checked before the scale, so a value both out of range and too precise
        // reports 6003.
        if (!checkResult) {
            itemState.setCheckPass(false);
            itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6003.getCode());
            return false;
        }
        int scalelimit = attBizItem.getInt("scalelimit");
        // BigDecimal scale counts trailing zeros. With scalelimit 2, the value 1.234 (scale 3)
        // fails with 6007, and 1.500 also fails.
        int scale = value.scale();
        if (scale > scalelimit) {
            itemState.setCheckPass(false);
            itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6007.getCode());
            return false;
        }
        return true;
    }

    /**
     * 根据员工组织、考勤开始时间、考勤结束时间、业务项查询业务数据
     *
     * @param helper           查询的实体
     * @param depEmpIdSet      员工组织id集合
     * @param attBizItemIdSet  业务项id集合
     * @param attStartDateSet  考勤开始时间集合
     * @param attEndDateSet    考勤结束时间集合
     * @return key:attBizDataKey value:identifyNumber
     */
    public static Map<String, String> getExistAttBizDataInfo(SWCDataServiceHelper helper, Set<Long> depEmpIdSet, Set<Long> attBizItemIdSet, Set<Date> attStartDateSet, Set<Date> attEndDateSet) {
        //根据员工组织、考勤开始时间、考勤结束时间、业务项查询业务数据
        QFilter filter = new QFilter("depemp", "in", depEmpIdSet);
        filter.and(new QFilter("attbizitem", "in", attBizItemIdSet));
        filter.and(new QFilter("attstartdate", "in", attStartDateSet));
        filter.and(new QFilter("attenddate", "in", attEndDateSet));
        // Records whose auditstatus is F are excluded from the existence check.
        filter.and(new QFilter("auditstatus", "!=", "F"));
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection("depemp.id,attbizitem.id,attstartdate,attenddate,identifynumber", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(attBizDatas)){
            // The helper passed in decides which entity is queried, so the same method serves the
            // summary and detail tables.
            return new HashMap<>(16);
        }
        Map<String, String> attBizDataKeyMap = new HashMap<>(attBizDatas.size() * 2);
        for (DynamicObject attBizData : attBizDatas) {
            String attBizDataKey = getAttBizDataKey(attBizData.getDate("attstartdate"),
                    attBizData.getDate("attenddate"),attBizData.getLong("depemp.id"),
                    attBizData.getLong("attbizitem.id"));
            // If two records share a key, the one read later wins.
            attBizDataKeyMap.put(attBizDataKey, attBizData.getString("identifynumber"));
        }
        return attBizDataKeyMap;
    }

    /**
     * 获取业务数据标识值，由开始日期、结束日期、员工任职、业务项组成
     */
    public static String getAttBizDataKey(Date attStartDate,Date attEndDate,Long depEmpId,Long attBizItemId){
        // Any null part gives an empty key instead of a partial one.
        if(attStartDate == null || attEndDate == null || depEmpId == null || attBizItemId == null){
            return "";
        }
        StringBuilder keyBuilder = new StringBuilder();
        try {
            attStartDate = SWCDateTimeUtils.formatDateToDate(attStartDate, "yyyy-MM-dd");
            attEndDate = SWCDateTimeUtils.formatDateToDate(attEndDate, "yyyy-MM-dd");
        } catch (Exception exception){
            LOGGER.error("format date error", exception);
        }
        // Key shape is startDay_endDay_depEmpId_attBizItemId, so two dates on the same day with
        // different times produce the same key.
        keyBuilder.append(SWCDateTimeUtils.format(attStartDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(SWCDateTimeUtils.format(attEndDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(depEmpId);
        keyBuilder.append('_');
        keyBuilder.append(attBizItemId);
        return keyBuilder.toString();
    }

    /**
     * 获取业务项列表（控制不同类型考勤数据的业务项权限）
     * @param attBizItemIdSet 业务项Id集合
     * @param attItemType 考勤数据分类类型
     */
    public static DynamicObjectCollection queryAttBizItem(Set<Long> attBizItemIdSet, String attItemType){
        // Only ids are returned, so callers can compare them with the requested set to find items
        // that are filtered out.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        QFilter qFilter = new QFilter("id", "in", attBizItemIdSet);
        qFilter.and("attitemtype", "=", attItemType);
        // 业务项权限
        AttBizDataListHelper attBizDataListHelper = new AttBizDataListHelper();
        QFilter permissionFilter;
        // attItemType is compared against ATTITEMTYPE_DETAIL to choose which data entity's
        // business-item permission applies.
        if(attItemType.equals(ATTITEMTYPE_DETAIL)){
            //明细考勤
            permissionFilter = attBizDataListHelper.getAttBizDataBizItemFilter("hsas_attbizdatadetail", "4730fc9f000003ae");
        } else {
            //汇总考勤
            permissionFilter = attBizDataListHelper.getAttBizDataBizItemFilter("hsas_attbizdatasummary", "4730fc9f000003ae");
        }
        // A null permission filter adds no restriction, leaving only the id and type conditions.
        if (permissionFilter != null){
            qFilter.and(permissionFilter);
        }
        // 查询业务项
        DynamicObjectCollection attBizItems = helper.queryOriginalCollection("id", new QFilter[]{qFilter});
        return attBizItems;
    }
}
