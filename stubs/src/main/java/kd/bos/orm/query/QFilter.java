// Stand-in for the host platform's query filter: a condition on a property path, joined with others
// by and/or, evaluated in memory against the store's objects (AND binds tighter than OR, as in SQL).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile(
            "\\s*(\\S+)\\s*(!=|<>|>=|<=|=|>|<|not like|like)\\s*(.+?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    /** When set, the left and right sides are expressions (QFilter.of) rather than property = value. */
    private final String rightExpression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String rightExpression) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.rightExpression = rightExpression;
    }

    /** A condition written as text, such as "1 = 1" or "name != person.name"; '?' takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params.length > 0 ? params[0] : null);
        }
        return new QFilter(m.group(1), m.group(2), null, right);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The conditions of an and-chain, each on its own. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value, rightExpression));
        for (Object[] nest : nests) {
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Evaluates the filter with its and/or chain against one object. */
    public boolean test(DynamicObject row) {
        boolean any = false;
        boolean group = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("AND".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    /** True when every filter holds for the row (a null filter holds). */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> lefts = operand(row, property);
        if (rightExpression != null) {
            List<Object> rights = operand(row, rightExpression);
            for (Object left : lefts) {
                for (Object right : rights) {
                    if (compare(left, right)) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (lefts.isEmpty()) {
            lefts = Collections.singletonList(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object left : lefts) {
            boolean match = compare(left, value);
            if (negative && !match) {
                return false;
            }
            if (!negative && match) {
                return true;
            }
        }
        return negative;
    }

    private static List<Object> operand(DynamicObject row, String text) {
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.singletonList((Object) new java.math.BigDecimal(text));
        }
        if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
            return Collections.singletonList((Object) text.substring(1, text.length() - 1));
        }
        return DataStore.pathValues(row, text);
    }

    private boolean compare(Object left, Object right) {
        switch (cp) {
            case "=":
                return equal(left, right);
            case "!=":
            case "<>":
                return !equal(left, right);
            case ">":
                return !isEmpty(left) && Values.compare(left, right) > 0;
            case ">=":
                return !isEmpty(left) && Values.compare(left, right) >= 0;
            case "<":
                return !isEmpty(left) && Values.compare(left, right) < 0;
            case "<=":
                return !isEmpty(left) && Values.compare(left, right) <= 0;
            case "in":
                return contains(left, right);
            case "not in":
                return !contains(left, right);
            case "like":
                return left != null && like(Values.toStr(left), String.valueOf(right));
            case "not like":
                return left == null || !like(Values.toStr(left), String.valueOf(right));
            case "is null":
                return isEmpty(left);
            case "is not null":
                return !isEmpty(left);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    /** As the platform stores an empty text as ' ' and an empty number or reference as 0, "= ' '" and "= 0" match empty values. */
    private static boolean equal(Object left, Object right) {
        if (isEmpty(left)) {
            return isEmpty(right) || right instanceof Number && ((Number) right).doubleValue() == 0;
        }
        return right != null && Values.compare(left, right) == 0;
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    private static boolean contains(Object left, Object values) {
        for (Object candidate : asList(values)) {
            if (left != null && candidate != null && Values.compare(left, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asList(Object values) {
        if (values == null) {
            return Collections.emptyList();
        }
        if (values instanceof Collection) {
            return (Collection<?>) values;
        }
        if (values.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
            return list;
        }
        return Arrays.asList(values);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (rightExpression != null) {
            text.append(' ').append(rightExpression);
        } else if (!cp.startsWith("is")) {
            text.append(' ').append(value == null || !value.getClass().isArray()
                    ? String.valueOf(value) : asList(value).toString());
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
