/*
 * Loads country-specific combo values from the tax service
 * (TaxBaseDataApiService.findDataByCountry in "iit"). setComboItem gives items to
 * "hsas_taxfiletmp" combo fields whose metadata lists none. generateTaxComboTable fills a caller's
 * table keyed by country id and property. Both read the result's "data" entry as a Guava
 * HashBasedTable whose cells hold a LinkedHashMap from value to label, and both change nothing
 * when "data" is null.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.CollectionUtils;

public class TaxFileServiceHelper {
 
    /**
     * 为没有下拉项的下拉字段设置个税服务返回的下拉项
     * @param entityKey
     * @param entityType
     */
    public static void setComboItem(String entityKey, MainEntityType entityType) {
        // Other entity keys are left unchanged.
        if (StringUtils.equals("hsas_taxfiletmp", entityKey)) {
            List<String> dataProps = Lists.newArrayList();
            entityType.getAllFields().forEach((field, property) -> {
                // Only combo fields that have no items are requested and later updated.
                if (property instanceof ComboProp && CollectionUtils.isEmpty(((ComboProp) property).getComboItems())) {
                    dataProps.add(field);
                }
            });
            // An empty country list is passed, and no country id is sent.
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "TaxBaseDataApiService",
                "findDataByCountry", new Object[] {Lists.newArrayList(), dataProps
            });
            Object resultData = result.get("data");
            if (resultData != null) {
                Map<String, List<ValueMapItem>> propComboMap = Maps.newHashMapWithExpectedSize(dataProps.size());
                ((HashBasedTable<?, ?, ?>) resultData).cellSet().forEach(cell -> {
                    String dataProp = (String) cell.getColumnKey();
                    LinkedHashMap<String, String> valueMap = (LinkedHashMap<String, String>) cell.getValue();
                    if (valueMap != null) {
                        List<ValueMapItem> comboItems = propComboMap.computeIfAbsent(dataProp, k -> Lists.newArrayList());
                        valueMap.forEach((k, val) -> comboItems.add(
                            new ValueMapItem(null, k, new LocaleString(val))));
                    }
                });
                // A requested property missing from the result gets null as its items.
                for (String dataProp : dataProps) {
                    List<ValueMapItem> comboItems = propComboMap.get(dataProp);
                    ((ComboProp) entityType.getProperty(dataProp)).setComboItems(comboItems);
                }
            }
        }
    }

    /**
     * Builds one ComboItem list per country and property from the service reply.
     */
    public static void generateTaxComboTable(HashBasedTable<Long, String, List<ComboItem>> taxComboTable, List<String> dataProps, Set<Long> countryIds) {
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "TaxBaseDataApiService",
                "findDataByCountry", new Object[] { countryIds, dataProps });
        Object resultData = result.get("data");
        //返回字典结构
        if (resultData != null) {
            ((HashBasedTable<?, ?, ?>) resultData).cellSet().forEach(cell -> {
                Long countryKey = (Long) cell.getRowKey();
                String propKey = (String) cell.getColumnKey();
                LinkedHashMap<String, String> valueMap = (LinkedHashMap<String, String>) cell.getValue();
                // Cells without a country, a property or a value map are skipped.
                if (countryKey != null && !StringUtils.isEmpty(propKey) && valueMap != null) {
                    List<ComboItem> items = new ArrayList<>(valueMap.size());
                    for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                        // The caption comes from the map value and the stored value from the key;
                        // String.valueOf turns null into "null".
                        items.add(
                                new ComboItem(new LocaleString(String.valueOf(entry.getValue())), String.valueOf(entry.getKey())));
                    }
                    // put replaces any list already stored for that country and property.
                    taxComboTable.put(countryKey, propKey, items);
                }
            });
        }
    }

}
