// Stand-in for the host platform's kd.bos.util.ConfigurationUtil: configuration read from system properties.
package kd.bos.util;

public class ConfigurationUtil {

    /** The configured integer, or null when the key is not set or not a number. */
    public static Integer getInteger(String key) {
        return Integer.getInteger(key);
    }
}
