// Stand-in for the host platform's WorkflowServiceHelper: records what was asked of the workflow engine.
// Process definitions are store rows wf_procdef {entitynumber}; when the store holds none, every entity has one.
// A triggered process is recorded as a row wf_processinstance {businesskey, entitynumber, operation,
// processstatus, currentnodename, participantname, createtime}; the run's data may hold such rows too.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    public static Boolean existProcDefByEntityNumber(String entityNumber) {
        List<DynamicObject> definitions = DataStore.rows("wf_procdef");
        if (definitions.isEmpty()) {
            return Boolean.TRUE;
        }
        for (DynamicObject definition : definitions) {
            if (entityNumber.equals(definition.getString("entitynumber"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** Starts (records) a process for the business object when its entity has a process definition. */
    public static boolean tryTriggerProcess(String businessKey, String operation, String entityNumber,
            Map<String, Object> variables) {
        if (!existProcDefByEntityNumber(entityNumber)) {
            return false;
        }
        DynamicObject instance = DataStore.newObject("wf_processinstance");
        instance.set("businesskey", businessKey);
        instance.set("entitynumber", entityNumber);
        instance.set("operation", operation);
        instance.set("processstatus", "running");
        instance.set("createtime", new Date());
        DataStore.save(instance);
        return true;
    }

    /** Business key -> the statuses of its processes, for the keys that have a process. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Set<String> keys = new HashSet<>(Arrays.asList(businessKeys));
        Map<String, List<BizProcessStatus>> result = new LinkedHashMap<>();
        for (DynamicObject instance : DataStore.rows("wf_processinstance")) {
            String key = instance.getString("businesskey");
            if (keys.contains(key)) {
                result.computeIfAbsent(key, k -> new ArrayList<>()).add(new BizProcessStatus(
                        instance.getString("currentnodename"), instance.getString("participantname"),
                        instance.getString("processstatus")));
            }
        }
        return result;
    }
}
