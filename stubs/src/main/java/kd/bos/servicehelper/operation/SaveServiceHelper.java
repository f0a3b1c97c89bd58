// Stand-in for the host platform's save service: writes to the stand-in store (host.DataStore).
package kd.bos.servicehelper.operation;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return DataStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        DataStore.save(objects);
    }
}
