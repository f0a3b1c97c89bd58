// Stand-in for the sibling module's SalaryItemTypeEnum: kinds of items in a calculation table, with the entry, item field and value fields that hold their results.
package kd.sdk.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum SalaryItemTypeEnum {
    ITEMSL("SL", "hsbs_salaryitem", "hsas_caltableentry", "salaryitem", "numvalue", "calamountvalue", "textvalue", "datevalue"),
    ITEMBS("BS", "hsbs_bizitem", "hsas_calbsentry", "bizitem", "bsnumvalue", "bscalamountvalue", "bstextvalue", "bsdatevalue"),
    ITEMFT("FT", "hsbs_fetchitem", "hsas_calbcentry", "fetchitem", "bcnumvalue", "bcnumvalue", "bctextvalue", "bcdatevalue");

    private final String code;
    private final String entityCode;
    private final String entryCode;
    private final String itemField;
    private final String numField;
    private final String amountField;
    private final String textField;
    private final String dateField;

    SalaryItemTypeEnum(String code, String entityCode, String entryCode, String itemField, String numField,
            String amountField, String textField, String dateField) {
        this.code = code;
        this.entityCode = entityCode;
        this.entryCode = entryCode;
        this.itemField = itemField;
        this.numField = numField;
        this.amountField = amountField;
        this.textField = textField;
        this.dateField = dateField;
    }

    public String getCode() {
        return code;
    }

    /** The entity of the items of this kind. */
    public String getEntityCode() {
        return entityCode;
    }

    /** The item id on the result entry, e.g. "hsas_caltableentry.salaryitem.id". */
    public String getWholeItemFieldCode() {
        return entryCode + '.' + itemField + ".id";
    }

    /** The value field on the result entry for an item's storage type (number, amount, text or date). */
    public String getWholeValueFieldCode(String storageType) {
        String field;
        if ("amount".equals(storageType)) {
            field = amountField;
        } else if ("text".equals(storageType)) {
            field = textField;
        } else if ("date".equals(storageType)) {
            field = dateField;
        } else {
            field = numField;
        }
        return entryCode + '.' + field;
    }

    /** What a result query selects: the result table and its calculation person, the item id and every value field of this kind. */
    public String getSelectProperties() {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(numField, amountField, textField, dateField));
        StringBuilder sb = new StringBuilder("id,calpersonid,").append(getWholeItemFieldCode());
        for (String field : fields) {
            sb.append(',').append(entryCode).append('.').append(field);
        }
        return sb.toString();
    }

    /** The kind of an item-type code; null when the code is unknown. */
    public static SalaryItemTypeEnum getEnumByCode(String code) {
        for (SalaryItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
