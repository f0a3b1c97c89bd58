/*
 * Exposes calculation-person and calculation-result queries as a service. Each call is forwarded
 * to a newly created CalResultQueryHelper, and nothing is kept between calls. The getSalaryResult
 * and getSalaryResultByCalTableId variants fix the result type to the ITEMSL code of
 * SalaryItemTypeEnum. Otherwise they match the general getCalResult and getCalResultByCalTableId
 * overloads, which take the result type from the caller. Each result lookup comes keyed either by
 * calculation-person ids or by calc table ids. Items are passed either as an id list or as an
 * id-to-properties map, the same shape that getCalItemMap returns.
 */
package kd.swc.hsas.business.sdkservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.sdk.swc.hsas.service.spi.CalResultQueryService;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;

/**
 * Description: 核算人员及核算结果查询服务
 *
 */
public class CalResultQueryServiceImpl implements CalResultQueryService {

    /**
     * The ordering and paging arguments pass through unchanged; the helper decides how start and
     * limit are applied.
     */
    @Override
    public List<Long> getCalPersonIds(QFilter[] filters, String orderBy, int start, int limit) {
        return (new CalResultQueryHelper()).getCalPersonIds(filters, orderBy, start, limit);
    }

    /**
     * Selects persons through filters and returns only the fields named in fldList.
     */
    @Override
    public DynamicObjectCollection getCalPersonInfos(List<String> fldList, QFilter[] filters, String orderBy,
            int start, int limit) {
        return (new CalResultQueryHelper()).getCalPersonInfos(fldList, filters, orderBy, start, limit);
    }

    /**
     * Same field selection as the filter overload, but persons are chosen by an explicit id list.
     */
    @Override
    public DynamicObjectCollection getCalPersonInfos(List<String> fldList, List<Long> calPersonIdList, String orderBy,
            int start, int limit) {
        return (new CalResultQueryHelper()).getCalPersonInfos(fldList, calPersonIdList, orderBy, start, limit);
    }

    /**
     * Equivalent to getCalResult with resultType fixed to the ITEMSL code.
     */
    @Override
    public Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIds, List<Long> salaryItemIds) {
        return (new CalResultQueryHelper()).getCalResult(calPersonIds, SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIds);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String resultType,
            List<Long> itemIdList) {
        return new CalResultQueryHelper().getCalResult(calPersonIdList, resultType, itemIdList);
    }

    /**
     * Keyed by calc table ids rather than calculation-person ids, with the result type fixed to
     * ITEMSL.
     */
    @Override
    public Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIds,
            List<Long> salaryItemIds) {
        return (new CalResultQueryHelper())
                .getCalResultByCalTableId(calTableIds, SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIds);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String resultType,
            List<Long> itemIdList) {
        return new CalResultQueryHelper().getCalResultByCalTableId(calTableIdList, resultType, itemIdList);
    }

    /**
     * Returns an outer map keyed by item id, the same shape the itemInfoMap overloads below
     * accept.
     */
    @Override
    public Map<Long, Map<String, Object>> getCalItemMap(String salaryItemType, List<Long> itemIdList) {
        return (new CalResultQueryHelper()).getCalItemMap(salaryItemType, itemIdList);
    }

    /**
     * Like the id-list form, but the items arrive as an id-to-properties map. The result type is
     * again fixed to ITEMSL.
     */
    @Override
    public Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIdList,
            Map<Long, Map<String, Object>> itemInfoMap) {
        return (new CalResultQueryHelper()).getCalResult(calPersonIdList, SalaryItemTypeEnum.ITEMSL.getCode(),
                itemInfoMap);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String resultType,
            Map<Long, Map<String, Object>> itemInfoMap) {
        return (new CalResultQueryHelper()).getCalResult(calPersonIdList, resultType, itemInfoMap);
    }

    @Override
    public Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIds,
            Map<Long, Map<String, Object>> itemInfoMap) {
        return (new CalResultQueryHelper())
                .getCalResultByCalTableId(calTableIds, SalaryItemTypeEnum.ITEMSL.getCode(), itemInfoMap);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String resultType,
            Map<Long, Map<String, Object>> itemInfoMap) {
        return new CalResultQueryHelper().getCalResultByCalTableId(calTableIdList, resultType, itemInfoMap);
    }

    /**
     * The map is handed over as is; which keys it must contain is decided by the helper.
     */
    @Override
    public Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> map) {
        return new CalResultQueryHelper().getSalaryItemRelBizItemResult(map);
    }

}
