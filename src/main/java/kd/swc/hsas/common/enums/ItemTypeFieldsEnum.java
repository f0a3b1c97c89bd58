package kd.swc.hsas.common.enums;

/**
 * Item type of a result item ("1" salary, "2" support, "3" business, "4" fetch item) with the
 * fields of its hsas_caltable entry that hold the item, its data type, precision, rounding, values
 * and proration index.
 */
public enum ItemTypeFieldsEnum {

    /**
     * Each fragment starts with a comma, so it is appended straight after an existing select list.
     * The fragments differ in length and fields. Only salary and business items select a
     * calamountvalue. Salary items read the precision scale, while support and fetch items read
     * the precision id. Business items read scalelimit and no rounding. Callers must therefore
     * read results by field name, not position.
     */
    SALARYITEM("1", ",hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.datatype.id"
            + ",hsas_caltableentry.salaryitem.dataprecision.scale,hsas_caltableentry.salaryitem.dataround.id"
            + ",hsas_caltableentry.numvalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue"
            + ",hsas_caltableentry.datevalue,hsas_caltableentry.slprorationindex"),
    SPITEM("2", ",hsas_calspentry.supportitem.id,hsas_calspentry.supportitem.datatype.id"
            + ",hsas_calspentry.supportitem.dataprecision.id,hsas_calspentry.supportitem.dataround.id"
            + ",hsas_calspentry.spnumvalue,hsas_calspentry.sptextvalue,hsas_calspentry.spdatevalue"
            + ",hsas_calspentry.spprorationindex"),
    BSITEM("3", ",hsas_calbsentry.bizitem.id,hsas_calbsentry.bizitem.datatype.id"
            + ",hsas_calbsentry.bizitem.scalelimit,hsas_calbsentry.bsnumvalue,hsas_calbsentry.bscalamountvalue"
            + ",hsas_calbsentry.bstextvalue,hsas_calbsentry.bsdatevalue,hsas_calbsentry.bsprorationindex"),
    FTITEM("4", ",hsas_calbcentry.fetchitem.id,hsas_calbcentry.fetchitem.datatype.id"
            + ",hsas_calbcentry.fetchitem.dataprecision.id,hsas_calbcentry.fetchitem.dataround.id"
            + ",hsas_calbcentry.bcnumvalue,hsas_calbcentry.bctextvalue,hsas_calbcentry.bcdatevalue"
            + ",hsas_calbcentry.ftprorationindex");

    private final String code;
    private final String selectFields;

    ItemTypeFieldsEnum(String code, String selectFields) {
        this.code = code;
        this.selectFields = selectFields;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type with this code, or null.
     */
    public static ItemTypeFieldsEnum getByCode(String code) {
        // Matching on the constant's code means a null code returns null rather than throwing.
        for (ItemTypeFieldsEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The select fragment (starting with a comma) of the type with this code, or null for an
     * unknown code.
     */
    public static String getSelectFieldsByCode(String code) {
        // Null for an unknown code; appending it unchecked would put the text "null" into the
        // select.
        ItemTypeFieldsEnum value = getByCode(code);
        return value == null ? null : value.selectFields;
    }
}
