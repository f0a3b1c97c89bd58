/*
 * Tells whether the current user holds a permission item on an entity within this app's fixed app
 * id.
 */
package kd.swc.hsas.business.service;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪酬核算应用的权限判断
 */
public class HSASPermissionServiceHelper {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private HSASPermissionServiceHelper() {
    }

    /**
     * 当前用户在薪酬核算应用下是否有实体的权限项
     */
    public static boolean hasPerm(String entityName, String permItemId) {
        // The user is taken from the current request context.
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), APP_ID, entityName, permItemId);
    }
}
