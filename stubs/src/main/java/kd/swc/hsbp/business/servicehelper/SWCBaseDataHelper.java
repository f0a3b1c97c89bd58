// Stand-in for the sibling module's SWCBaseDataHelper: maps base data numbers to ids through the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCBaseDataHelper {

    private SWCBaseDataHelper() {
    }

    public static Map<String, Long> buildBaseDataIdAndNumberRelation(String entityName, List<String> numbers,
        List<QFilter> filters) {
        return buildBaseDataIdAndNumberRelation(entityName, numbers, filters, "number");
    }

    public static Map<String, Long> buildBaseDataIdAndNumberRelation(String entityName, List<String> numbers,
        List<QFilter> filters, String numberField) {
        Map<String, Long> relation = new HashMap<>(16);
        if (numbers == null || numbers.isEmpty()) {
            return relation;
        }
        List<QFilter> allFilters = new ArrayList<>(4);
        allFilters.add(new QFilter(numberField, "in", numbers));
        if (filters != null) {
            allFilters.addAll(filters);
        }
        for (DynamicObject row : new SWCDataServiceHelper(entityName)
            .queryOriginalCollection("id," + numberField, allFilters.toArray(new QFilter[0]))) {
            relation.put(row.getString(numberField), row.getLong("id"));
        }
        return relation;
    }
}
