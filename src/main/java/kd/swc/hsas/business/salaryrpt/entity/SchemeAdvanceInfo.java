/*
 * Holds a set of report display options: whether to show calculated-value differences and
 * difference rates with their display names, whether to show unchanged, added and deleted records,
 * and two further flags. It has no logic. Every field is read and written only through its
 * accessor pair.
 */
package kd.swc.hsas.business.salaryrpt.entity;

import java.io.Serializable;

public class SchemeAdvanceInfo implements Serializable {

    /**
     * A fixed id keeps serialized instances readable after compatible edits to the class;
     * otherwise Java would derive the id from the class shape.
     */
    private static final long serialVersionUID = 6609191210181711151L;

    /**
     * 是否显示薪资项目的核算值差异
     */
    private boolean isDiffValShow;

    /**
     * 薪资项目的核算值差异名称
     */
    private String diffValShowName;

    /**
     * 是否显示薪资项目的核算值差异比例
     */
    private boolean isDiffRateShow;

    /**
     * 薪资项目的核算值差异比例名称
     */
    private String diffRateShowName;

    /**
     * 是否显示未变化
     */
    private boolean isShowUnChng;

    /**
     * 是否显示新增
     */
    private boolean isShowAdd;

    /**
     * 是否显示删除
     */
    private boolean isShowDel;

    /**
     * This flag has no Javadoc. Like every boolean here, it is false until its setter is called.
     */
    private boolean isChngRecShowDiv;

    private boolean isDiffValShowDiv;

    /**
     * The boolean accessors drop the field's "is" prefix, so under JavaBeans naming the property
     * is diffValShow, not isDiffValShow.
     */
    public boolean isDiffValShow() {
        return isDiffValShow;
    }

    public void setDiffValShow(boolean diffValShow) {
        isDiffValShow = diffValShow;
    }

    public String getDiffValShowName() {
        return diffValShowName;
    }

    public void setDiffValShowName(String diffValShowName) {
        this.diffValShowName = diffValShowName;
    }

    public boolean isDiffRateShow() {
        return isDiffRateShow;
    }

    public void setDiffRateShow(boolean diffRateShow) {
        isDiffRateShow = diffRateShow;
    }

    public String getDiffRateShowName() {
        return diffRateShowName;
    }

    public void setDiffRateShowName(String diffRateShowName) {
        this.diffRateShowName = diffRateShowName;
    }


    public boolean isShowUnChng() {
        return isShowUnChng;
    }

    public void setShowUnChng(boolean showUnChng) {
        isShowUnChng = showUnChng;
    }

    public boolean isShowAdd() {
        return isShowAdd;
    }

    public void setShowAdd(boolean showAdd) {
        isShowAdd = showAdd;
    }

    public boolean isShowDel() {
        return isShowDel;
    }

    public void setShowDel(boolean showDel) {
        isShowDel = showDel;
    }

    public boolean isChngRecShowDiv() {
        return isChngRecShowDiv;
    }

    public void setChngRecShowDiv(boolean chngRecShowDiv) {
        isChngRecShowDiv = chngRecShowDiv;
    }

    public boolean isDiffValShowDiv() {
        return isDiffValShowDiv;
    }

    public void setDiffValShowDiv(boolean diffValShowDiv) {
        isDiffValShowDiv = diffValShowDiv;
    }
}
