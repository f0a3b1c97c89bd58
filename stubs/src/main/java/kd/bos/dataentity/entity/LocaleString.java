// Stand-in for the host platform's LocaleString: a map of locale -> text; the stand-in's current locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** The locale the stand-in host runs in. */
    public static final String CURRENT_LOCALE = "zh_CN";

    public LocaleString() {
        super(4);
    }

    /** A text in the current locale. */
    public LocaleString(String value) {
        this();
        put(CURRENT_LOCALE, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LOCALE);
        if (value != null) {
            return value;
        }
        for (String text : values()) {
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LOCALE, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
