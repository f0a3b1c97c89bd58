/*
 * Builds the field-source tree for adding person items and checks its shape. The tree is taken
 * from the return value.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalPersonAddItemServiceHelperTest {

    @Test
    void buildsFieldSourceTreeWithoutEmployeeStatusOrOrphanFields() throws Exception {
        JSONObject root = Jobs.run("/jobs/f/calresulttpl.json", "call:" + CalPersonAddItemServiceHelper.class.getName()
            + "#queryAndBuildTreeNode", "/jobs/f/personitemtree-args.json").getJSONObject("result");
        JSONArray tops = root.getJSONArray("children");
        assertEquals("Person", tops.getJSONObject(0).getString("text"));
        // The second top-level node carries no children array at all, rather than an empty one.
        assertNull(tops.getJSONObject(1).getJSONArray("children"));
        // the employee object is no node of its own; orphan 10006 hangs nowhere
        JSONArray objects = tops.getJSONObject(0).getJSONArray("children");
        assertEquals(2, objects.size());
        JSONObject file = objects.getJSONObject(0);
        assertEquals("hsas_salaryfile", file.getString("data"));
        // calstatus is a status column and never offered
        assertEquals("[10003_filenumber]", ids(file.getJSONArray("children")));
        // person-HR collects its own and the employee's fields
        assertEquals("[10004_empnumber, 10004_personname]", ids(objects.getJSONObject(1).getJSONArray("children")));
    }

    /**
     * Gathers node ids into a TreeSet, so the comparison ignores the order in which the helper
     * emits children. Repeated ids would collapse to one.
     */
    private static String ids(JSONArray nodes) {
        TreeSet<String> ids = new TreeSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            ids.add(nodes.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }
}
