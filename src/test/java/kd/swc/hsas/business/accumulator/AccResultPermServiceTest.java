/*
 * Checks the lookups and permission filters of AccResultPermService against one data resource.
 * Each test appends a method name to ENTRY and passes its arguments as inline JSON, where an
 * argument object names its entity and id. Results are compared as sorted sets or key sets, so the
 * order in which they come back does not matter.
 */
package kd.swc.hsas.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AccResultPermServiceTest {

    /**
     * A '+' joins two methods in one run. The result then holds each method's output under its own
     * name.
     */
    private static final String ENTRY = "call:" + AccResultPermService.class.getName() + "#";

    @Test
    void keepsAccumulatorsOfTheUsersOrgsOrSharedThatTheDataRuleAllows() throws Exception {
        // Four accumulators are keyed by number. Only 501 and 503 pass both the org-or-shared
        // check and the data rule.
        String accs = "[{\"ACC1\": {\"$entity\": \"hsas_accumulator\", \"id\": 501}, \"ACC2\": {\"$entity\": \"hsas_accumulator\","
                + " \"id\": 502}, \"ACC3\": {\"$entity\": \"hsas_accumulator\", \"id\": 503}, \"ACC4\": {\"$entity\":"
                + " \"hsas_accumulator\", \"id\": 504}}]";
        JSONArray result = Jobs.runWith("/jobs/n/accperm.json", ENTRY + "getHasPermsAccDataSet", accs).getJSONArray("result");
        // The ids go through a TreeSet, so the check does not depend on the returned order.
        assertEquals("[501, 503]", new TreeSet<>(result.toJavaList(Long.class)).toString());
    }

    @Test
    void findsOnlyAuditedEnabledAccumulatorsByNumber() throws Exception {
        // NONE does not exist, and ACC5 and ACC6 fail the audited and enabled filter, leaving only
        // ACC1.
        JSONObject result = Jobs.runWith("/jobs/n/accperm.json", ENTRY + "getAccDataMap",
                "[[\"ACC1\", \"ACC5\", \"ACC6\", \"NONE\"]]").getJSONObject("result");
        assertEquals("[ACC1]", result.keySet().toString());
    }

    @Test
    void groupsCurrentEmployeesNewestFirstAndKeepsThoseTheDataRuleAllows() throws Exception {
        // The outer array holds one argument list per chained method. The second list refers back
        // with $arg instead of repeating data.
        JSONObject result = Jobs.runWith("/jobs/n/accperm.json", ENTRY + "getEmployeeDataMap+getHasPermsEmployeeDataSet",
                "[[[\"E1\", \"E2\", \"E9\"], []], [{\"$arg\": [0, 1]}]]").getJSONObject("result");
        JSONObject byNumber = result.getJSONObject("getEmployeeDataMap");
        // E9 finds no current employee, so only E1 and E2 become keys.
        assertEquals(2, byNumber.size());
        // E1 has two records, and the newer one, 602, must come first.
        assertEquals("[602, 601]", byNumber.getJSONArray("E1").stream().map(o -> ((JSONObject) o).getLong("id"))
                .collect(java.util.stream.Collectors.toList()).toString());
        // Of the grouped employee records, only 602 and 604 pass the data rule.
        assertEquals("[602, 604]", new TreeSet<>(result.getJSONArray("getHasPermsEmployeeDataSet")
                .toJavaList(Long.class)).toString());
    }

    @Test
    void salaryFilesAreCurrentAuditedOnesAndPermittedByOrgAndDataRule() throws Exception {
        JSONObject files = Jobs.runWith("/jobs/n/accperm.json", ENTRY + "getSalaryFileData",
                "[[\"F1\", \"F2\", \"F3\", \"F4\"]]").getJSONObject("result");
        // F4 is dropped by the current and audited filter.
        assertEquals("[F1, F2, F3]", new TreeSet<>(files.keySet()).toString());
        // Each file record carries its employee id; F1 links to employee 601.
        assertEquals(601L, files.getJSONObject("F1").getLongValue("employee.id"));
        String map = "[{\"F1\": {\"$entity\": \"hsas_salaryfile\", \"id\": 701}, \"F2\": {\"$entity\": \"hsas_salaryfile\","
                + " \"id\": 702}, \"F3\": {\"$entity\": \"hsas_salaryfile\", \"id\": 703}}]";
        // Of files 701 to 703, only 701 passes the org and data-rule checks.
        assertEquals("[701]", Jobs.runWith("/jobs/n/accperm.json", ENTRY + "getHasPermsSalaryFileDataSet", map)
                .getString("result"));
    }
}
