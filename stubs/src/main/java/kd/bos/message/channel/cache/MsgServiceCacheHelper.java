// Stand-in for the host platform's message-template cache helper: builds the cache keys; the stand-in message
// centre reads templates from the store each time and keeps no template cache, so deleting has nothing to drop.
package kd.bos.message.channel.cache;

public class MsgServiceCacheHelper {

    public static String getTemplateCacheKey(String msgType, String msgChannel, String msgScene, String entityNumber) {
        return "msgtpl_" + msgType + "_" + msgChannel + "_" + msgScene + "_" + entityNumber;
    }

    public static String getTemplateCacheKey(String number) {
        return "msgtpl_" + number;
    }

    public static void deleteCache(String[] keys) {
        // No template cache to drop (see above).
    }
}
