// Stand-in for the host platform's PermissionServiceHelper: super-user check from the store (see SuperUserCache).
package kd.bos.servicehelper.permission;

import kd.bos.permission.cache.SuperUserCache;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }
}
