package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Reads one column of a "show" query out of the runner's output, for the upgrade task tests. */
final class TaskTables {

    private TaskTables() {
    }

    /**
     * The query must match, character for character, the SQL the runner was given, because it is
     * the key into "tables". An unknown query gives a null array and fails.
     */
    static List<String> column(JSONObject out, String query, String column) {
        JSONArray rows = out.getJSONObject("tables").getJSONArray(query);
        List<String> values = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            values.add(rows.getJSONObject(i).getString(column));
        }
        return values;
    }

    /**
     * Both flags must be false. A missing flag counts as false.
     */
    static boolean disabled(JSONObject out) {
        JSONObject result = out.getJSONObject("result");
        return !result.getBooleanValue("jobEnabled") && !result.getBooleanValue("scheduleEnabled");
    }
}
