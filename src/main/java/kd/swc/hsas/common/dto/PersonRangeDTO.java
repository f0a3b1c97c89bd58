package kd.swc.hsas.common.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one salary file that a pay rule's person-range condition is tested against,
 * keyed by the condition's field name.
 */
public class PersonRangeDTO {

    /**
     * Never null: the setter replaces null with an empty map. A non-null map is kept by reference.
     */
    private Map<String, Object> dtoNameLangMap = new HashMap<>(16);

    public Map<String, Object> getDtoNameLangMap() {
        return dtoNameLangMap;
    }

    public void setDtoNameLangMap(Map<String, Object> dtoNameLangMap) {
        this.dtoNameLangMap = dtoNameLangMap == null ? new HashMap<>(16) : dtoNameLangMap;
    }
}
