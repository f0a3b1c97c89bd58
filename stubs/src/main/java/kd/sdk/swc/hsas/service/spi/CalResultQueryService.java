// Stand-in for the sibling module's CalResultQueryService: service that reads calculation persons and their results.
package kd.sdk.swc.hsas.service.spi;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface CalResultQueryService {

    List<Long> getCalPersonIds(QFilter[] filters, String orderBy, int start, int limit);

    DynamicObjectCollection getCalPersonInfos(List<String> fldList, QFilter[] filters, String orderBy, int start, int limit);

    DynamicObjectCollection getCalPersonInfos(List<String> fldList, List<Long> calPersonIdList, String orderBy, int start, int limit);

    Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIds, List<Long> salaryItemIds);

    Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String resultType, List<Long> itemIdList);

    Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIds, List<Long> salaryItemIds);

    Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String resultType, List<Long> itemIdList);

    Map<Long, Map<String, Object>> getCalItemMap(String salaryItemType, List<Long> itemIdList);

    Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIdList, Map<Long, Map<String, Object>> itemInfoMap);

    Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String resultType, Map<Long, Map<String, Object>> itemInfoMap);

    Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIds, Map<Long, Map<String, Object>> itemInfoMap);

    Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String resultType, Map<Long, Map<String, Object>> itemInfoMap);

    Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> map);
}
