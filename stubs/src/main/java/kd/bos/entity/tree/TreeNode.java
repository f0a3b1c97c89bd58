// Stand-in for the host platform's tree node: id, parent id, text, data and children of a tree control.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Adds to list, depth first and at most maxLevel levels deep, every node whose text contains text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int maxLevel) {
        collect(list, text, maxLevel, 1);
        return list;
    }

    private void collect(List<TreeNode> list, String searchText, int maxLevel, int level) {
        if (level > maxLevel) {
            return;
        }
        if (this.text != null && searchText != null && this.text.contains(searchText)) {
            list.add(this);
        }
        if (children != null) {
            for (TreeNode child : children) {
                child.collect(list, searchText, maxLevel, level + 1);
            }
        }
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
