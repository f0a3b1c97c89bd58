// Stand-in for the sibling module's CodeRuleHelper: hands out fresh numbers, unused in the store. An entity's
// bos_coderule row sets them as for the platform's code rules (CodeRuleServiceHelper); without one they are
// ENTITY-yyyyMMdd-nnnn, and the last sequence of each prefix is a row of "standin_codesequence" {prefix, seq}.
package kd.swc.hsbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    private static final String SEQUENCE_ENTITY = "standin_codesequence";

    private CodeRuleHelper() {
    }

    public static synchronized String getNumber(DynamicObject dataEntity, String orgId) {
        String entityName = dataEntity.getDataEntityType().getName();
        if (CodeRuleServiceHelper.ruleRow(entityName) != null) {
            return CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(entityName, dataEntity, orgId),
                dataEntity);
        }
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase(Locale.ROOT) + "-"
            + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        Set<String> used = new HashSet<>(16);
        for (DynamicObject row : DataStore.rows(entityName)) {
            used.add(row.getString("number"));
            used.add(row.getString("billno"));
        }
        DynamicObject sequence = null;
        for (DynamicObject row : DataStore.rows(SEQUENCE_ENTITY)) {
            if (prefix.equals(row.getString("prefix"))) {
                sequence = row;
            }
        }
        if (sequence == null) {
            sequence = DataStore.newObject(SEQUENCE_ENTITY);
            sequence.set("prefix", prefix);
        }
        int seq = sequence.getInt("seq");
        String number;
        do {
            seq++;
            number = prefix + String.format(Locale.ROOT, "%04d", seq);
        } while (used.contains(number));
        sequence.set("seq", seq);
        DataStore.save(sequence);
        return number;
    }
}
