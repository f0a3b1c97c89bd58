// Stand-in for the sibling module's ItemTreeNode: one salary item in the formula editor tree, with the item type it is grouped under.
package kd.sdk.swc.hsas.common.entity;

public class ItemTreeNode {

    private Long itemId;
    private String itemName;
    private String itemNumber;
    private String parentName;
    private String parentNumber;

    public ItemTreeNode(Long itemId, String itemName, String itemNumber) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemNumber = itemNumber;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}
