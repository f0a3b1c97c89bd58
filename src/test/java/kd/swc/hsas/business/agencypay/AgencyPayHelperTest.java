/*
 * Checks AgencyPayHelper. It covers opening the bill list, finding a detail's bill and status, and
 * building a default bill name from a bill number and company. It also covers formatting amounts
 * and building the filter for selectable pay details. The name, format and filter checks run
 * against an empty data resource, so only the arguments drive their output.
 */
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
        // The call opens a list form, which the run records as text, instead of returning data.
        assertEquals("showForm: bos_list (hsas_agencypaybill)", out.getJSONArray("recorded").getString(0));
    }

    @Test
    void findsTheBillAndItsStatusOfAPayDetail() throws Exception {
        // Detail 104 belongs to bill 2, whose status is K; the result is keyed by bill id.
        assertEquals("K", Jobs.runWith(DATA, ENTRY + "queryAgencyIdByDetailId", "[104]").getJSONObject("result")
                .getString("2"));
        // An unknown detail gives an empty map.
        assertTrue(Jobs.runWith(DATA, ENTRY + "queryAgencyIdByDetailId", "[999]").getJSONObject("result").isEmpty());
    }

    @Test
    void defaultBillNameJoinsCompanyWithMonthAndSerialOfTheBillNumber() throws Exception {
        String nodata = "/jobs/k/nodata.json";
        // AP-202401-0005-X splits on '-' into AP, 202401, 0005 and X. The name is the company,
        // then 202401, then 0005.
        assertEquals("Acme2024010005", Jobs.runWith(nodata, ENTRY + "createDefaultBillName", "[\"AP-202401-0005-X\", \"Acme\"]")
                .getString("result"));
        // Without a '-', the whole bill number follows the company name.
        assertEquals("AcmeAP0005", Jobs.runWith(nodata, ENTRY + "createDefaultBillName", "[\"AP0005\", \"Acme\"]")
                .getString("result"));
        // An empty company name gives an empty bill name.
        assertEquals("", Jobs.runWith(nodata, ENTRY + "createDefaultBillName", "[\"AP-202401-0005\", \"\"]")
                .getString("result"));
        // 98 characters plus 2024010005 would pass 100, so the name is cut to 100: the 98
        // characters plus "20".
        String longName = new String(new char[98]).replace('\0', 'a');
        assertEquals(longName + "20", Jobs.runWith(nodata, ENTRY + "createDefaultBillName",
                "[\"AP-202401-0005\", \"" + longName + "\"]").getString("result"));
    }

    @Test
    void amountsGetThousandSeparatorsOnTheIntegerPartOnly() throws Exception {
        String nodata = "/jobs/k/nodata.json";
        // Only the digits before the point are grouped in threes, and .50 is kept as it is.
        assertEquals("1,234,567.50", Jobs.runWith(nodata, ENTRY + "formateDecimal", "[\"1234567.50\"]").getString("result"));
        assertEquals("999", Jobs.runWith(nodata, ENTRY + "formateDecimal", "[\"999\"]").getString("result"));
        // Empty input yields "0".
        assertEquals("0", Jobs.runWith(nodata, ENTRY + "formateDecimal", "[\"\"]").getString("result"));
    }

    @Test
    void selectableDetailsAreUnpaidUnbilledPushedNotHeldAndOfTheGivenGroupAndOrgWhateverBillIsOpen() throws Exception {
        // The first two arguments leave no trace in the filter. Payroll group 30 and org 40 become
        // its last two conditions.
        String filter = Jobs.runWith("/jobs/k/nodata.json", ENTRY + "getQFilter", "[7, [8], 30, 40]").getString("result");
        // The expected text fixes the order of the conditions, so reordering them in code fails
        // this test even when the query means the same.
        assertEquals("paystate = 1 AND (agencypaystate = 0) AND (paysubjecthis.cashintergration = 1) AND (onholdstatus not in "
                + "[3, 5, 2]) AND (abandonedstatus != true) AND (acctmodifybill = 0 OR (acctmodifybill.billstatus = E)) AND "
                + "(ismustbankcard = true AND (perbankcard.id != 0) OR (ismustbankcard = false)) AND (org = 40) AND (payrollgroup = 30)",
                filter);
    }
}
