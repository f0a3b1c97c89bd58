package kd.swc.hsas.common.formula.expression.vo;

import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A read of an item: itemType SL salary, BS business, SP support, AC accumulator, FT fetch item or
 * VR temporary variable, with the item's catalogue entry.
 */
public class ItemExpression extends Expression {

    /**
     * Both fields are null until set. itemType holds one of the codes listed above.
     */
    private Map<String, Object> itemInfoMap;
    private String itemType;

    public ItemExpression(OriginalNode item) {
        super(item);
    }

    /**
     * Returns the same node as getNode.
     */
    public OriginalNode getItem() {
        return getNode();
    }

    public Map<String, Object> getItemInfoMap() {
        return itemInfoMap;
    }

    public void setItemInfoMap(Map<String, Object> itemInfoMap) {
        this.itemInfoMap = itemInfoMap;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
