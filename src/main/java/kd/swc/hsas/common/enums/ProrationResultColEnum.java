package kd.swc.hsas.common.enums;

/**
 * Columns of the proration result list; the code is the key of a row map.
 */
public enum ProrationResultColEnum {

    ITEMTYPE("itemtype"),
    ITEMNUMBER("itemnumber"),
    ITEMNAME("itemname"),
    PRORATIONINDEX("prorationindex"),
    DATATYPE("datatype"),
    RESULTVALUE("resultvalue"),
    STARTDATE("startdate"),
    ENDDATE("enddate"),
    CHANGEREASON("changereason"),
    RESULTCOVER("resultcover");

    /**
     * Codes are the row map keys, so renaming one loses the values stored under the old key.
     */
    private final String code;

    ProrationResultColEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
