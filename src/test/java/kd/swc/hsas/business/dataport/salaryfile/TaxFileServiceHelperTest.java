/*
 * Runs setComboItem, which fills combo options of entity metadata. Its effect is read from
 * EntityMetadataCache, not from "written".
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

class TaxFileServiceHelperTest {

    private static final String ENTRY = "call:" + TaxFileServiceHelper.class.getName() + "#setComboItem";

    @Test
    void fillsTheEmptyTaxCombosOfTheTaxFileTemplateFromTheTaxService() throws Exception {
        // The return is ignored. Afterwards emptype of hsas_taxfiletmp in the cached metadata
        // holds two items, the second named Retired.
        Jobs.run("/jobs/i/taxfile-import.json", ENTRY, "/jobs/i/taxcombo-args.json");
        List<ValueMapItem> items = ((ComboProp) EntityMetadataCache.getDataEntityType("hsas_taxfiletmp")
                .getProperty("emptype")).getComboItems();
        assertEquals(2, items.size());
        assertEquals("Retired", items.get(1).getName().getLocaleValue());
    }

    @Test
    void leavesOtherEntitiesAlone() throws Exception {
        // With hsas_salaryfile as both arguments, no rows are written.
        JSONObject out = Jobs.runWith("/jobs/i/taxfile-import.json", ENTRY, "[\"hsas_salaryfile\", \"hsas_salaryfile\"]");
        assertTrue(out.getJSONObject("written").isEmpty());
    }
}
