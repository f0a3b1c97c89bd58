/*
 * Runs the business-data generation and deletion services through the Jobs host against JSON data
 * sets, then checks what each run returns: its result, the records it wrote and deleted, and
 * values left in SWCAppCache. The generation tests check which persons keep generated values, how
 * item values are scaled, and the progress and failure messages cached under genbizdata_21. The
 * deletion tests check which values and references are removed and which persons are rewritten.
 * One test edits the generation and deletion data sets in memory and joins them into one scenario.
 * It reuses the deletion data's cache and adds a recorded progress entry.
 */
package kd.swc.hsas.business.genbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.JobRunner;
import host.Jobs;
import kd.swc.hsbp.common.cache.SWCAppCache;

class GenBizDataServiceTest {

    /**
     * Entry prefix shared by the generation tests; the method to call follows the hash, as in
     * SERVICE + "#genBizData".
     */
    private static final String SERVICE = "call:" + GenBizDataService.class.getName();

    @Test
    void genBizDataKeepsOnlyPersonsWhoseEveryValueWasAccepted() throws Exception {
        // Runs genBizData on the generation data set with arguments read from a separate JSON
        // file; the returned object holds result, written and deleted sections.
        JSONObject out = Jobs.run("/jobs/c/genbizdata.json", SERVICE + "#genBizData", "/jobs/c/genbizdata-args.json");
        assertTrue(out.getBooleanValue("result"));
        JSONObject written = out.getJSONObject("written");
        JSONArray bizData = written.getJSONArray("hsas_nonrecurbizdata");
        // Only one generated value survives, 88.00 on salary file 12. Person 42 is the only person
        // rewritten, with status "2" and a reference row.
        assertEquals(1, bizData.size());
        assertEquals("88.00", bizData.getJSONObject(0).getString("datavalue"));
        assertEquals(12L, bizData.getJSONObject(0).getLongValue("salaryfile"));
        assertEquals(42L, written.getJSONArray("hsas_calperson").getJSONObject(0).getLongValue("id"));
        assertEquals("2", written.getJSONArray("hsas_calperson").getJSONObject(0).getString("bizdatagenstatus"));
        assertEquals(42L, written.getJSONArray("hsas_personbizref").getJSONObject(0).getLongValue("person"));
        // person 41's accepted value is rolled back because its other value was out of range
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("hsas_nonrecurbizdata").size());
    }

    @Test
    void delGenBizDataKeepsReferencesOfAPersonWhoseDataIsInUse() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/delgenbizdata.json", "call:" + DelGenBizDataTask.class.getName() + "#call",
                "/jobs/c/delgenbizdata-args.json");
        JSONArray persons = out.getJSONObject("written").getJSONArray("hsas_calperson");
        // Persons 41 and 43 are rewritten, in that order, and 41 ends with generation status "1".
        assertEquals(2, persons.size());
        assertEquals(41L, persons.getJSONObject(0).getLongValue("id"));
        assertEquals("1", persons.getJSONObject(0).getString("bizdatagenstatus"));
        assertEquals(43L, persons.getJSONObject(1).getLongValue("id"));
        // The deleted section lists ids and is compared as exact JSON text, so both order and
        // count matter.
        assertEquals("[501,502]", out.getJSONObject("deleted").getJSONArray("hsas_nonrecurbizdata").toJSONString());
        assertEquals("[81,82]", out.getJSONObject("deleted").getJSONArray("hsas_personbizref").toJSONString());
    }

    @Test
    void eachPersonGetsBackOnlyTheItemsThatWereDeletedForThatPerson() throws Exception {
        // person 41 keeps item 201 (in use) and loses 202; person 42 keeps 202 (in use) and loses 201
        JSONObject data = JSON.parseObject(Jobs.read("/jobs/c/genbizdata.json"));
        // Both data sets are parsed into mutable JSON objects so this test can build its own
        // scenario without separate files.
        JSONObject del = JSON.parseObject(Jobs.read("/jobs/c/delgenbizdata.json"));
        JSONObject entities = data.getJSONObject("entities");
        JSONArray results = entities.getJSONArray("hsas_caltable");
        // The first calculation result's first entry gets numvalue 50, and a copy of its second
        // entry is appended to the second result.
        results.getJSONObject(0).getJSONArray("hsas_caltableentry").getJSONObject(0).put("numvalue", 50);
        results.getJSONObject(1).getJSONArray("hsas_caltableentry")
                .add(JSON.parseObject(results.getJSONObject(0).getJSONArray("hsas_caltableentry").getString(1)));
        JSONArray refs = del.getJSONObject("entities").getJSONArray("hsas_personbizref");
        JSONObject ref = JSON.parseObject(refs.getString(1));
        // The copied second reference becomes reference 84 of person 42, with business-data code
        // G4.
        refs.add(ref.fluentPut("id", 84).fluentPut("person", 42).fluentPut("bizdatacode", "G4"));
        JSONArray bizData = del.getJSONObject("entities").getJSONArray("hsas_nonrecurbizdata");
        JSONObject inUse = JSON.parseObject(bizData.getString(1)).fluentPut("id", 504).fluentPut("identifynumber", "G4");
        // Value 504 is a copy of the second value with identify number G4, the third value's
        // salary file and usage count 1.
        bizData.add(inUse.fluentPut("salaryfile", bizData.getJSONObject(2).get("salaryfile")).fluentPut("usagecount", 1));
        // These usage counts, together with value 504, set which values count as in use in this
        // scenario.
        bizData.getJSONObject(0).put("usagecount", 1);
        bizData.getJSONObject(2).put("usagecount", 0);
        // The edited references and values go into the generation data set, so one run sees
        // generation inputs and deletion state together.
        entities.fluentPut("hsas_personbizref", refs).fluentPut("hsas_nonrecurbizdata", bizData);
        // The deletion data's appCache replaces the generation one before the progress entry below
        // is added to it.
        data.put("appCache", del.get("appCache"));
        // the generation run before the deletion left its progress
        data.getJSONObject("appCache").getJSONObject("genbizdata_21").put("genbizdata_progress_1",
                JSON.parseObject("{\"total\": 2, \"success\": 2, \"fail\": 0}"));
        // Runs the deletion task through JobRunner with the edited data as text, persons 41 and 42
        // and 21 in its "new" list, and no method arguments.
        JSONObject out = JSON.parseObject(JobRunner.run(data.toJSONString(), "call:" + DelGenBizDataTask.class.getName()
                + "#call", "{\"new\": [[41, 42], 21, null, null], \"args\": []}"));
        JSONArray regenerated = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata");
        // File and item pairs are collected in a TreeSet so the check does not depend on write
        // order; each of the two files gets exactly one item back.
        TreeSet<String> fileItems = new TreeSet<>();
        for (int i = 0; i < regenerated.size(); i++) {
            fileItems.add(regenerated.getJSONObject(i).getLong("salaryfile") + ":" + regenerated.getJSONObject(i).getLong("bizitem"));
        }
        assertEquals("[11:202, 12:201]", fileItems.toString());
    }

    @Test
    void supportBusinessAndFetchItemsAreReadWithTheirOwnScaleAndPersonsWithoutResultsFail() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/genbizdata-types.json", SERVICE + "#genBizData",
            "/jobs/c/genbizdata-types-args.json");
        JSONArray bizData = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata");
        // Three values are written, one each for items 201, 202 and 203, collected in a TreeMap
        // keyed by item so the expected text is in item order.
        assertEquals(3, bizData.size());
        Map<Long, String> values = new TreeMap<>();
        for (int i = 0; i < bizData.size(); i++) {
            values.put(bizData.getJSONObject(i).getLong("bizitem"), bizData.getJSONObject(i).getString("datavalue"));
        }
        // support item: precision scale 1, half-up; business item: its scalelimit 1; fetch item: text as is
        assertEquals("{201=3.7, 202=7.3, 203=A1}", values.toString());
        // The progress map under key genbizdata_progress_1 reports success 1 and fail 1, and the
        // first failure message starts with SF003.
        Map<?, ?> progress = SWCAppCache.get("genbizdata_21").get("genbizdata_progress_1", Map.class);
        assertEquals("1/1", progress.get("success") + "/" + progress.get("fail"));
        List<?> failMsg = SWCAppCache.get("genbizdata_21").get("genbizdata_failmsg_1", List.class);
        assertTrue(failMsg.get(0).toString().startsWith("SF003"));

        // A second run covers person 43 alone, with inline arguments 21, the person list, a date,
        // false and an empty list. It writes only standin_remotecall and no business data.
        JSONObject none = Jobs.runWith("/jobs/c/genbizdata-types.json", SERVICE + "#genBizData",
            "[21, [43], {\"$date\": \"2024-05-01\"}, false, []]");
        assertEquals("[standin_remotecall]", none.getJSONObject("written").keySet().toString());
        // The cache now reads 0/1 with one message, so these checks see only this run's counts.
        progress = SWCAppCache.get("genbizdata_21").get("genbizdata_progress_1", Map.class);
        assertEquals("0/1", progress.get("success") + "/" + progress.get("fail"));
        failMsg = SWCAppCache.get("genbizdata_21").get("genbizdata_failmsg_1", List.class);
        assertEquals(1, failMsg.size());
        assertTrue(failMsg.get(0).toString().startsWith("SF003"));
    }

    @Test
    void calPersonsAreReadUnderTheUsersDataRulesAndNoneWithoutThePermission() throws Exception {
        // With VIEW, two of the three requested persons come back, starting with 41, and the
        // second has status "2"; with DEL, none come back.
        JSONArray persons = Jobs.runWith("/jobs/c/calpersonperm.json", SERVICE + "#getCalPersonObjs", "[[41, 42, 43], \"VIEW\"]")
            .getJSONArray("result");
        assertEquals(2, persons.size());
        assertEquals(41L, persons.getJSONObject(0).getLongValue("id"));
        assertEquals("2", persons.getJSONObject(1).getString("bizdatagenstatus"));
        assertEquals(0, Jobs.runWith("/jobs/c/calpersonperm.json", SERVICE + "#getCalPersonObjs", "[[41, 42, 43], \"DEL\"]")
            .getJSONArray("result").size());
    }
}
