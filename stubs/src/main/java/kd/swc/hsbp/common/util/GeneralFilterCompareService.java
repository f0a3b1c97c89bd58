// Stand-in for the sibling module's GeneralFilterCompareService: tells whether a person's values meet a rule.
// Rule content is JSON: {"filterRow": [{"fieldName": "org.id", "compareType": "in", "value": ["1", "2"],
// "logic": "and"}, ...]} (a bare array of rows also works). compareType is one of = <> > >= < <= in, not in,
// like, not like, is null, is not null; "logic" ("and"/"or") joins a row to the one before, and binds
// looser than and. A field holding several values matches a positive compare if any value does.
package kd.swc.hsbp.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class GeneralFilterCompareService {

    /** True when the values meet the rule; a blank rule matches nobody, a rule without rows everybody. */
    public boolean isMatch(String ruleContent, Map<String, ?> values) {
        if (StringUtils.isBlank(ruleContent)) {
            return false;
        }
        Object parsed = JSON.parse(ruleContent);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed
            : ((JSONObject) parsed).getJSONArray("filterRow");
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        boolean anyGroup = false;
        boolean group = true;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (i > 0 && "or".equalsIgnoreCase(StringUtils.trim(row.getString("logic")))) {
                anyGroup |= group;
                group = true;
            }
            group = group && matchRow(row, values);
        }
        return anyGroup || group;
    }

    private boolean matchRow(JSONObject row, Map<String, ?> values) {
        String field = row.getString("fieldName");
        String op = Objects.toString(row.getString("compareType"), "=").trim().toLowerCase(Locale.ROOT);
        List<Object> actual = valuesOf(field, values);
        if ("is null".equals(op)) {
            return actual.isEmpty();
        }
        if ("is not null".equals(op)) {
            return !actual.isEmpty();
        }
        Object expected = row.get("value");
        boolean negative = "<>".equals(op) || "!=".equals(op) || op.startsWith("not ");
        String positiveOp = negative ? ("<>".equals(op) || "!=".equals(op) ? "=" : op.substring(4)) : op;
        boolean any = false;
        for (Object value : actual) {
            if (compare(value, positiveOp, expected)) {
                any = true;
                break;
            }
        }
        return negative != any;
    }

    private List<Object> valuesOf(String field, Map<String, ?> values) {
        Object value = values == null || field == null ? null
            : values.containsKey(field) ? values.get(field) : values.get(field.replace('.', '_'));
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null && !"".equals(item.toString())) {
                    list.add(item);
                }
            }
        } else if (!"".equals(value.toString())) {
            list.add(value);
        }
        return list;
    }

    private boolean compare(Object actual, String op, Object expected) {
        if ("in".equals(op)) {
            Collection<?> options = expected instanceof Collection ? (Collection<?>) expected
                : Collections.singletonList(expected);
            for (Object option : options) {
                if (compareTo(actual, option) == 0) {
                    return true;
                }
            }
            return false;
        }
        if ("like".equals(op)) {
            String pattern = String.valueOf(single(expected));
            String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return String.valueOf(actual).matches(regex);
        }
        int result = compareTo(actual, single(expected));
        switch (op) {
            case "=":
                return result == 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            default:
                throw new IllegalArgumentException("unknown compareType " + op);
        }
    }

    private static Object single(Object expected) {
        if (expected instanceof List) {
            List<?> list = (List<?>) expected;
            return list.isEmpty() ? null : list.get(0);
        }
        return expected;
    }

    private static int compareTo(Object actual, Object expected) {
        String left = String.valueOf(actual);
        String right = String.valueOf(expected);
        try {
            return new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }
}
