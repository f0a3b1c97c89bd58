// Stand-in for the sibling module's ConditionExpressInfo: one step of a rule expression: the condition it names, its brackets and its logical link.
package kd.swc.hsbp.common.vo;

public class ConditionExpressInfo {

    private String name;
    private String logical;
    private String leftBracket;
    private String rightBracket;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
