// Stand-in for the host platform's CodeRuleServiceHelper: hands out fresh numbers per entity (prefix + sequence),
// reusing recycled numbers first and skipping numbers that rows in the store already carry; a sequence past
// its length throws codeRuleStepSizeIsFull.
// A rule comes from a store row bos_coderule {entity, prefix, seqlength}; without one the prefix is the entity
// name after the application prefix, upper-cased ("hsas_salaryfile" -> "SALARYFILE-000001").
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import host.DataStore;
import host.Values;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();
    private static final Map<String, TreeSet<String>> RECYCLED = new ConcurrentHashMap<>();

    /** Forgets what an earlier run left; used by the runner. */
    public static void clear() {
        SEQUENCES.clear();
        RECYCLED.clear();
    }

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = ruleRow(entityName);
        if (rule != null) {
            int length = (int) Values.toLong(rule.get("seqlength"));
            return new CodeRuleInfo(entityName, rule.getString("prefix") == null ? "" : rule.getString("prefix"),
                    length > 0 ? length : 6);
        }
        String shortName = entityName.indexOf('_') >= 0 ? entityName.substring(entityName.indexOf('_') + 1) : entityName;
        return new CodeRuleInfo(entityName, shortName.toUpperCase() + "-", 6);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String entity = codeRule.getBizObjectId();
        TreeSet<String> recycled = RECYCLED.get(entity);
        if (recycled != null) {
            synchronized (recycled) {
                String number = recycled.pollFirst();
                if (number != null) {
                    return number;
                }
            }
        }
        AtomicLong sequence = SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong());
        String number;
        do {
            number = codeRule.getPrefix() + pad(sequence.incrementAndGet(), codeRule.getSerialLength());
        } while (isUsed(entity, number));
        return number;
    }

    /** The entity's bos_coderule row, or null; the sibling module's code-rule stand-in reads the same rows. */
    public static DynamicObject ruleRow(String entityName) {
        for (DynamicObject rule : DataStore.rows("bos_coderule")) {
            if (entityName.equals(rule.getString("entity"))) {
                return rule;
            }
        }
        return null;
    }

    /** Returns a number to the entity's pool, so the next getNumber hands it out again. */
    public static boolean recycleNumber(String entityName, DynamicObject dataEntity, String orgId, String number) {
        if (number == null || number.isEmpty() || isUsed(entityName, number)) {
            return false;
        }
        TreeSet<String> recycled = RECYCLED.computeIfAbsent(entityName, k -> new TreeSet<>());
        synchronized (recycled) {
            return recycled.add(number);
        }
    }

    private static boolean isUsed(String entity, String number) {
        for (DynamicObject row : DataStore.rows(entity)) {
            if (number.equals(row.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    private static String pad(long value, int width) {
        if (String.valueOf(value).length() > width) {
            // the rule's sequence has outgrown its length, as the platform reports it
            throw new KDException(new ErrorCode("codeRuleStepSizeIsFull", "code rule sequence is full"));
        }
        StringBuilder text = new StringBuilder(String.valueOf(value));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }
}
