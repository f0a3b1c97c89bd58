// Stand-in for the host platform's ObjectConverter: converts a value to a simple target type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    /**
     * Converts value to type (String, Long, Integer, BigDecimal, Boolean and their primitives).
     * A null or empty value gives null, or the type's zero when throwOnNull is false and the type is primitive.
     */
    public static Object convert(Object value, Class<?> type, boolean throwOnNull) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            if (throwOnNull) {
                throw new IllegalArgumentException("Cannot convert an empty value to " + type.getName());
            }
            return zeroOf(type);
        }
        if (type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return value.toString();
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object zeroOf(Class<?> type) {
        if (type == long.class) {
            return 0L;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
