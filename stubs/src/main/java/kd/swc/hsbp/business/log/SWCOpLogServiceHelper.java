// Stand-in for the sibling module's operation-log helper: each log entry is a row of "standin_oplog".
package kd.swc.hsbp.business.log;

import java.util.Date;

import host.DataStore;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class SWCOpLogServiceHelper {

    private SWCOpLogServiceHelper() {
    }

    // The description is formatted with the given arguments ("%s" placeholders).
    public static void addOpLog(String appId, String entityName, String opKey, MultiLangEnumBridge opName, String billNo,
        MultiLangEnumBridge opDescription, Object[] descriptionArgs) {
        String description = opDescription == null ? "" : opDescription.loadKDString();
        if (descriptionArgs != null && descriptionArgs.length > 0) {
            description = String.format(description, descriptionArgs);
        }
        DynamicObject log = DataStore.newObject("standin_oplog");
        log.set("app", appId);
        log.set("entity", entityName);
        log.set("opkey", opKey);
        log.set("opname", opName == null ? "" : opName.loadKDString());
        log.set("billno", billNo);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        DataStore.save(log);
    }
}
