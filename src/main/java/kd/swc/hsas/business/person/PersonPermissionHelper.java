package kd.swc.hsas.business.person;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;

/**
 * 人员人事数据权限Helper
 *
 */
public class PersonPermissionHelper {

    private PersonPermissionHelper() { /* private constructor.*/ }

    /**
     * 人员档案权限
     *
     * @param permItemId 权限项
     * @return 有权限返回true，否则false；
     */
    public static boolean hasPersonPerm(String permItemId) {
        // Checks the permission item against the fixed entity "hsas_person"; the same item id
        // checked against "hsas_empposinfo" is a separate grant.
        return HSASPermissionServiceHelper.hasPerm("hsas_person", permItemId);
    }

    /**
     * 任职信息权限
     *
     * @param permItemId 权限项
     * @return 有权限返回true，否则false；
     */
    public static boolean hasEmpPosInfoPerm(String permItemId) {
        return HSASPermissionServiceHelper.hasPerm("hsas_empposinfo", permItemId);
    }

    /**
     * 获取无权限提示文案
     * 
     * @param entityName 业务实体名称
     * @param permItemName 权限维度名称
     * @return 无权限提示文案
     */
    public static String getNoPermTips(String entityName, String permItemName) {
        // The entity name fills {0} and the permission name fills {1}, so swapping the arguments
        // swaps them in the message text.
        return ResManager.loadKDString("您没有“{0}”的“{1}”权限。", "PersonPermissionHelper_0", "swc-hsas-business",
                entityName, permItemName);
    }
}
