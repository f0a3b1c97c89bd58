// Stand-in for the host platform's ILocaleString: a text held per locale.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text of the current locale, falling back to any text held. */
    String getLocaleValue();
}
