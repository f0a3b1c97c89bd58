/*
 * Tests helper actions for calculation item groups. The recorded entry holds the UI actions as
 * strings: opened forms, messages and tips. The tests cover opening the formula list (guarded by a
 * view right and by an empty check) and listing each formula's dependencies that the rule lacks.
 * They also cover collecting the depended item codes, and the separate view rights of the formula
 * version and data grade pages.
 */
package kd.swc.hsas.business.calitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Jobs;

class CalItemGroupHelperTest {

    private static final String ENTRY = "call:" + CalItemGroupHelper.class.getName() + "#showAllFormula";

    @Test
    void opensTheFormulaListUnlessEmptyOrNotPermitted() throws Exception {
        // The same arguments give a list page with the default data, and a permission message with
        // the no-permission data.
        assertEquals("[\"showForm: bos_list (hsas_viewformula)\"]", Jobs.run("/jobs/f/empty.json", ENTRY,
            "/jobs/f/showformula-args.json").getString("recorded"));
        assertEquals("[\"showMessage: 无“计算公式”查看权，请联系管理员。\"]", Jobs.run("/jobs/f/showformula-noperm.json",
            ENTRY, "/jobs/f/showformula-args.json").getString("recorded"));
        // An empty formula list gives a tip before any form opens.
        assertEquals("[\"showTipNotification: 未添加任何公式，无法查看。\"]", Jobs.runWith("/jobs/f/empty.json", ENTRY,
            "[[], null, \"Monthly rule\"]").getString("recorded"));
    }

    @Test
    void formulasListTheDependenciesMissingFromTheRule() throws Exception {
        // The result maps a formula name to the item codes missing from the rule. Here Net pay
        // lacks U009 and U010, and Bonus tax lacks U009.
        com.alibaba.fastjson.JSONObject missing = Jobs.run("/jobs/f/empty.json", "call:" + CalItemGroupHelper.class
            .getName() + "#checkFormulaDependOnSItemIsExist", "/jobs/f/formuladepend-args.json").getJSONObject("result");
        assertEquals(2, missing.size());
        assertEquals("[\"U009\",\"U010\"]", missing.getString("Net pay"));
        assertEquals("[\"U009\"]", missing.getString("Bonus tax"));
    }

    @Test
    void dependedItemCodesOfAllFormulasComeOnceSkippingEntriesWithoutFormula() throws Exception {
        // The entries are formulas 12, none, 11, 13 and 14. The entry without a formula is
        // skipped, and codes repeated across formulas appear once, in order of first appearance.
        String entry = "{\"$entity\": \"hsas_calruleitementry\", \"formula\": {\"$entity\": \"hsas_formula\", \"id\": %d}}";
        String args = "[[" + String.format(entry, 12) + ", {\"$entity\": \"hsas_calruleitementry\"}, "
            + String.format(entry, 11) + ", " + String.format(entry, 13) + ", " + String.format(entry, 14) + "]]";
        assertEquals("[\"U001\",\"U002\",\"U009\",\"U003\"]", Jobs.runWith("/jobs/f/formuladeps.json", "call:"
            + CalItemGroupHelper.class.getName() + "#getFormualDependSItemCodeList", args).getString("result"));
    }

    @Test
    void eachVersionPageIsGuardedByItsOwnViewRight() throws Exception {
        String helper = "call:" + CalItemGroupHelper.class.getName() + "#";
        // The no-permission data blocks the formula version page but still lets the data grade
        // page open. This shows that each page checks its own right.
        assertEquals("[\"showMessage: 无“计算公式版本”查看权，请联系管理员。\"]", Jobs.runWith("/jobs/f/showformula-noperm.json",
            helper + "openFormulahisPage", "[null, 77, \"Net pay\"]").getString("recorded"));
        assertEquals("[\"showForm: hsas_datagrade\"]", Jobs.runWith("/jobs/f/showformula-noperm.json",
            helper + "openDataGradeHisPage", "[null, 77, \"Grade A\"]").getString("recorded"));
    }
}
