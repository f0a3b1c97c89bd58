// Stand-in for the host platform's SuperUserCache: a user is a super user unless the store's bos_user row says
// otherwise (field issuperuser false); a user without a row is one (the stand-in grants everything by default).
package kd.bos.permission.cache;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class SuperUserCache {

    public static boolean isSuperUser(long userId) {
        for (DynamicObject user : DataStore.rows("bos_user")) {
            if (Values.toLong(user.getPkValue()) == userId && user.get("issuperuser") != null) {
                return Values.toBool(user.get("issuperuser"));
            }
        }
        return true;
    }
}
