// Stand-in for the host platform's reference-data cache switch: the in-memory store keeps no reference cache, so there is nothing to switch.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    public static void disableRefBasedataCache(boolean disable) {
        // Every read goes to the store, which is what a disabled cache means.
    }
}
