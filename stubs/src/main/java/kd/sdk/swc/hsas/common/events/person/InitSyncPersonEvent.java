// Stand-in for the sibling module's InitSyncPersonEvent: extra source-to-target entity pairs that an extension adds to the person sync.
package kd.sdk.swc.hsas.common.events.person;

import java.util.Map;

public class InitSyncPersonEvent {

    private Map<String, String> formIdMap;

    public Map<String, String> getFormIdMap() {
        return formIdMap;
    }

    public void setFormIdMap(Map<String, String> formIdMap) {
        this.formIdMap = formIdMap;
    }
}
