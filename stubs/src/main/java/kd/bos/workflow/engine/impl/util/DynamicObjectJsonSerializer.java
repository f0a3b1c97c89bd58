// Stand-in for the host platform's DynamicObjectJsonSerializer: a DynamicObject as JSON (references nested,
// entries as arrays).
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject object) {
        return object == null ? "null"
                : JSONObject.toJSONString(toJson(object), SerializerFeature.WriteDateUseDateFormat);
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (String name : object.valueNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (value instanceof DynamicObject) {
                json.put(name, toJson((DynamicObject) value));
            } else {
                json.put(name, value);
            }
        }
        return json;
    }
}
