/*
 * Maps import-template header columns to entity and field pairs, then spreads each data row into a
 * JSON object nested by entity. create runs once on the header row. It matches each header against
 * the "entityId." prefixes of the other entities, falls back to the main entity, and keeps only
 * columns whose field the entity accepts. pushData then runs per row over the resulting column
 * map. It trims each value, rejects values over 255 characters, and reports rows that fill other
 * entities but leave the main entity empty.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

/**
 * 导入模板列与实体字段的映射。模板字段行中，主实体的列写字段标识（如 employee.empnumber），
 * 其它实体的列写“实体标识.字段标识”；实体配置了字段时只接收其中的字段
 */
public class PersonImportEntityMapping {

    /**
     * A longer trimmed value is reported as an error and left out of the row data; the message
     * text repeats the same 255.
     */
    private static final int MAX_VALUE_LENGTH = 255;

    /**
     * 列号 -> {实体标识, 字段标识}
     */
    private final Map<Integer, String[]> columnMap = new LinkedHashMap<>(16);

    private PersonImportEntityMapping() {
    }

    public static PersonImportEntityMapping create(ImportEntityRel importEntityRel, Map<Integer, String> headerRow) {
        PersonImportEntityMapping mapping = new PersonImportEntityMapping();
        ImportEntity mainEntity = importEntityRel.getMainEntity();
        for (Map.Entry<Integer, String> cell : headerRow.entrySet()) {
            String header = cell.getValue() == null ? "" : cell.getValue().trim();
            if (header.isEmpty()) {
                continue;
            }
            ImportEntity matched = null;
            String fieldKey = header;
            if (importEntityRel.getOtherEntities() != null) {
                for (ImportEntity other : importEntityRel.getOtherEntities()) {
                    // The first matching entity in list order wins. For example, with an entity
                    // "bank", the header "bank.account" gives field key "account".
                    if (header.startsWith(other.getEntityId() + ".")) {
                        matched = other;
                        fieldKey = header.substring(other.getEntityId().length() + 1);
                        break;
                    }
                }
            }
            // A header with no known prefix, dotted ones included, is used whole as a main-entity
            // field key.
            if (matched == null) {
                matched = mainEntity;
            }
            // A column whose field is not accepted is dropped silently; isEntityEmpty shows
            // whether any column survived.
            if (isAcceptedField(matched, fieldKey)) {
                mapping.columnMap.put(cell.getKey(), new String[] {matched.getEntityId(), fieldKey});
            }
        }
        return mapping;
    }

    private static boolean isAcceptedField(ImportEntity entity, String fieldKey) {
        String[] fieldKeys = entity.getFieldKey();
        // A null or empty field list means the entity accepts any field key.
        if (fieldKeys == null || fieldKeys.length == 0) {
            return true;
        }
        Set<String> keys = new HashSet<>(Arrays.asList(fieldKeys));
        return keys.contains(fieldKey);
    }

    public boolean isEntityEmpty() {
        return columnMap.isEmpty();
    }

    /**
     * 把一行的单元格值按实体放入 data：{实体标识: {字段标识: 值}}，返回该行的错误信息
     */
    public Set<String> pushData(Map<Integer, String> rowData, JSONObject data, String mainEntityId) {
        Set<String> errMsgs = new LinkedHashSet<>(2);
        for (Map.Entry<Integer, String[]> column : columnMap.entrySet()) {
            String value = rowData.get(column.getKey());
            // Blank cells are skipped without error, so they never create an entity object.
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            value = value.trim();
            if (value.length() > MAX_VALUE_LENGTH) {
                errMsgs.add(ResManager.loadKDString("第{0}列“{1}”的值超过255个字符。", "PersonImportEntityMapping_0",
                        "swc-hsas-business", new Object[] {column.getKey() + 1, column.getValue()[1]}));
                continue;
            }
            String entityId = column.getValue()[0];
            JSONObject entityJson = data.getJSONObject(entityId);
            if (entityJson == null) {
                entityJson = new JSONObject();
                data.put(entityId, entityJson);
            }
            entityJson.put(column.getValue()[1], value);
        }
        // The check runs only when data is non-empty, so an all-blank row gives no error. It looks
        // at the whole data object, including entries the caller put in beforehand.
        if (data.getJSONObject(mainEntityId) == null && !data.isEmpty()) {
            errMsgs.add(ResManager.loadKDString("该行缺少主实体的数据。", "PersonImportEntityMapping_1", "swc-hsas-business",
                    new Object[0]));
        }
        return errMsgs;
    }
}
