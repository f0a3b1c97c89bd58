package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AgencyPayHelperTest {

    private static final String DATA = "/jobs/k/payresult.json";
    private static final String ENTRY = "call:" + AgencyPayHelper.class.getName() + "#";

    @Test
    void opensTheAgencyPayBillListOfTheGivenBills() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY + "viewAgencyPayBill", "/jobs/k/viewbill-args.json");
        assertEquals("showForm: bos_list (hsas_agencypaybill)", out.getJSONArray("recorded").getString(0));
    }

    @Test
    void findsTheBillAndItsStatusOfAPayDetail() throws Exception {
        assertEquals("K", Jobs.runWith(DATA, ENTRY + "queryAgencyIdByDetailId", "[104]").getJSONObject("result")
                .getString("2"));
        assertTrue(Jobs.runWith(DATA, ENTRY + "queryAgencyIdByDetailId", "[999]").getJSONObject("result").isEmpty());
    }
}
