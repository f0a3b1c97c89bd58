// Stand-in for the sibling module's MultiLangEnumBridge: a message text with its resource key, loaded when needed.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String key;
    private String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
