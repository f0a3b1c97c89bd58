package kd.swc.hsas.business.salaryrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryRptItemServiceTest {

    @Test
    void listsAuditedAmountItemsSortedInsideTheirGroupAndAuditedTags() throws Exception {
        JSONObject result = Jobs.run("/jobs/n/rptitems.json", "call:" + SalaryRptItemService.class.getName()
                + "#queryItemMap", "/jobs/n/rptitems-args.json").getJSONObject("result");
        assertEquals("[33, 32, 31]", ids(result.getJSONArray("hsbs_salaryitem")).toString());
        assertEquals("[41, 42]", ids(result.getJSONArray("hsbs_statisticstag")).toString());
        assertEquals("[51]", ids(result.getJSONArray("hsbs_bizitem")).toString());
    }

    private static List<Long> ids(JSONArray rows) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ids.add(rows.getJSONObject(i).getLong("id"));
        }
        return ids;
    }
}
