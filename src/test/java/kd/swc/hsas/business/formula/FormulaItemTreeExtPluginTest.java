/*
 * Checks that the default FormulaItemTreeExtPlugin leaves the item tree as given.
 * resetSalaryItemParentNode edits the node list in place, so the list is read back from the first
 * argument.
 */
package kd.swc.hsas.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class FormulaItemTreeExtPluginTest {

    @Test
    void defaultExtensionLeavesTheTreeAsItIs() throws Exception {
        JSONArray nodes = Jobs.run("/jobs/g/itemtree.json",
                "call:" + FormulaItemTreeExtPlugin.class.getName() + "#resetSalaryItemParentNode", "/jobs/g/itemtree-args.json")
                .getJSONArray("arguments").getJSONObject(0).getJSONArray("itemTreeNodeList");
        // Both nodes remain, and the second keeps no parentName.
        assertEquals(2, nodes.size());
        assertEquals("社保扣款", nodes.getJSONObject(1).getString("itemName"));
        assertEquals(null, nodes.getJSONObject(1).getString("parentName"));
    }
}
