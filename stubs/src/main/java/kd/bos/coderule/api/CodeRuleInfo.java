// Stand-in for the host platform's CodeRuleInfo: the numbering rule of an entity (prefix and sequence width).
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bizObjectId;
    private final String prefix;
    private final int serialLength;

    public CodeRuleInfo(String bizObjectId, String prefix, int serialLength) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}
