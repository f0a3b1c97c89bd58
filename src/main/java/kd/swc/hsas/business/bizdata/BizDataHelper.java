/*
 * Query and rule helpers for payroll business data. They build QFilters for usage count, period
 * ranges and classification. They run queries through SWCDataServiceHelper against the business
 * data, relation, salary file, payroll group and item entities, then reshape the rows into lists,
 * maps and Guava tables keyed by salary file id and business item id. Tables from getRecurBizData
 * or checkBizDateUpdateBsledFailTable feed the date checks, which compare bsed (start) and bsled
 * (end, null meaning open-ended) of a new or edited record against the other records of the same
 * file and item. The instance holds no state besides its logger, so methods can be called in any
 * order. Only dealNeedUpdateBsledData and updateFileInfoInBizDataTab change records: the first in
 * memory, the second through helper.update.
 */
package kd.swc.hsas.business.bizdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据接口内部帮助类
 */
public class BizDataHelper {

    /**
     * Instance logger, used by getDateValue for parse failures and by the overlap checks to record
     * the dates of the first conflict found.
     */
    public final Log log = LogFactory.getLog(BizDataHelper.class);
    // 普通历史的历史期间设置-上月
    private static final String MONTHANDYEAR_OPTION_PRE = "-1";
    // 普通当期的当期期间设置-本月
    private static final String MONTHANDYEAR_OPTION_CUR = "0";
    // 普通未来的未来期间设置-下月
    private static final String MONTHANDYEAR_OPTION_AFTER = "1";
    // 周期历史的日期范围设置-倒推3月
    private static final String MONTHANDYEAR_OPTION_PRE3 = "-3";

    /**
     * 据过滤条件获取业务数据id
     * 
     * @param helper
     * @param filter
     * @return
     */
    public List<Long> getBizDataIdList(SWCDataServiceHelper helper, QFilter filter) {
        // Only the id column is selected; the list keeps the order the helper returns, and a query
        // with no match gives an empty list.
        DynamicObject[] bizDataColl = helper.query("id", new QFilter[] {filter});
        List<Long> bizDataIdList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataColl) {
            bizDataIdList.add(bizDataObj.getLong("id"));
        }
        return bizDataIdList;
    }

    /**
     * 包含变更和日期的业务数据集合
     * 
     * @param helper
     * @param filter
     * @return
     */
    public DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, QFilter filter) {
        // Same column list as getBizDataOrderByColl except nocounttimes, with no ordering;
        // getBizDataIdList loads ids only, so callers needing dates, values or status use this
        // method or the ordered one.
        DynamicObject[] bizDataColl = helper.query(
            "id, bsed, salaryfile.id, bizitem.id,bsled,identifynumber,datavalue,currency.id,frequency.id,description,auditstatus,datasources,usagecount",
            new QFilter[] {filter});
        return bizDataColl;
    }

    /**
     * Same selection as getBizDataColl plus nocounttimes, with rows sorted by the orderBy
     * expression the caller supplies.
     */
    public DynamicObject[] getBizDataOrderByColl(SWCDataServiceHelper helper, QFilter filter, String orderBy) {
        DynamicObject[] bizDataColl = helper.query(
            "id, bsed, salaryfile.id, bizitem.id,bsled,identifynumber,datavalue,currency.id,frequency.id,description,auditstatus,datasources,usagecount,nocounttimes",
            new QFilter[] {filter}, orderBy);
        return bizDataColl;
    }

    /**
     * 将批量修改记录按照人员和业务项目聚类，同一人同一业务项目的多条业务数据按顺序分到不同的子集合中。
     * 
     * @param auditBizDataList
     * @return
     */
    public List<List<DynamicObject>> getSamePersonSameItemBizDatas(List<DynamicObject> auditBizDataList) {
        // The key joins salary file id and business item id with a hyphen; groupingBy keeps input
        // order inside each group, so the n-th record of a pair is its n-th record in the caller's
        // list, for example after sortListData.
        Map<String, List<DynamicObject>> map = auditBizDataList.stream()
            .collect(Collectors.groupingBy(data -> data.getString("salaryfile.id") + "-" + data.getString("bizitem.id")));
        List<List<DynamicObject>> bizDataList = new ArrayList<>(10);
        // 遍历所有业务数据，按照业务数据在每个员工和业务项目下的顺序，初始化遍历bizDataList list集合。
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> dataList = entry.getValue();
            // The i-th record of every group goes into sublist i, so each sublist holds at most
            // one record per person and item and can be handled as one batch. Example: pair A with
            // a1, a2, a3 and pair B with b1 give [[a1, b1], [a2], [a3]]; the order of a1 and b1
            // inside a sublist follows map iteration.
            int index = 0;
            for (; index < dataList.size(); index++) {
                List<DynamicObject> subList;
                // A new sublist is appended the first time a group is longer than every group seen
                // before it.
                if (bizDataList.size() <= index) {
                    subList = new ArrayList<>();
                    bizDataList.add(subList);
                } else {
                    subList = bizDataList.get(index);
                }
                subList.add(dataList.get(index));
            }
        }
        return bizDataList;
    }

    /**
     * 获取新增日期数据的值，并转换为形如yyyy-MM-dd 00:00:00的日期类型
     * 
     * @param strValue
     * @return
     */
    public Object getDateValue(String strValue) {
        // A string that does not parse as yyyy-MM-dd is only logged, and null is returned, so
        // callers must treat null as an invalid date.
        Object dataValue = null;
        try {
            // 返回日期型数据值
            dataValue = SWCDateTimeUtils.parseDate(strValue, "yyyy-MM-dd");
        } catch (ParseException e) {
            log.error(e);
        }
        return dataValue;
    }

    /**
     * 构造业务数据使用次数查询条件
     * 
     * @param value
     * @return
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        List<String> valueList = new ArrayList<>(3);
        // Null or empty input yields no filter at all, so callers must skip a null result instead
        // of adding it to a query.
        if (SWCObjectUtils.isEmpty(value)) {
            return null;
        }
        // A String is one choice; any other non-empty value is cast to List<String> for
        // multi-select, so a value of another type fails at the cast or in the loop.
        if (!SWCObjectUtils.isEmpty(value) && value instanceof String) {
            String text = value.toString();
            valueList.add(text);
        }
        // 多选时使用
        else {
            valueList = (List<String>)value;
        }
        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;
        // Codes map to conditions: "0" usagecount = 0, "1" = 1, "2" >= 1, "3" > 1. Unknown codes
        // are ignored, and a repeated code just rebuilds the same filter.
        for (String valueStr : valueList) {
            switch (valueStr) {
                case "0":
                    filter0 = new QFilter("usagecount", "=", 0);
                    break;
                case "1":
                    filter1 = new QFilter("usagecount", "=", 1);
                    break;
                case "2":
                    filter2 = new QFilter("usagecount", ">=", 1);
                    break;
                case "3":
                    filter3 = new QFilter("usagecount", ">", 1);
                    break;
                default:
                    break;
            }
        }
        // Chosen conditions are joined with or in the fixed order 0, 1, 2, 3, whatever the input
        // order. Example: ["3", "0"] gives usagecount = 0 or usagecount > 1. If no code matched,
        // null is returned.
        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }
        if (filter1 != null) {
            if (newFilter != null) {
                newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }
        if (filter2 != null) {
            if (newFilter != null) {
                newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }
        if (filter3 != null) {
            if (newFilter != null) {
                newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }
        return newFilter;
    }

    /**
     * 构造月份和年份的区间过滤条件
     * 
     * @param value 期间选项：-1 上月，0 本月，1 下月，-3 倒推3月
     * @return
     */
    public QFilter buildMonthAndYearsFilter(Object value, Boolean isRecur) {
        // value must be non-null because toString is called on it; an option outside the four
        // constants leaves both dates at the current moment.
        String option = value.toString();
        Date startDate = new Date();
        Date endDate = new Date();
        // 1 获取当时的年月 将日设置为1 2 计算出对应的开始日期 结束日期 这样才能确定时间段
        Calendar calendar = Calendar.getInstance();
        // The Calendar starts at the current moment, so startDate and endDate keep the current
        // time of day; each case moves only the month and day.
        switch (option) {
            case MONTHANDYEAR_OPTION_PRE: // 普通历史-上月
                // Last month: step the month back, take day 1 as start, then the month's actual
                // last day as end.
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = calendar.getTime();
                break;
            case MONTHANDYEAR_OPTION_CUR: // 普通当期-当月
                // Current month: adding zero months changes nothing; after day 1 is taken as
                // start, moving one month forward and setting day 0 rolls back to the last day of
                // the current month. Example: in a 30-day month the range is day 1 to day 30.
                calendar.add(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 0);
                endDate = calendar.getTime();
                break;
            case MONTHANDYEAR_OPTION_AFTER: // 普通未来-下月
                // Next month: same steps as last month with the month moved forward by one.
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = calendar.getTime();
                break;
            case MONTHANDYEAR_OPTION_PRE3: // 循环历史-倒推3个月
                // Rolling three months: end stays at now and start is the same day two months
                // earlier, so the range spans the current month and the two before it.
                calendar.setTime(endDate);
                calendar.add(Calendar.MONTH, -2);
                startDate = calendar.getTime();
                break;
            default:
                break;
        }
        // isRecur is a Boolean and is unboxed, so it must not be null. A recurring record matches
        // when it starts before endDate and either has no end or ends after startDate, so its own
        // range overlaps the chosen period.
        QFilter newFilter = null;
        // 循环业务数据 结束日期可为空
        if (isRecur) {
            // 业务数据结束日期与新选时间段开始日期的大小比较
            QFilter filter = new QFilter("bsled", ">", startDate);
            filter.or("bsled", "is null", null);
            // 业务数据开始日期与新选时间段结束日期的大小比较
            newFilter = new QFilter("bsed", "<", endDate);
            newFilter.and(filter);
        }
        // 一次性实体
        else {
            // Nonrecurring data is matched through its calculation period, which must start before
            // endDate and end after startDate. Both bounds are strict, so a period ending exactly
            // at startDate is left out.
            newFilter = new QFilter("calperiod.startdate", "<", endDate);
            newFilter.and("calperiod.enddate", ">", startDate);
        }
        return newFilter;
    }

    /**
     * 获取业务数据与变更表中相关计算期间最大业务数据id映射
     * 
     * @param needUpdateList
     * @return
     */
    public Map<Long, DynamicObject> getCalPeriodAndBizDataRel(List<Long> needUpdateList, boolean isRecur) {
        // Returns null, not an empty map, when no id has a relation row; callers must check for
        // null before reading the result.
        Map<Long, List<DynamicObject>> calBizDataRelMap = this.getCalPeriodColl(needUpdateList, isRecur);
        if (calBizDataRelMap == null || calBizDataRelMap.size() == 0) {
            return null;
        }

        // Ids without relation rows are skipped, so the returned map can hold fewer keys than
        // needUpdateList.
        Map<Long, DynamicObject> bizDataAndMaxCalPeriodIdMap = new HashMap<>(needUpdateList.size());
        for (Long needUpdateId : needUpdateList) {
            Date calPeriodStartDate = null;
            // 变更表中相同业务数据Id，存在多条记录，取计算期间开始日期最大的记录
            DynamicObject calPeriod = null;
            List<DynamicObject> bizDataRelList = calBizDataRelMap.get(needUpdateId);
            if (bizDataRelList == null || bizDataRelList.size() == 0) {
                continue;
            }
            for (DynamicObject calBizDataObj : bizDataRelList) {
                Date calPeriodStartDateTemp = calBizDataObj.getDate("calperiod.startdate");
                // A row replaces the current pick unless the pick's start date is strictly later,
                // so on equal start dates the later row in query order wins. Example: rows with
                // period starts in months 1, 3 and 3 select the third row.
                if (calPeriodStartDate != null && calPeriodStartDate.compareTo(calPeriodStartDateTemp) > 0) {
                    continue;
                }
                calPeriodStartDate = calPeriodStartDateTemp;
                calPeriod = calBizDataObj;
            }

            bizDataAndMaxCalPeriodIdMap.put(needUpdateId, calPeriod);
        }
        return bizDataAndMaxCalPeriodIdMap;
    }

    private Map<Long, List<DynamicObject>> getCalPeriodColl(List<Long> needUpdateList, boolean isRecur) {
        // 业务数据与相关计算期间关系中id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        if (isRecur) {
            helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        }
        // All ids go into one in-filter, so a single query covers the whole batch.
        QFilter filter = new QFilter("bizdataid", "in", needUpdateList);
        DynamicObjectCollection calBizDataRelColl = helper.queryOriginalCollection(
            "id, bizdataid, calperiod.id, calperiod.name, calperiod.startdate, calperiod.enddate", new QFilter[] {filter});
        Map<Long, List<DynamicObject>> calBizDataRelMap = new HashMap<>(calBizDataRelColl.size());
        List<DynamicObject> calBizDataRelList;
        // Rows are bucketed by bizdataid in query order; getOrDefault creates the list on first
        // sight, and put stores the same list again afterwards.
        for (DynamicObject calBizDataRel : calBizDataRelColl) {
            Long bizDataId = calBizDataRel.getLong("bizdataid");
            calBizDataRelList = calBizDataRelMap.getOrDefault(bizDataId, new ArrayList<>());
            calBizDataRelList.add(calBizDataRel);
            calBizDataRelMap.put(bizDataId, calBizDataRelList);
        }
        return calBizDataRelMap;
    }

    /**
     * 从选中行中筛选可驳回的业务数据id
     * 
     * @param selectedRows
     * @param helper
     * @return
     */
    public List<Long> filterRejectIdList(ListSelectedRowCollection selectedRows, SWCDataServiceHelper helper) {
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Each selected row's primary key is cast to Long, so rows with another key type fail
            // here.
            bizDataIdList.add((Long)row.getPrimaryKeyValue());
        }
        // A selected row can be rejected only if its audit status is "C", its data source is "3"
        // and usagecount is at most 0. One query narrows the selected ids by all these conditions.
        QFilter filter = new QFilter("auditstatus", "=", "C");
        filter.and("datasources", "in", new String[] {"3"});
        filter.and("id", "in", bizDataIdList);
        filter.and("usagecount", "<=", 0);
        // 查询可驳回的业务数据
        List<Long> rejectIdList = this.getBizDataIdList(helper, filter);
        return rejectIdList;
    }

    /**
     * 查询已审核的循环业务数据，按薪酬档案和业务项目分组
     * 
     * @param salaryFileIds
     * @param bizItemIds
     * @return
     */
    public Table<Long, Long, List<DynamicObject>> getRecurBizData(Set<Long> salaryFileIds, Set<Long> bizItemIds) {
        // Only rows with audit status "C" for the given files and items are loaded; the order by
        // salary file number sets the order in which each cell's list is filled.
        QFilter filter = new QFilter("auditstatus", "=", "C");
        filter.and("salaryfile.id", "in", salaryFileIds);
        filter.and("bizitem.id", "in", bizItemIds);

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // 按档案编号升序
        String orderBy = "salaryfile.number asc";
        DynamicObject[] bizDataColl = serviceHelper.query(
            "id, salaryfile.id, bizitem.id, bsed, bsled, identifynumber,datavalue,currency.id,frequency.id,description,auditstatus,modifytime,modifier,datasources",
            new QFilter[] {filter}, orderBy);
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        List<DynamicObject> bizDataList = null;
        // Each cell gets a list in query order. dealNeedUpdateBsledData later edits the objects in
        // these lists in place.
        for (DynamicObject bizDataObj : bizDataColl) {
            Long salaryFileId = bizDataObj.getLong("salaryfile.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");

            bizDataList = table.get(salaryFileId, bizItemId);
            if (bizDataList == null) {
                bizDataList = new ArrayList<>();
            }
            bizDataList.add(bizDataObj);
            table.put(salaryFileId, bizItemId, bizDataList);
        }
        return table;
    }

    /**
     * 计算新增时的相关修改数据
     * 
     * @param oldRecurBizData
     * @param data
     * @return
     */
    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> oldRecurBizData,
        DynamicObject data) {
        // Reads the key and both dates from a record and delegates to the five-argument overload.
        Long salaryFileId = data.getLong("salaryfile.id");
        Long bizItemId = data.getLong("bizitem.id");

        Date newBsed = data.getDate("bsed");
        Date newBsled = data.getDate("bsled");
        List<DynamicObject> needUpdateObjList = this.dealNeedUpdateBsledData(oldRecurBizData, salaryFileId, bizItemId,
            newBsed, newBsled);
        return needUpdateObjList;
    }

    public List<DynamicObject> dealNeedUpdateBsledDataByCondition(Table<Long, Long, List<DynamicObject>> oldRecurBizData,
        JSONObject dataObj) {
        // Same delegation for JSON input keyed salaryFileId, bizItemId, bsed and bsled; the dates
        // come from fastjson's getDate conversion.
        Long salaryFileId = dataObj.getLong("salaryFileId");
        Long bizItemId = dataObj.getLong("bizItemId");

        Date newBsed = dataObj.getDate("bsed");
        Date newBsled = dataObj.getDate("bsled");
        List<DynamicObject> needUpdateObjList = this.dealNeedUpdateBsledData(oldRecurBizData, salaryFileId, bizItemId,
            newBsed, newBsled);
        return needUpdateObjList;
    }

    /**
     * 计算新增时的相关修改数据
     * 
     * @param oldRecurBizData
     * @param salaryFileId
     * @param bizItemId
     * @param newBsed
     * @param newBsled
     * @return
     */
    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> oldRecurBizData,
        Long salaryFileId, Long bizItemId, Date newBsed, Date newBsled) {
        // newBsed must be non-null. Trimmed records end on the day before newBsed, keeping the
        // time of day. Example: a newBsed on the 1st of a month gives the last day of the previous
        // month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newBsed);
        // 更改原有业务数据的结束日期为新数据开始日期的前一天
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date updateBlsed = calendar.getTime();

        // Null means the pair has no audited records. This differs from the empty list returned
        // when records exist but none needs trimming.
        List<DynamicObject> dynamicObjects = oldRecurBizData.get(salaryFileId, bizItemId);
        if (dynamicObjects == null) {
            return null;
        }
        // 待修改modifylist
        List<DynamicObject> needUpdateObjList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject obj : dynamicObjects) {
            // Matching records are changed in place, so the table passed in also holds the new
            // bsled; the returned list holds those same objects for the caller to save.
            Date oldBsed = obj.getDate("bsed");
            Date oldBsled = obj.getDate("bsled");
            // 原有数据结束日期为空
            if (oldBsled == null) {
                // 新数据无结束日期
                if (newBsled == null) {
                    // 新数据开始日期大于老数据开始日期
                    if (newBsed.compareTo(oldBsed) > 0) {
                        // Old record open-ended and new record open-ended and starting later; an
                        // old open-ended record is never trimmed by a new record that has an end.
                        obj.set("bsled", updateBlsed);
                        needUpdateObjList.add(obj);
                    }
                }
            }
            // 老数据结束日期不为空
            else {
                // 新数据无结束日期
                if (newBsled == null) {
                    // 新数据开始日期不晚于老数据结束日期
                    if (newBsed.compareTo(oldBsed) > 0 && newBsed.compareTo(oldBsled) <= 0) {
                        // Old record has an end, new record is open-ended, and the new start falls
                        // after the old start and on or before the old end.
                        obj.set("bsled", updateBlsed);
                        needUpdateObjList.add(obj);
                    }
                }
                // 新数据有结束日期
                else {
                    // 新数据开始日期在老数据区间内，且新数据结束日期不早于老数据结束日期
                    if (newBsed.compareTo(oldBsed) > 0 && newBsled.compareTo(oldBsled) >= 0
                        && newBsed.compareTo(oldBsled) <= 0) {
                        // Both have ends; the new start lies after the old start and on or before
                        // the old end, and the new end is no earlier than the old end. Example:
                        // old days 1-20 with new days 10-30 becomes old days 1-9; new days 10-15
                        // leaves the old record unchanged.
                        obj.set("bsled", updateBlsed);
                        needUpdateObjList.add(obj);
                    }
                }
            }
        }
        return needUpdateObjList;
    }

    /**
     * 获取由更改结束日期导致出现校验问题的数据编号
     * 
     * @param bsed
     * @param bsled
     * @param dynamicObjects
     * @param identifyNumber
     * @return
     */
    public List<String> getUpdateBsledErrorList(Date bsed, Date bsled, List<DynamicObject> dynamicObjects,
        String identifyNumber) {
        List<String> errorIdentifyNumList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject bizData : dynamicObjects) {
            // The record carrying identifyNumber is the one being validated, so it is skipped
            // rather than checked against itself.
            String newIdentifyNum = bizData.getString("identifynumber");
            // 排除循环项自身
            if (SWCStringUtils.equals(identifyNumber, newIdentifyNum)) {
                continue;
            }
            Date oldBsed = bizData.getDate("bsed");
            Date oldBsled = bizData.getDate("bsled");
            // Every other record whose dates fail checkAddData is reported by its identify number;
            // an empty list means no conflict.
            boolean addFlag = checkAddData(bsed, bsled, oldBsed, oldBsled);
            if (!addFlag) {
                errorIdentifyNumList.add(newIdentifyNum);
            }
        }
        return errorIdentifyNumList;
    }

    /**
     * 新增时包含日期的校验
     * 
     * @param bsed
     * @param bsled
     * @param oldBsed
     * @param oldBsled
     * @return
     */
    private boolean checkAddData(Date bsed, Date bsled, Date oldBsed, Date oldBsled) {
        // True only for placements accepted against one existing record: a new open-ended record
        // starting after the old start; a new record ending before the old start; or, when the old
        // record has an end, a new record starting after the old start and ending no earlier than
        // the old end. Example: against old days 1-20, new days 5-25 passes and new days 5-15
        // fails.
        boolean flag = false;
        // 循环项的结束日期为空
        if (oldBsled == null) {
            // 待校验的循环业务数据项的结束日期为空时，如果待校验数据开始日期晚于老数据开始日期，校验通过
            if (bsled == null) {
                if (bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            }
            // 待校验的循环数据项的结束日期不为空时，如果待校验数据结束日期早于老数据开始日期，校验通过
            else {
                if (bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                }
            }
        }
        // 循环项的结束日期不为空
        else {
            // 待校验的循环业务数据项的结束日期为空时，如果待校验数据开始日期晚于老数据开始日期，校验通过
            if (bsled == null) {
                // This branch matches the open-ended branch above, so for an open-ended new record
                // the old record's end date is never consulted.
                if (bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            }
            // 待校验的循环数据项的结束日期不为空时，如果待校验数据结束日期早于老数据开始日期，校验通过
            else {
                if (bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                } else if (bsed.compareTo(oldBsed) > 0 && bsled.compareTo(oldBsled) >= 0) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 获取可能校验不通过的业务数据集合
     * 
     * @param recurHelper
     * @param salaryFileIdSet
     * @param bizItemIdSet
     * @param cacheAuditStatusMap
     * @return
     */
    public Table<Long, Long, Set<DynamicObject>> checkBizDateUpdateBsledFailTable(SWCDataServiceHelper recurHelper,
        Set<Long> salaryFileIdSet, Set<Long> bizItemIdSet, Map<String, String> cacheAuditStatusMap) {
        // Loads audited ("C") records of the given files and items with only the key, date, number
        // and status columns the overlap checks use.
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        filter.and("bizitem.id", "in", bizItemIdSet);
        filter.and("auditstatus", "=", "C");
        DynamicObject[] failDatas = recurHelper
            .query("id, salaryfile.id, bizitem.id, bsed, bsled, identifynumber, auditstatus", new QFilter[] {filter});
        Table<Long, Long, Set<DynamicObject>> table = HashBasedTable.create();
        for (DynamicObject updateData : failDatas) {
            Long salaryFileId = updateData.getLong("salaryfile.id");
            Long bizItemId = updateData.getLong("bizitem.id");
            // Rows are collected in a HashSet per salary file and item cell, created on first
            // sight of the pair.
            Set<DynamicObject> bizDataIdSet = table.get(salaryFileId, bizItemId);
            if (bizDataIdSet == null) {
                bizDataIdSet = new HashSet<>(16);
            }
            bizDataIdSet.add(updateData);
            table.put(salaryFileId, bizItemId, bizDataIdSet);
            // When a map is supplied it is filled as a side effect, mapping identify number to
            // audit status; a later row with the same number overwrites the earlier entry.
            if (cacheAuditStatusMap != null) {
                String identifyNumber = updateData.getString("identifynumber");
                String auditStatus = updateData.getString("auditstatus");
                cacheAuditStatusMap.put(identifyNumber, auditStatus);
            }
        }
        return table;
    }

    /**
     * 按业务数据日期字段升序排序
     * 
     * @param auditBizDataList
     */
    public void sortListData(List<DynamicObject> auditBizDataList) {
        // Sorts the list in place by bsed ascending; a pair where either element or either bsed is
        // null compares as 1.
        auditBizDataList.sort((o1, o2) -> {
            if (o1 == null || o2 == null || o1.getDate("bsed") == null || o2.getDate("bsed") == null) {
                return 1;
            } else {
                return o1.getDate("bsed").compareTo(o2.getDate("bsed"));
            }
        });
    }

    /**
     * 校验修改业务数据时浏览器端无法校验的问题
     * 
     * @param updateId
     * @param updateBsledDate
     * @param updateDataBsed
     * @param bizDataIdSet
     * @return
     */
    public boolean checkUpdateBsledIsOverlap(long updateId, Date updateBsledDate, Date updateDataBsed,
        Set<DynamicObject> bizDataIdSet) {
        // For each other record, the edit is accepted when its range does not contain the old
        // start (no end, start after the old start, or end before it) and either the old record
        // has an end or the edit starts no later than it. The first breach is logged and ends with
        // false. Example: against an old open-ended record from day 10, an edit from day 5 to 20
        // fails, and an open-ended edit from day 12 fails too.
        for (DynamicObject oldBizDataObj : bizDataIdSet) {
            long oldDataId = oldBizDataObj.getLong("id");
            Date oldBsed = oldBizDataObj.getDate("bsed");
            Date oldBsled = oldBizDataObj.getDate("bsled");
            // 排除待修改数据自身
            if (oldDataId != updateId) {
                // updateBsledDate为空或者 修改后区间不包含老数据开始日期
                if ((SWCObjectUtils.isEmpty(updateBsledDate) || updateDataBsed.compareTo(oldBsed) > 0
                    || updateBsledDate.compareTo(oldBsed) < 0)
                    // 老数据有结束日期或者 修改后开始日期不晚于老数据开始日期
                    && (oldBsled != null || updateDataBsed.compareTo(oldBsed) <= 0)) {
                    continue;
                }
                log.info(
                    "checkUpdateBsledIsOverlap param => updateId is :{}, updateDataBsed is :{}, updateBsledDate is :{}, oldBsed is :{}, oldBsled is:{}",
                    updateId, updateDataBsed, updateBsledDate, oldBsed, oldBsled);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验恢复业务数据时浏览器端无法校验的问题
     * 
     * @param updateIdSet
     * @param updateBsledDate
     * @param updateDataBsed
     * @param bizDataIdSet
     * @return
     */
    public boolean checkRecoverBsledIsOverlap(Set<Long> updateIdSet, Date updateBsledDate, Date updateDataBsed,
        Set<DynamicObject> bizDataIdSet) {
        for (DynamicObject oldBizDataObj : bizDataIdSet) {
            long oldDataId = oldBizDataObj.getLong("id");
            Date oldBsed = oldBizDataObj.getDate("bsed");
            Date oldBsled = oldBizDataObj.getDate("bsled");
            // Ids in updateIdSet are the records being recovered together, so they are not checked
            // against each other.
            if (updateIdSet.contains(oldDataId)) {
                continue;
            }
            // 待恢复数据无结束日期
            if (SWCObjectUtils.isEmpty(updateBsledDate)) {
                // 老业务数据也无结束日期，区间必然重叠，不允许恢复
                if (SWCObjectUtils.isEmpty(oldBsled)) {
                    // A recovered open-ended record fails against any old record that is also
                    // open-ended or that ends on or after the recovered start, so it continues
                    // only past old records ending strictly before it begins.
                    log.info("checkRecoverBsledIsOverlap updateBsledDate is null and oldBsled is null");
                    return false;
                }
                if (updateDataBsed.compareTo(oldBsled) <= 0) {
                    log.info("checkRecoverBsledIsOverlap updateDataBsed <= oldBsled");
                    return false;
                }
            }
            // 与老业务数据关系不存在重叠关系
            if ((SWCObjectUtils.isEmpty(updateBsledDate) || updateDataBsed.compareTo(oldBsed) > 0
                || updateBsledDate.compareTo(oldBsed) < 0) && !(oldBsled == null && updateDataBsed.compareTo(oldBsed) > 0)) {

                // Reached when the recovered range does not contain the old start and an
                // open-ended old record does not start before the recovered start. Example:
                // recovered days 5-8 against old days 10-20 passes; recovered days 12-30 against
                // an old open-ended record from day 10 fails.
                continue;
            }
            log.info(
                "checkUpdateBsledIsOverlap param => updateDataBsed is :{}, updateBsledDate is :{}, oldBsed is :{}, oldBsled is:{}",
                updateDataBsed, updateBsledDate, oldBsed, oldBsled);
            return false;

        }
        return true;
    }

    /**
     * 获取修改时出现日期范围重叠的业务数据编号
     * 
     * @param updateId
     * @param updateBsledDate
     * @param updateDataBsed
     * @param bizDataIdSet
     * @return
     */
    public Set<String> getOverlapIdentifyNumbers(long updateId, Date updateBsledDate, Date updateDataBsed,
        Set<DynamicObject> bizDataIdSet) {
        Set<String> overlapNumbers = new HashSet<>(16);
        for (DynamicObject oldBizDataObj : bizDataIdSet) {
            // Only records starting strictly after the edited start can be reported, and the
            // edited record itself is skipped by id.
            long oldDataId = oldBizDataObj.getLong("id");
            Date oldBsed = oldBizDataObj.getDate("bsed");
            Date oldBsled = oldBizDataObj.getDate("bsled");
            // 排除待修改数据自身
            if (oldDataId == updateId) {
                continue;
            }
            // 待修改开始日期不早于老数据开始日期
            if (updateDataBsed.compareTo(oldBsed) >= 0) {
                continue;
            }
            // 待修改结束日期为空或者 结束日期不早于老数据开始日期
            if (SWCObjectUtils.isEmpty(updateBsledDate) || updateBsledDate.compareTo(oldBsed) >= 0) {
                // A later-starting record is reported when the edit has no end or ends on or after
                // its start. Example: an edit from day 5 to 15 reports records starting on days 6
                // to 15 but not day 16. The result is a set, so repeated numbers collapse.
                overlapNumbers.add(oldBizDataObj.getString("identifynumber"));
            }
        }
        return overlapNumbers;
    }

    public DynamicObjectCollection getBizItemPropInfo(long bizItemId) {
        // Returns the item's bizitempropentry rows with property, status and enable, or null when
        // no item has this id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "=", bizItemId);
        DynamicObject bizItemObj = helper.queryOne("bizitempropentry.bizitemprop,bizitempropentry.status,bizitempropentry.enable",
            new QFilter[] {filter});
        if (SWCObjectUtils.isEmpty(bizItemObj)) {
            return null;
        }
        DynamicObjectCollection bizItemPropColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        return bizItemPropColl;
    }

    /**
     * dataEntities are salary file records. Each id is used as a salary file id, and its org,
     * payrollregion, payrollgroup, adminorg and empgroup ids are copied onto every nonrecurring
     * business data row of that file. All rows are then saved in one update call. With duplicate
     * ids, the last entity in the array supplies the values.
     */
    public void updateFileInfoInBizDataTab(DynamicObject[] dataEntities) {
        List<Long> salaryFileIds = new ArrayList<>(dataEntities.length);
        // key 薪酬档案id value 薪酬档案对象
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long salaryFileId = dataEntity.getLong("id");
            salaryFileIds.add(salaryFileId);
            salaryFileMap.put(salaryFileId, dataEntity);
        }
        // 将薪酬档案的组织等信息同步到一次性业务数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        String selectProperties = "id, salaryfile.id, org, payrollregion, payrollgroup, adminorg, empgroup";
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        DynamicObject[] bizDataColl = helper.query(selectProperties, new QFilter[] {filter});
        for (DynamicObject bizData : bizDataColl) {
            long salaryFileId = bizData.getLong("salaryfile.id");
            DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
            bizData.set("org", salaryFileObj.getLong("org.id"));
            bizData.set("payrollregion", salaryFileObj.getLong("payrollregion.id"));
            bizData.set("payrollgroup", salaryFileObj.getLong("payrollgroup.id"));
            bizData.set("adminorg", salaryFileObj.getLong("adminorg.id"));
            bizData.set("empgroup", salaryFileObj.getLong("empgroup.id"));
        }
        helper.update(bizDataColl);
    }

    /**
     * 过滤条件查询 可以查询生效失效的记录 可过滤业务数据自生的生效失效日期变更
     * 
     * @param filter
     * @param needFilterSelf
     * @return
     */
    public List<DynamicObject> queryEffectOrAffectedBizDatas(QFilter filter, boolean needFilterSelf) {
        List<DynamicObject> returnList = new ArrayList<>(10);
        // Reads bsled change records; a null or empty result gives an empty list, never null.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        DynamicObject[] queryDatas = helper.query("bizdatacode,opbizdatacode,bsed,bsled,isabandon,modifier,modifytime,beforebsled,afterbsled",
            new QFilter[] {filter});
        if (queryDatas == null || queryDatas.length == 0) {
            return returnList;
        }
        if (!needFilterSelf) {
            for (DynamicObject dynamicObject : queryDatas) {
                returnList.add(dynamicObject);
            }
            return returnList;
        }
        // With needFilterSelf, rows whose bizdatacode equals opbizdatacode are dropped and all
        // others are kept.
        for (DynamicObject queryObj : queryDatas) {
            String bizDataCode = queryObj.getString("bizdatacode");
            String opBizDataCode = queryObj.getString("opbizdatacode");
            if (!SWCStringUtils.equals(bizDataCode, opBizDataCode)) {
                returnList.add(queryObj);
            }
        }
        return returnList;
    }

    /**
     * 查询条件 分类不等于1
     * 
     * @return
     */
    public static QFilter getClassificationFilter() {
        // Static, so it can be used without an instance; rows with classification "1" are
        // excluded.
        QFilter classificationFilter = new QFilter("classification", "!=", "1");
        return classificationFilter;
    }

    /**
     * 根据人员id查询当前薪酬档案id
     * 
     * @param personIdSet
     * @param payRollGroupId
     * @return
     */
    public Map<String, Map<String, Object>> getSalaryFileIdByPayRollGrpId(Set<Long> personIdSet, Long payRollGroupId) {

        // Only current-version salary files (iscurrentversion "1") of the given people in the
        // given payroll group are read.
        QFilter filter = new QFilter("person.id", "in", personIdSet);
        filter.and("payrollgroup.id", "=", payRollGroupId).and("iscurrentversion", "=", "1");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");

        DynamicObjectCollection salaryFileColl = helper.queryOriginalCollection(
            "id,person.id,org.id,payrollregion.id,status,adminorg.id,empgroup.id,payrollgroup.id,number", new QFilter[] {filter});
        Map<String, Map<String, Object>> queryMap = new HashMap<>(salaryFileColl.size());
        for (DynamicObject salaryFileObj : salaryFileColl) {
            String personIdStr = salaryFileObj.getString("person.id");
            Long salaryFileId = salaryFileObj.getLong("id");
            String status = salaryFileObj.getString("status");
            Map<String, Object> salaryFileMap = new HashMap<>(3);
            salaryFileMap.put("salaryFileId", salaryFileId);
            salaryFileMap.put("status", status);
            salaryFileMap.put("adminOrgId", salaryFileObj.getLong("adminorg.id"));
            salaryFileMap.put("empGroupId", salaryFileObj.getLong("empgroup.id"));
            salaryFileMap.put("payRollGroupId", salaryFileObj.getLong("payrollgroup.id"));
            salaryFileMap.put("orgId", salaryFileObj.getLong("org.id"));
            salaryFileMap.put("payRollRegionId", salaryFileObj.getLong("payrollregion.id"));
            salaryFileMap.put("salaryFileNumber", salaryFileObj.getString("number"));
            // The result is keyed by person id as a string, so if a person has several matching
            // files the last one read overwrites earlier ones. Each value map holds the file's ids
            // under camel-case keys plus its status and number.
            queryMap.put(personIdStr, salaryFileMap);
        }
        return queryMap;
    }

    public Map<String, Object> getPayRollGroupOrgId(Long payRollGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "=", payRollGroupId);
        // An unknown payroll group id gives an empty map, not null.
        DynamicObject payRollGroupObj = helper.queryOne("org.id,org.name", new QFilter[] {filter});
        if (SWCObjectUtils.isEmpty(payRollGroupObj)) {
            return new HashMap<>(0);
        }
        Map<String, Object> payRollGroupMap = new HashMap<>(3);
        // The "payRollGroupId" key holds the group's org id, and "payRollGroupName" holds the
        // org's name.
        payRollGroupMap.put("payRollGroupId", payRollGroupObj.getLong("org.id"));
        payRollGroupMap.put("payRollGroupName", payRollGroupObj.getString("org.name"));
        return payRollGroupMap;
    }
}
