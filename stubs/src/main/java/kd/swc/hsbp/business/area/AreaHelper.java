// Stand-in for the sibling module's AreaHelper: base data of a country, or global base data (areatype "1").
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public class AreaHelper {

    private static final String AREA_GLOBAL = "1";

    private AreaHelper() {
    }

    public static QFilter addCountryFilter(long countryId) {
        QFilter filter = new QFilter("country", "=", countryId);
        filter.or(new QFilter("areatype", "=", AREA_GLOBAL));
        return filter;
    }

    // A global owner sees only global base data; a country owner sees its country's and the global ones.
    public static QFilter addAreaFilter(long countryId, String areaType) {
        if (AREA_GLOBAL.equals(areaType)) {
            return new QFilter("areatype", "=", AREA_GLOBAL);
        }
        return addCountryFilter(countryId);
    }
}
