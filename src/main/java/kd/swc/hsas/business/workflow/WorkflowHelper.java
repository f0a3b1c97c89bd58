/*
 * Builds, for each document id, a display text of its current workflow node and that node's
 * participants, as node/name1,name2. All ids go to the workflow service in one batch call, and
 * each returned status list becomes one string keyed by id.
 */
package kd.swc.hsas.business.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowHelper {

    private static Log log = LogFactory.getLog(WorkflowHelper.class);
    private static String COMMA = ",";

    /**
     * 获取工作流下一节点审批人名称
     * 返回 key:单据id value:节点名称/审批人名称
     */
    public static Map<String,String> getNextAuditors(List<String> pkIds) {
        // Null or empty input returns null rather than an empty map, so callers must check for
        // null.
        if (pkIds == null || pkIds.isEmpty()) {
            return null;
        }
        Map<String,String> auditorMap = new HashMap<>(pkIds.size());
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String,List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);

        for (Map.Entry<String,List<BizProcessStatus>> entry : allPro.entrySet()) {
            List<BizProcessStatus> node = entry.getValue();
            // When a list holds several entries, the last entry's node name wins.
            String nodeName = "";
            StringBuilder participantName = new StringBuilder();
            StringBuilder msg = new StringBuilder();
            try {
                for (BizProcessStatus e : node) {
                    nodeName = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    e.getProcessStatus();
                    if (auditor != null && !"".equals(auditor.trim())) {
                        // Each name gets a leading comma, so "A" and "B" build ",A,B", and
                        // replaceFirst below strips the first comma to give "A,B".
                        participantName.append(COMMA);
                        participantName.append(auditor);
                    }
                }
                if (!StringUtils.isBlank(nodeName)) {
                    msg.append(nodeName);
                    if (!StringUtils.isBlank(participantName)) {
                        msg.append('/');
                        msg.append(participantName.toString().replaceFirst(COMMA, ""));
                    }
                }
            } catch (Exception e) {
                // skip error
                log.info("ApproveBillWorkFlowListPlugin>>>get auditor error: {}", e.getMessage());
            }
            // The entry is stored even after an exception, with whatever text was built so far; a
            // blank node name gives an empty string.
            auditorMap.put(entry.getKey().toString(), msg.toString());
        }
        return auditorMap;
    }

}
