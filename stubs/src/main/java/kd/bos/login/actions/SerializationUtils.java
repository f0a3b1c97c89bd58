// Stand-in for the host platform's login SerializationUtils: the same Base64 serialization as the data-entity one.
package kd.bos.login.actions;

public class SerializationUtils {

    public static String serializeToBase64(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(obj);
    }
}
