/*
 * Holds the target of an assignment statement: the node naming the item, plus its item type and
 * catalogue entry, which are set after construction.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.Map;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * The target of an assignment: a support item (SP) or a temporary variable (VR).
 */
public class AssExpression extends Expression {

    private final ExpressionNodeTypeEnum type;
    private Map<String, Object> itemInfoMap;
    private String itemType;

    /**
     * The one-argument constructor fixes the statement kind to ASS; the two-argument form lets a
     * caller record any other ExpressionNodeTypeEnum kind on the same node.
     */
    public AssExpression(OriginalNode item) {
        this(ExpressionNodeTypeEnum.ASS, item);
    }

    public AssExpression(ExpressionNodeTypeEnum type, OriginalNode item) {
        super(item);
        this.type = type;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    /**
     * Returns the same node as getNode, under the assignment's own name.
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
