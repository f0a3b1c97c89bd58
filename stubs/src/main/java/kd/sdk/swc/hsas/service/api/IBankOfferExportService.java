// Stand-in for the sibling module's IBankOfferExportService: a custom source of bank offer column values, keyed by pay detail and field key.
package kd.sdk.swc.hsas.service.api;

import java.util.Map;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportEvent;

public interface IBankOfferExportService {

    Map<Long, Map<String, Object>> fetchDataPayDetail(BankOfferExportEvent event);
}
