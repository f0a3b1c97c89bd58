// Stand-in for the sibling module's SWCJSONUtils: JSON text to map, through fastjson.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /** The JSON object as a map; blank text gives an empty map. */
    public static Map<String, Object> jsonToMap(String json) {
        if (StringUtils.isBlank(json)) {
            return new HashMap<>(16);
        }
        return JSON.parseObject(json);
    }
}
