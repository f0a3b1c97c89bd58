// Stand-in for the sibling module's TaxCalServiceHelper: the tax calculation service counts as enabled for a country
// when a row of "itc_taxcalenable" {country, enable} says so.
package kd.swc.hsbp.business.taxservice;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalServiceHelper {

    private TaxCalServiceHelper() {
    }

    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        for (DynamicObject row : DataStore.rows("itc_taxcalenable")) {
            if (Values.toLong(row.get("country")) == countryId) {
                return Values.toBool(row.get("enable"));
            }
        }
        return Boolean.FALSE;
    }

    // On when the task's calculation rule opens tax calculation and the task's country has the service.
    public static boolean getTaxCalEnableStatusByTask(DynamicObject calTask) {
        return calTask.getBoolean("calrulev.opentaxcal")
            && getTaxCalEnableStatusByCountryId(calTask.getLong("country.id"));
    }
}
