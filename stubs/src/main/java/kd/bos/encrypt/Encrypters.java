// Stand-in for the host platform's Encrypters: the stand-in's cipher text is the Base64 of the UTF-8 text.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    public static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Throws IllegalArgumentException when the value is not a cipher text. */
    public static String decode(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(cipherText), StandardCharsets.UTF_8);
    }
}
