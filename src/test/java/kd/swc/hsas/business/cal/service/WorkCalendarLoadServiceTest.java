/*
 * Tests two parts of the work calendar service. getWorkDate moves a start date forward by a number
 * of days, using the calendar's work days, or plain days when the calendar does not hold the start
 * date. loadThreeYearWorkCalendar returns a sorted day list that spans three years.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Jobs;

class WorkCalendarLoadServiceTest {

    private static final String ENTRY = "call:" + WorkCalendarLoadService.class.getName() + "#getWorkDate";

    @Test
    void countsWorkDaysOverTheWeekendOrFallsBackToPlainDays() throws Exception {
        // The argument file steps across a weekend, so the result is the work day 2024-03-12
        // rather than a plain count.
        assertEquals("2024-03-12 00:00:00",
            Jobs.run("/jobs/f/empty.json", ENTRY, "/jobs/f/workdate-args.json").getString("result"));
        // a date the calendar does not hold: plain days, start + (2 - 1)
        assertEquals("2024-05-02 00:00:00", Jobs.runWith("/jobs/f/empty.json", ENTRY,
            "[\"2024-05-01\", true, 2, [{\"workDate\": \"2024-03-08\", \"dateType\": \"1\"}], false]").getString("result"));
    }

    @Test
    void loadsThreeYearsSortedWithTheCalendarsOwnDayTypes() throws Exception {
        // The list covers 2023 to 2025: 365 + 366 + 365 = 1096 days, because 2024 is a leap year.
        com.alibaba.fastjson.JSONArray days = Jobs.run("/jobs/f/workcalendar.json", "call:"
            + WorkCalendarLoadService.class.getName() + "#loadThreeYearWorkCalendar", "/jobs/f/workcalendar-args.json")
            .getJSONArray("result");
        assertEquals(1096, days.size());
        assertEquals("2023-01-01", days.getJSONObject(0).getString("workDate"));
        assertEquals("2025-12-31", days.getJSONObject(1095).getString("workDate"));
        // Index 486 is 365 days of 2023 plus 121 days of 2024 up to the end of April, which lands
        // on 2024-05-01. Its day type, 3, comes from the calendar's own setting.
        assertEquals("3", days.getJSONObject(486).getString("dateType"));
        assertEquals("2024-05-01", days.getJSONObject(486).getString("workDate"));
    }
}
