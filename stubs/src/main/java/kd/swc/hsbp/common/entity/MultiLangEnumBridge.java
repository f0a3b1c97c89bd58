// Stand-in for the sibling module's MultiLangEnumBridge: the same as the HR platform's, a message text
// with its resource key, loaded when needed.
package kd.swc.hsbp.common.entity;

public class MultiLangEnumBridge extends kd.hr.hbp.common.model.MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String text, String key, String project) {
        super(text, key, project);
    }
}
