// Stand-in for the host platform's tree control: keeps the shown, focused and checked nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();
    private String shownNodeId;

    public TreeView() {
    }

    public TreeView(String key) {
        super(key);
    }

    public void showNode(String nodeId) {
        this.shownNodeId = nodeId;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public void checkNode(TreeNode node) {
        if (node != null && !treeState.checkedNodeIds.contains(node.getId())) {
            treeState.checkedNodeIds.add(node.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(new ArrayList<>(nodeIds));
    }

    /** A click on a node focuses it; the stand-in has no plug-in to pass the click on to. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Client state of the tree: the checked node ids and the focused node. */
    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();
        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
