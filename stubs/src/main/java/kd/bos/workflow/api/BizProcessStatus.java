// Stand-in for the host platform's BizProcessStatus: where the workflow of a business object stands.
package kd.bos.workflow.api;

import java.io.Serializable;

public class BizProcessStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String currentNodeName;
    private final String participantName;
    private final String processStatus;

    public BizProcessStatus(String currentNodeName, String participantName, String processStatus) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
        this.processStatus = processStatus;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public String getProcessStatus() {
        return processStatus;
    }
}
