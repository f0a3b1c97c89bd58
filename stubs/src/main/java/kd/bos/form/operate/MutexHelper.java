// Stand-in for the host platform's operation mutex helper: names the lock group of an entity's operation.
package kd.bos.form.operate;

public class MutexHelper {

    /** Locks taken for one operation of one entity share this group id. */
    public static String getMutexGroupId(String entityId, String operationKey) {
        return entityId + "/" + operationKey;
    }
}
