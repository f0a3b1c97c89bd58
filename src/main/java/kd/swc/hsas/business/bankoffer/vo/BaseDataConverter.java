/*
 * Converts loosely typed cell or field values to a requested class, and reads a property from rows
 * of several shapes. convert returns the value as is when it already has the class. Otherwise it
 * delegates to doConvert and falls back to the default on null input, a null result or a logged
 * runtime failure. getValueByProp picks its lookup from the row's type.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基础数据类型转换
 */
public class BaseDataConverter {

    private static final Log LOGGER = LogFactory.getLog(BaseDataConverter.class);

    private BaseDataConverter() {
    }

    public static <T> T convert(Object value, Class<T> clazz) {
        return convert(value, clazz, null);
    }

    /**
     * 转换失败或值为空时返回默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> clazz, T defaultValue) {
        if (value == null || clazz == null) {
            return defaultValue;
        }
        // A Long asked for as Long is returned without parsing; int.class never matches here,
        // because a boxed value is not an instance of a primitive class.
        if (clazz.isInstance(value)) {
            return (T) value;
        }
        try {
            Object result = doConvert(value, clazz);
            return result == null ? defaultValue : (T) result;
        } catch (RuntimeException e) {
            LOGGER.warn("convert {} to {} fail: {}", value, clazz.getName(), e.getMessage());
            return defaultValue;
        }
    }

    private static Object doConvert(Object value, Class<?> clazz) {
        if (clazz == String.class) {
            // toPlainString writes a BigDecimal such as 1E+3 as 1000, not in exponent form.
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        String text = String.valueOf(value).trim();
        if (clazz == Boolean.class || clazz == boolean.class) {
            if (value instanceof Number) {
                // A number is true when its int part is non-zero, so 0.5 gives 0 and false; text
                // is true only for "true" in any case or "1".
                return ((Number) value).intValue() != 0;
            }
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        // Blank text returns null, which convert turns into the default instead of a parse error.
        if (text.isEmpty()) {
            return null;
        }
        // Other values go through their trimmed text, so " 12.7 " parses to 12.7 and intValue then
        // truncates it to 12; non-numeric text throws NumberFormatException, which convert
        // catches.
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text);
        if (clazz == BigDecimal.class) {
            return number;
        }
        if (clazz == Integer.class || clazz == int.class) {
            return number.intValue();
        }
        if (clazz == Long.class || clazz == long.class) {
            return number.longValue();
        }
        if (clazz == Short.class || clazz == short.class) {
            return number.shortValue();
        }
        if (clazz == Byte.class || clazz == byte.class) {
            return number.byteValue();
        }
        if (clazz == Double.class || clazz == double.class) {
            return number.doubleValue();
        }
        if (clazz == Float.class || clazz == float.class) {
            return number.floatValue();
        }
        return null;
    }

    /**
     * 按属性取值：列表按下标，Map与DynamicObject按名称，其它对象按getter
     */
    public static Object getValueByProp(Object row, String prop) {
        if (row == null || prop == null) {
            return null;
        }
        if (row instanceof List) {
            List<?> list = (List<?>) row;
            // For lists the prop must be an index: non-numeric text throws NumberFormatException
            // to the caller, and an out-of-range index gives null.
            int index = Integer.parseInt(prop);
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(prop);
        }
        if (row instanceof DynamicObject) {
            return ((DynamicObject) row).get(prop);
        }
        try {
            // The getter name comes from upper-casing the first letter, so "recordId" becomes
            // getRecordId; an empty prop or a missing getter is logged and gives null.
            Method getter = row.getClass().getMethod("get" + prop.substring(0, 1).toUpperCase() + prop.substring(1));
            return getter.invoke(row);
        } catch (Exception e) {
            LOGGER.warn("get value of prop {} fail: {}", prop, e.getMessage());
            return null;
        }
    }
}
