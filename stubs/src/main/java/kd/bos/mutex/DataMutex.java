// Stand-in for the host platform's DataMutex: the data locks are rows of the store entity
// bos_datamutex {dataobjid, groupid, entitykey, userid, locktime}, as the run's data provides them.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock held on the data object for that group and entity (keys: userid, locktime), or an empty map. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>(4);
        for (DynamicObject lock : DataStore.rows("bos_datamutex")) {
            if (String.valueOf(dataObjId).equals(lock.getString("dataobjid")) && equals(groupId, lock.getString("groupid"))
                    && equals(entityKey, lock.getString("entitykey"))) {
                info.put("userid", lock.getString("userid"));
                info.put("locktime", Values.toStr(lock.get("locktime")));
                break;
            }
        }
        return info;
    }

    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void close() throws IOException {
        // Nothing is held open.
    }
}
