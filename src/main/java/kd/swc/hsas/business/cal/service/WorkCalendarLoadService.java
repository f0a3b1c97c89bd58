/*
 * Loads a work calendar from the hrcs calendar service and uses it to find the Nth working day
 * before or after a given date. load turns the service's date-to-type map into a list of
 * {workDate, dateType} maps sorted by date, and loadThreeYearWorkCalendar asks it for three whole
 * years. getWorkDate finds the start position with getDayIndexInWorkCalendar and then steps
 * through the list by index, so the list must be in date order. All comparisons use yyyy-MM-dd
 * strings, and a date that is not in the calendar falls back to plain day arithmetic.
 */
package kd.swc.hsas.business.cal.service;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 核算时间，工作日历加载和使用
 *
 */
public class WorkCalendarLoadService {

    public static final String ID = "id";

    public static final String WORK_DATE = "workDate";

    public static final String DATE_TYPE = "dateType";

    public static final String WORKCALENDAR_ENTITY = "bd_workcalendar";

    /**
     * A dateType of "1" marks a working day; any other value counts as non-working in getWorkDate.
     */
    public static final String WORK_DAY = "1";//工作日日期类型

    private static Log logger = LogFactory.getLog(WorkCalendarLoadService.class);

    /**
     * 调用hrcs服务获取指定时间范围内的工作日历数据
     * @param workcalenderId
     * @param startDate
     * @param endDate
     */
    public static Map<String, String> getHrcsCalendarData(Long workcalenderId, Date startDate, Date endDate) {
        // Returns the raw date-to-type map from the service, unsorted and unconverted, unlike
        // load.
        return (Map<String, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay", new Object[]{workcalenderId, startDate, endDate});
    }

    /**
     * 加载指定日期所在年及前后各一年的工作日历
     * @param date
     * @param wpId
     * @return
     */
    public static List<Map<String, String>> loadThreeYearWorkCalendar(Date date, Long wpId) {
        // For year Y the range is Y-1-01-01 through Y+1-12-31, so a lookup near a year boundary
        // can still step into the adjacent year.
        int year = SWCDateTimeUtils.getYear(date);
        String dateFrom = year - 1 + "-01-01";//起始时间-1年1月
        String dateTo = year + 1 + "-12-31";//结束时间+1年12月
        return load(wpId, dateFrom, dateTo);
    }

    /**
     * Steps forward (isBiggerDays true) or backward through the calendar until workDayNum working
     * days are collected; isContainsCurrentDate lets the start date count as the first one if it
     * is a working day. Example: the calendar is [D0 work, D1 rest, D2 work, D3 work], the start
     * date is D0, the walk goes forward, workDayNum is 2 and the start date counts: the list
     * starts as [D0], the walk skips D0 and D1, adds D2, ends in bounds at index 3 and returns D2.
     */
    public static Date getWorkDate(Date date, boolean isBiggerDays, Integer workDayNum, List<Map<String, String>> workCalendar, boolean isContainsCurrentDate) {
        if (workDayNum == 0) {
            return date;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = format.format(date);
        Date workDate = null;
        //判断当前日期在工作日历中的位置
        int dayIndexInWorkCalendar = getDayIndexInWorkCalendar(date, workCalendar);
        //如果当前日期未在工作日历中
        if (dayIndexInWorkCalendar < 0) {
            //就在当前日期基础上累加工作天数，算出工作日
            return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date, 1 - workDayNum);
        }
        List<String> workDayList = new ArrayList<>(workDayNum);

        Map<String, String> curMap = workCalendar.get(dayIndexInWorkCalendar);
        String curDateType = curMap.get(DATE_TYPE);
        String curTargetDate = curMap.get(WORK_DATE);
        // The start date is counted here at most once; the loop below skips any entry equal to the
        // start date, so it is never added twice.
        if (isContainsCurrentDate && WORK_DAY.equals(curDateType) && dateStr.equals(curTargetDate)) {
            workDayList.add(curTargetDate);
        }

        while (workDayList.size() < workDayNum) {
            Map<String, String> map = workCalendar.get(dayIndexInWorkCalendar);
            String dateType = map.get(DATE_TYPE);//日期类型
            String targetDate = map.get(WORK_DATE);//具体日期

            //循环查找下工作日历中的工作日，并且不包含当前日期
            if (WORK_DAY.equals(dateType) && !dateStr.equals(targetDate)) {
                workDayList.add(targetDate);
            }
            //算出此工作日在工作日历列表index
            //如果是时间区间开始，向index较大的一边推移index
            //如果是时间区间结束，向index较小的一边推移index
            dayIndexInWorkCalendar = isBiggerDays ? dayIndexInWorkCalendar + 1 : dayIndexInWorkCalendar - 1;
            //如果index超过工作日历列表边界，停止查找
            if (dayIndexInWorkCalendar >= workCalendar.size() || dayIndexInWorkCalendar < 0) {
                break;
            }
        }
        //如果此工作日在工作日历列表中index没有超过边界
        if (dayIndexInWorkCalendar < workCalendar.size() && dayIndexInWorkCalendar >= 0) {
            try {
                //拿到工作日历中的工作日
                workDate = format.parse(workDayList.get(workDayNum - 1));
            } catch (ParseException e) {
                logger.error("workCalendar date parse fail !", e);
                return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date, 1 - workDayNum);
            }
            return workDate;
        } else if (workDayList.size() == 1 && workDayNum == 1) {
            //如果工作日列表中只有一个工作日，并且传入的工作日是1，就取第工作日列表中的第一个元素
            try {
                workDate = format.parse(workDayList.get(workDayNum - 1));
            } catch (ParseException e) {
                logger.error("workCalendar date parse fail !", e);
                return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date, 1 - workDayNum);
            }
            return workDate;
        } else {
            // In every other case the same day arithmetic as for an unknown date is used.
            return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date, 1 - workDayNum);
        }
    }

    /**
     * 当前日期在工作日历中的index
     * @param date
     * @param workCalendar
     * @return
     */
    public static int getDayIndexInWorkCalendar(Date date, List<Map<String, String>> workCalendar) {
        // A null or empty calendar gives -1. Otherwise this returns the first index whose workDate
        // string equals the date formatted as yyyy-MM-dd, or -1 if there is none.
        if (workCalendar == null || workCalendar.isEmpty()) {
            return -1;
        }
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = SDF.format(date);
        for (int i = 0; i < workCalendar.size(); i++) {
            Map<String, String> map = workCalendar.get(i);
            String workDateStr = map.get(WORK_DATE);
            if (dateStr.equals(workDateStr)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 加载指定范围内的工作日历，并按日期排序
     * @param wpId
     * @param rangeStart
     * @param rangeEnd
     * @return
     */
    private static List<Map<String, String>> load(Long wpId, String rangeStart, String rangeEnd) {
        // A ParseException on the range bounds is logged and leaves the list empty, so callers
        // then get the day-arithmetic fallback in getWorkDate.
        List<Map<String, String>> workDataList = new ArrayList<>(10);
        try {
            Date start = SWCDateTimeUtils.parseDate(rangeStart);
            Date end = SWCDateTimeUtils.parseDate(rangeEnd);
            Map<String, String> dateMap = (Map<String, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay", new Object[]{wpId, start, end});
            //构建日期日历数据
            //key：2017-01-01 value：1
            for (Map.Entry<String, String> entry : dateMap.entrySet()) {
                // Each map entry (date string mapped to date type) becomes one {workDate,
                // dateType} map.
                Map<String, String> dateTypeMap = Maps.newHashMapWithExpectedSize(2);
                dateTypeMap.put(WORK_DATE, entry.getKey());
                dateTypeMap.put(DATE_TYPE, entry.getValue());
                workDataList.add(dateTypeMap);
            }
            //按照日期排序
            workDataList = workDataList.stream().sorted(Comparator.comparing(
                    map -> {
                        try {
                            return SWCDateTimeUtils.parseDate(map.get(WORK_DATE));
                        } catch (ParseException e) {
                            logger.error(e);
                        }
                        // An entry whose date fails to parse sorts as the epoch, at the front of
                        // the list.
                        return new Date(0);
                    }
            )).collect(Collectors.toList());
        } catch (ParseException e) {
            logger.error(e);
        }

        return workDataList;
    }

}
