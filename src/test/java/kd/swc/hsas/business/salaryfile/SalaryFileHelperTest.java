/*
 * Tests three SalaryFileHelper routines. refreshFileLaborrelrecord takes no arguments and is
 * checked by a SQL query on the table, read under tables. setEmpposinfo and setManagingScope are
 * checked through their first argument, the list of salary files they fill in.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class SalaryFileHelperTest {

    @Test
    void writesLaborRelationRowForFilesWithoutOneAndZeroForUnknownDepEmp() throws Exception {
        JSONArray rows = Jobs.run("/jobs/h/refresh-laborrel.json",
                "call:" + SalaryFileHelper.class.getName() + "#refreshFileLaborrelrecord", null)
                .getJSONObject("tables").getJSONArray(
                        "SELECT FID, FCHANGEREASONID, FLABORRELRECORDID FROM T_HSAS_SALARYFILE_B ORDER BY FID");
        // The four rows are ordered by FID. The first two get labor relation records 71 and 72,
        // the third gets 0, and the fourth row's change reason is 5.
        assertEquals(4, rows.size());
        assertEquals(71L, rows.getJSONObject(0).getLongValue("FLABORRELRECORDID"));
        assertEquals(72L, rows.getJSONObject(1).getLongValue("FLABORRELRECORDID"));
        assertEquals(0L, rows.getJSONObject(2).getLongValue("FLABORRELRECORDID"));
        assertEquals(5L, rows.getJSONObject(3).getLongValue("FCHANGEREASONID"));
    }

    @Test
    void fillsCurrentValidPositionInfoAndClearsItWhereNoneMatches() throws Exception {
        JSONArray files = Jobs.run("/jobs/h/set-empposinfo.json",
                "call:" + SalaryFileHelper.class.getName() + "#setEmpposinfo", "/jobs/h/set-empposinfo-args.json")
                .getJSONArray("arguments").getJSONArray(0);
        // Files 1 and 2 get position info 601 and 602. Files 3 and 4 have no match and end with
        // empposinfo null.
        assertEquals(601L, files.getJSONObject(0).getJSONObject("empposinfo").getLongValue("id"));
        assertEquals(602L, files.getJSONObject(1).getJSONObject("empposinfo").getLongValue("id"));
        assertNull(files.getJSONObject(2).get("empposinfo"));
        assertNull(files.getJSONObject(3).get("empposinfo"));
    }

    @Test
    void setsCurrentManagingScopeOfThePositionsCompanyEmployee() throws Exception {
        JSONArray files = Jobs.run("/jobs/h/set-empposinfo.json",
                "call:" + SalaryFileHelper.class.getName() + "#setManagingScope", "/jobs/h/set-empposinfo-args.json")
                .getJSONArray("arguments").getJSONArray(0);
        // Only the first file gets managing scope 701, and the second gets none.
        assertEquals(701L, files.getJSONObject(0).getJSONObject("managingscope").getLongValue("id"));
        assertNull(files.getJSONObject(1).get("managingscope"));
    }
}
