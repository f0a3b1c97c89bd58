package kd.swc.hsas.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class AccResultPermServiceTest {

    @Test
    void keepsAccumulatorsOfTheUsersOrgsOrSharedThatTheDataRuleAllows() throws Exception {
        String accs = "[{\"ACC1\": {\"$entity\": \"hsas_accumulator\", \"id\": 501}, \"ACC2\": {\"$entity\": \"hsas_accumulator\","
                + " \"id\": 502}, \"ACC3\": {\"$entity\": \"hsas_accumulator\", \"id\": 503}, \"ACC4\": {\"$entity\":"
                + " \"hsas_accumulator\", \"id\": 504}}]";
        JSONArray result = Jobs.runWith("/jobs/n/accperm.json", "call:" + AccResultPermService.class.getName()
                + "#getHasPermsAccDataSet", accs).getJSONArray("result");
        assertEquals("[501, 503]", new TreeSet<>(result.toJavaList(Long.class)).toString());
    }
}
