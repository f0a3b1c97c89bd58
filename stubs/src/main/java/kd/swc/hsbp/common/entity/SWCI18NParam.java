// Stand-in for the sibling module's SWCI18NParam: a message text with its resource key, loaded when needed.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;
import kd.bos.dataentity.resource.ResManager;

public class SWCI18NParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String key;
    private String project;

    public SWCI18NParam(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
