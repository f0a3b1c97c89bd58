/*
 * Answers a bank-offer export event with one map of field values for each pay-detail row. The rows
 * come from a single query over hsas_paydetail, limited to the event's pay-detail ids.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportEvent;
import kd.sdk.swc.hsas.service.api.IBankOfferExportService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** A custom bank-offer value source as an extension provides one: each key is a pay-detail field, empty values left out. */
public class PayDetailFieldExportService implements IBankOfferExportService {

    @Override
    public Map<Long, Map<String, Object>> fetchDataPayDetail(BankOfferExportEvent event) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // The selected columns are id followed by every requested key, so each key can be read
        // from the row; ids with no stored row get no entry in the result.
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_paydetail").query("id," + String.join(",", event.getKeyList()),
                new QFilter[]{new QFilter("id", "in", event.getPayDetailIds())});
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>(4);
            for (String key : event.getKeyList()) {
                Object value = row.get(key);
                // Both null and empty-string values are dropped, so a row whose requested fields
                // are all empty still maps to an empty map rather than being left out.
                if (value != null && !"".equals(value)) {
                    values.put(key, value);
                }
            }
            result.put(row.getLong("id"), values);
        }
        return result;
    }
}
