// Stand-in for the sibling module's BeforeBuildItemTreeEvent: the salary-item nodes of the formula editor tree, which an extension may regroup.
package kd.sdk.swc.hsas.common.events.formula;

import java.util.List;
import kd.sdk.swc.hsas.common.entity.ItemTreeNode;

public class BeforeBuildItemTreeEvent {

    private List<ItemTreeNode> itemTreeNodeList;

    public BeforeBuildItemTreeEvent(List<ItemTreeNode> itemTreeNodeList) {
        this.itemTreeNodeList = itemTreeNodeList;
    }

    public List<ItemTreeNode> getItemTreeNodeList() {
        return itemTreeNodeList;
    }

    public void setItemTreeNodeList(List<ItemTreeNode> itemTreeNodeList) {
        this.itemTreeNodeList = itemTreeNodeList;
    }
}
