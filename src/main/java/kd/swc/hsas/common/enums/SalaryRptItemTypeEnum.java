package kd.swc.hsas.common.enums;

/**
 * Item categories of salary reports, with the item entity and, for items stored on a calculation
 * table, the hsas_caltable entry, the item field and the value fields of that entry. A null
 * proration index code means the entry rows are not split by proration.
 */
public enum SalaryRptItemTypeEnum {

    ITEM("item", "hsbs_salaryitem", "hsas_caltableentry", "salaryitem", "slprorationindex",
            "calamountvalue", "numvalue"),
    /**
     * ITEMBS and ATTITEMBS share the entry and the value fields, so only the item field tells
     * their rows apart.
     */
    ITEMBS("itembs", "hsbs_bizitem", "hsas_calbsentry", "bizitem", "bsprorationindex",
            "bscalamountvalue", "bsnumvalue"),
    ATTITEMBS("attitembs", "hsbs_attbizitem", "hsas_calbsentry", "attbizitem", "bsprorationindex",
            "bscalamountvalue", "bsnumvalue"),
    /**
     * ITEMBC and ITEMSP keep a single value field, so the amount and number getters return the
     * same field.
     */
    ITEMBC("itembc", "hsbs_fetchitem", "hsas_calbcentry", "fetchitem", "ftprorationindex",
            "bcnumvalue", "bcnumvalue"),
    ITEMSP("itemsp", "hsbs_supportitem", "hsas_calspentry", "supportitem", null,
            "spnumvalue", "spnumvalue"),
    /**
     * ITEMTAG has no calculation table entry, and every entry-related getter returns null for it.
     */
    ITEMTAG("itemtag", "hsbs_statisticstag", null, null, null, null, null);

    private final String code;
    private final String entityCode;
    private final String entryCode;
    private final String itemFieldCode;
    private final String prorationIndexCode;
    private final String calAmountFieldCode;
    private final String numFieldCode;

    SalaryRptItemTypeEnum(String code, String entityCode, String entryCode, String itemFieldCode,
                          String prorationIndexCode, String calAmountFieldCode, String numFieldCode) {
        this.code = code;
        this.entityCode = entityCode;
        this.entryCode = entryCode;
        this.itemFieldCode = itemFieldCode;
        this.prorationIndexCode = prorationIndexCode;
        this.calAmountFieldCode = calAmountFieldCode;
        this.numFieldCode = numFieldCode;
    }

    public String getCode() {
        return code;
    }

    public String getEntryCode() {
        return entryCode;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    public String getProrationIndexCode() {
        return prorationIndexCode;
    }

    public String getCalAmountFieldCode() {
        return calAmountFieldCode;
    }

    public String getNumFieldCode() {
        return numFieldCode;
    }

    /**
     * The category code of an item entity, or null for an entity that is not an item entity.
     */
    public static String getCodeByEntityCode(String entityCode) {
        for (SalaryRptItemTypeEnum value : values()) {
            // Every constant has an entity code, so a null or unknown argument returns null
            // instead of throwing.
            if (value.entityCode.equals(entityCode)) {
                return value.code;
            }
        }
        return null;
    }
}
