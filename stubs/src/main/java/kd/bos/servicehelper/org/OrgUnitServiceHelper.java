// Stand-in for the host platform's OrgUnitServiceHelper: org trees built from the store's bos_org rows
// {id, number, name, parent, enable}. The stand-in has one org hierarchy for every org view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    /** The root org when the store holds no org at all: the host's preset root org. */
    private static final long PRESET_ROOT_ORG_ID = 100000L;

    /**
     * The orgs of the range as a forest: an org whose parent chain reaches another org of the range hangs under
     * the nearest one; the others are the returned top nodes, in the range's order. Disabled orgs
     * (enable = "0") are left out unless the parameter includes them.
     */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, DynamicObject> orgs = orgs();
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        List<Long> range = param.getOrgRangeList() == null ? new ArrayList<>(orgs.keySet()) : param.getOrgRangeList();
        for (Long orgId : range) {
            DynamicObject org = orgs.get(orgId);
            if (org != null && !param.isIncludeDisable() && "0".equals(org.getString("enable"))) {
                continue;
            }
            nodes.put(orgId, new TreeNode(null, String.valueOf(orgId), org == null ? null : org.getString("name")));
        }
        List<TreeNode> tops = new ArrayList<>();
        for (Map.Entry<Long, TreeNode> entry : nodes.entrySet()) {
            Long parentId = parentId(orgs, entry.getKey());
            // The step limit stops at a parent cycle in the data.
            for (int steps = 0; parentId != null && !nodes.containsKey(parentId); steps++) {
                parentId = steps < orgs.size() ? parentId(orgs, parentId) : null;
            }
            if (parentId == null) {
                tops.add(entry.getValue());
            } else {
                entry.getValue().setParentid(String.valueOf(parentId));
                nodes.get(parentId).addChild(entry.getValue());
            }
        }
        return tops;
    }

    /** The org service that ServiceFactory hands out. */
    public static IOrgService orgService() {
        return viewTypes -> {
            Map<Long, Long> roots = new LinkedHashMap<>();
            long root = rootOrgId();
            for (Long viewType : viewTypes) {
                roots.put(viewType, root);
            }
            return roots;
        };
    }

    /** The first org without a parent, or the preset root org when the store holds no org. */
    private static long rootOrgId() {
        Map<Long, DynamicObject> orgs = orgs();
        for (Long orgId : orgs.keySet()) {
            if (parentId(orgs, orgId) == null) {
                return orgId;
            }
        }
        return PRESET_ROOT_ORG_ID;
    }

    private static Map<Long, DynamicObject> orgs() {
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        for (DynamicObject org : DataStore.rows("bos_org")) {
            orgs.put(Values.toLong(org.getPkValue()), org);
        }
        return orgs;
    }

    /** The parent of an org, or null for a top org (no parent, or a parent that is not in the store). */
    private static Long parentId(Map<Long, DynamicObject> orgs, Long orgId) {
        DynamicObject org = orgs.get(orgId);
        if (org == null) {
            return null;
        }
        long parentId = Values.toLong(org.get("parent"));
        return parentId == 0L || parentId == orgId || !orgs.containsKey(parentId) ? null : parentId;
    }
}
