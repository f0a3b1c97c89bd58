package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Jobs;

class WorkCalendarLoadServiceTest {

    private static final String ENTRY = "call:" + WorkCalendarLoadService.class.getName() + "#getWorkDate";

    @Test
    void countsWorkDaysOverTheWeekendOrFallsBackToPlainDays() throws Exception {
        assertEquals("2024-03-12 00:00:00",
            Jobs.run("/jobs/f/empty.json", ENTRY, "/jobs/f/workdate-args.json").getString("result"));
        // a date the calendar does not hold: plain days, start + (2 - 1)
        assertEquals("2024-05-02 00:00:00", Jobs.runWith("/jobs/f/empty.json", ENTRY,
            "[\"2024-05-01\", true, 2, [{\"workDate\": \"2024-03-08\", \"dateType\": \"1\"}], false]").getString("result"));
    }
}
