/*
 * Lists the value types an exported column can have. Some constants carry the primitive classes
 * they correspond to, and the static checks classify a type given as a constant name.
 */
package kd.swc.hsas.business.bankoffer.excel;

/**
 *
 * 下载excel包含的类型
 *
 *
 */
public enum DataTypeEnum {

    /**
     * 字符串
     */
    STRING,
    /**
     * 布尔
     */
    BOOLEAN(boolean.class),
    /**
     * 日期
     */
    DATE,
    /**
     * 日期时间
     */
    DATE_TIME,
    /**
     * 本地日期
     */
    LOCAL_DATE,
    /**
     * 本地日期时间
     */
    LOCAL_DATE_TIME,
    /**
     * 长整型
     */
    LONG(long.class),
    /**
     * 数字
     */
    INTEGER(int.class),
    /**
     * 数字
     */
    SHORT(short.class),
    /**
     * 数字
     */
    BYTE(byte.class),
    /**
     * 浮点类型
     */
    DOUBLE(double.class),
    /** 
     * 高精度数值
    */
    BIG_DECIMAL,
    /**
     * 数字
     */
    CURRENCY;

    /**
     * This array is empty for constants declared without arguments, since the varargs constructor
     * then receives a zero-length array.
     */
    private final Class[] clazz;

    DataTypeEnum(Class... clazz) {
        this.clazz = clazz;
    }

    public static boolean isDecimal(String dataType) {
        return DOUBLE.name().equals(dataType) || BIG_DECIMAL.name().equals(dataType);
    }

    public static boolean isCurrency(String dataType) {
        return CURRENCY.name().equals(dataType);
    }

    /**
     * Names are matched exactly, so null or lower-case input gives false; BYTE is not counted as a
     * number here.
     */
    public static boolean isNumber(String dataType) {
        return LONG.name().equals(dataType) || INTEGER.name().equals(dataType) || SHORT.name().equals(dataType) || isDecimal(dataType) || isCurrency(dataType) ;
    }

    public Class[] getClazz() {
        return clazz;
    }
}
