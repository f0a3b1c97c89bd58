/*
 * A plain mutable holder with no checks in its setters. Any field the parser never sets stays at
 * its Java default: null text, key and keyType, position 0 and both flags false. Code reading a
 * node must therefore allow for null formatNodeText, uniqueKey and keyType.
 */
package kd.swc.hsas.common.formula.vo;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;

/**
 * One token of a formula as split from its text: the text as typed, the normalised display text
 * (null when the typed text is shown), the position (0-based line and columns), and the key the
 * parser gives it (the item's unique code form, e.g. SL[code]).
 */
public class OriginalNode {

    /**
     * Kept exactly as typed, so lower-case prefixes and full-width brackets survive here. It is
     * also the text that toString returns.
     */
    private String nodeText;
    private String formatNodeText;
    private String uniqueKey;
    /**
     * Start and end lines are held apart from the columns. A token's span is (lineIndex,
     * startColumnIndex) to (endLineIndex, endColumnIndex).
     */
    private int lineIndex;
    private int endLineIndex;
    private int startColumnIndex;
    private int endColumnIndex;
    private boolean commontNode;
    private boolean bsPropItemNode;
    private ExpressionNodeTypeEnum keyType;

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getFormatNodeText() {
        return formatNodeText;
    }

    public void setFormatNodeText(String formatNodeText) {
        this.formatNodeText = formatNodeText;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public int getEndLineIndex() {
        return endLineIndex;
    }

    public void setEndLineIndex(int endLineIndex) {
        this.endLineIndex = endLineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public int getEndColumnIndex() {
        return endColumnIndex;
    }

    public void setEndColumnIndex(int endColumnIndex) {
        this.endColumnIndex = endColumnIndex;
    }

    public boolean isCommontNode() {
        return commontNode;
    }

    public void setCommontNode(boolean commontNode) {
        this.commontNode = commontNode;
    }

    public boolean isBsPropItemNode() {
        return bsPropItemNode;
    }

    public void setBsPropItemNode(boolean bsPropItemNode) {
        this.bsPropItemNode = bsPropItemNode;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }

    /**
     * Gives the typed text rather than formatNodeText, so printing a list of nodes shows each node
     * as the user wrote it.
     */
    @Override
    public String toString() {
        return nodeText;
    }
}
