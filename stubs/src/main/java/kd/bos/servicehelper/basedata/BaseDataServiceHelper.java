// Stand-in for the host platform's BaseDataServiceHelper: the base data an org may use. A row is usable by an org
// when it is shared globally (ctrlstrategy "5"), when its createorg or useorg is that org, or when it names
// neither (no org control).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private static final String GLOBAL_SHARE = "5";

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
            String selectFields) {
        List<Object> usableIds = new ArrayList<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            if ((filter == null || filter.test(row)) && usableByOrg(row, orgId)) {
                usableIds.add(row.getPkValue());
            }
        }
        return DataStore.queryFlat(entityName, selectFields, new QFilter[] {new QFilter("id", QCP.in, usableIds)},
                null, -1);
    }

    private static boolean usableByOrg(DynamicObject row, Long orgId) {
        if (GLOBAL_SHARE.equals(row.getString("ctrlstrategy"))) {
            return true;
        }
        long createOrg = Values.toLong(row.get("createorg"));
        long useOrg = Values.toLong(row.get("useorg"));
        if (createOrg == 0L && useOrg == 0L) {
            return true;
        }
        long org = orgId == null ? 0L : orgId;
        return createOrg == org || useOrg == org;
    }
}
