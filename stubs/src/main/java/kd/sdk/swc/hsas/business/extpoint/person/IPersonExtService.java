// Stand-in for the sibling module's IPersonExtService: extension point called when a person number changes (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.person;

import java.util.Map;

public interface IPersonExtService {

    default void modifyPersonNumber(Map<String, Object> param) {
    }
}
