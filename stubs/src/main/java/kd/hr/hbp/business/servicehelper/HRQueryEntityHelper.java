// Stand-in for the HR platform's query-entity helper. A query entity joins several entities in the
// platform; here its rows are those of the entity its metadata names as "source", else its joined rows
// are stored under the query entity's own name (DATA.json supplies them).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.DataStore;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

public class HRQueryEntityHelper {

    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /** The ids of one page (start counts rows from 0) of the ordered rows. */
    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBys, int start,
            int limit) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : page(type, "id", filters, orderBys, start, limit)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public DataSet getQueryDataSet(QueryEntityType type, String selectProperties, QFilter[] filters, String orderBys,
            boolean isLimitCount, int start, int limit) {
        return new DataSet(isLimitCount ? page(type, selectProperties, filters, orderBys, start, limit)
                : DataStore.queryFlat(type.getName(), selectProperties, filters, orderBys, -1));
    }

    /** The selected fields of the rows, each row with its id (callers key the rows by it). */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType type, String selectProperties, QFilter[] filters,
            String orderBys) {
        return DataStore.queryFlat(type.getName(), "id," + selectProperties, filters, orderBys, -1);
    }

    private static List<DynamicObject> page(QueryEntityType type, String selectProperties, QFilter[] filters,
            String orderBys, int start, int limit) {
        DynamicObjectCollection rows = DataStore.queryFlat(type.getName(), selectProperties, filters, orderBys, -1);
        int from = Math.min(rows.size(), Math.max(0, start));
        return rows.subList(from, limit > 0 ? Math.min(rows.size(), from + limit) : rows.size());
    }
}
