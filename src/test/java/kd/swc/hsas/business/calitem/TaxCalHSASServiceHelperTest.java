/*
 * Checks which data source the tax service helper returns. The argument file yields "6", while a
 * call with "2" and null yields "1".
 */
package kd.swc.hsas.business.calitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Jobs;

class TaxCalHSASServiceHelperTest {

    private static final String ENTRY = "call:" + TaxCalHSASServiceHelper.class.getName()
        + "#getDatasourceByTaxServiceAndOpenTaxCal";

    @Test
    void externalTaxSourceOnlyWhenOpenedAndCalledByTaxService() throws Exception {
        // "6" is returned only for the argument file's combination. The second call falls back to
        // "1".
        assertEquals("6", Jobs.run("/jobs/f/empty.json", ENTRY, "/jobs/f/taxdatasource-args.json").getString("result"));
        assertEquals("1", Jobs.runWith("/jobs/f/empty.json", ENTRY, "[\"2\", null]").getString("result"));
    }
}
