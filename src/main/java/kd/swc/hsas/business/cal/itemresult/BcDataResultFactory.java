/*
 * Builds item-result DTOs from the collected-data entries of one calculation table.
 * createItemResultDTOList queries the table's hsas_calbcentry rows and, when proration is on,
 * regroups them. getList turns each row into an OtherItemResultDTO whose value text comes from
 * getBcResultDataByDataType according to the fetch item's data type. A row without a fetch item
 * still yields an error DTO, so the output has one DTO per row.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class BcDataResultFactory extends BaseItemResultFactory {

    public BcDataResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        super(calTableId, isProration, currency);
    }

    /**
     * dataTypeMap maps a data type id to the show-type string that selects the SaveDataTypeEnum
     * used for each row.
     */
    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // 归集数
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "=", getCalTableId());
        // The entry-id filter keeps only rows that carry a real entry.
        filter.and(new QFilter("hsas_calbcentry.id", "!=", 0L));
        DynamicObjectCollection calTablebcDataEntry = getCalTableBcDataEntry(helper, filter, null);

        List<DynamicObject> bcEntryList = calTablebcDataEntry;
        // With proration, rows are grouped by fetch item in first-seen order, and each group is
        // sorted by proration index. For example, A2, B1, A1 becomes A1, A2, B1. Without
        // proration, rows keep the query order, since orderBy is null.
        if (isProration()) {
            Map<Long, List<DynamicObject>> entryListMap = new LinkedHashMap<>(bcEntryList.size());
            for (DynamicObject entry : bcEntryList) {
                List<DynamicObject> entryList = entryListMap
                    .computeIfAbsent(entry.getLong("hsas_calbcentry.fetchitem.id"), key -> new LinkedList<>());
                entryList.add(entry);
            }

            bcEntryList = new LinkedList<>();
            for (List<DynamicObject> entryList : entryListMap.values()) {
                // List.sort is stable, so rows with equal indexes keep their query order.
                entryList.sort(Comparator.comparingInt(entry -> entry.getInt("hsas_calbcentry.ftprorationindex")));
                bcEntryList.addAll(entryList);
            }
        }
        List<BaseItemResultDTO> list = getList(bcEntryList, dataTypeMap);
        return list;
    }

    private List<BaseItemResultDTO> getList(List<DynamicObject> calTablebcDataEntry, Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        for (DynamicObject entry : calTablebcDataEntry) {
            Long fetchItemId = entry.getLong("hsas_calbcentry.fetchitem.id");
            OtherItemResultDTO itemResultDTO = new OtherItemResultDTO();
            // A zero fetch item id means no fetch item; the error DTO gets no other fields.
            if (fetchItemId == 0L) {
                itemResultDTO.setError(Boolean.TRUE);
                dtoList.add(itemResultDTO);
                continue;
            }
            Long dataType = entry.getLong("hsas_calbcentry.fetchitem.datatype.id");
            String showType = dataTypeMap.get(dataType);
            String name = entry.getString("hsas_calbcentry.fetchitem.name");
            Date startDate = entry.getDate("hsas_calbcentry.bcstartdate");
            Date endDate = entry.getDate("hsas_calbcentry.bcenddate");
            SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
            String itemResult = getBcResultDataByDataType(dataTypeEnum, entry);
            String calBlock = entry.getString("hsas_calbcentry.bccalblock");
            setBaseItemResultData(itemResultDTO, null, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate,
                calBlock);
            itemResultDTO.setItemEnum(CalResultItemEnum.SYSITEM);
            itemResultDTO.setItemName(name);
            itemResultDTO.setItemNumber(entry.getString("hsas_calbcentry.fetchitem.number"));
            itemResultDTO.setError(Boolean.FALSE);
            // The proration index is carried onto the DTO so consumers can tell an item's segments
            // apart.
            itemResultDTO.setProrationIndex(entry.getInt("hsas_calbcentry.ftprorationindex"));
            dtoList.add(itemResultDTO);
        }
        return dtoList;
    }

    private DynamicObjectCollection getCalTableBcDataEntry(SWCDataServiceHelper helper, final QFilter filter,
        String orderBy) {
        String selectFields =
            "id,calmainid,hsas_calbcentry.bctextvalue,hsas_calbcentry.bcnumvalue,hsas_calbcentry.bcdatevalue,"
                + "hsas_calbcentry.id,hsas_calbcentry.fetchitem.id,hsas_calbcentry.fetchitem.name,hsas_calbcentry.fetchitem.datatype.id,"
                + "hsas_calbcentry.bcproratetype,hsas_calbcentry.fetchitem.number,hsas_calbcentry.fetchitem.dataprecision.id,"
                + "hsas_calbcentry.fetchitem.dataround.id,hsas_calbcentry.bcstartdate,hsas_calbcentry.bcenddate,"
                + "hsas_calbcentry.bccalblock,hsas_calbcentry.ftprorationindex";

        // The helper receives a one-element filter array; the selected fields cover every value,
        // date and item attribute read by getList and the formatter.
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBy);
    }

    private String getBcResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        String value = "";
        // Unsupported types fall to default and return the initial empty string.
        switch (dataTypeEnum) {
            case NUM:
                long precision = entry.getLong("hsas_calbcentry.fetchitem.dataprecision.id");
                long dataRound = entry.getLong("hsas_calbcentry.fetchitem.dataround.id");
                BigDecimal tempValue = entry.getBigDecimal("hsas_calbcentry.bcnumvalue");
                // Scale and rounding are applied only when both the precision and the rounding ids
                // are positive. Otherwise the raw value is used, and toPlainString avoids exponent
                // notation, e.g. 1E+3 prints as 1000.
                if (precision > 0 && dataRound > 0) {
                    value = tempValue.setScale(ItemDataUtils.getScal(precision), ItemDataUtils.getRoundingMode(dataRound))
                            .toPlainString();
                } else {
                    value = tempValue.toPlainString();
                }
                break;
            case DATE:
                Date date = entry.getDate("hsas_calbcentry.bcdatevalue");
                // A null date leaves the empty string rather than a formatted value.
                if (date != null) {
                    value = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("hsas_calbcentry.bctextvalue");
                break;
            default:
                break;
        }
        return value;
    }
}
