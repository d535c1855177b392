package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: a node of a tree view, with its children, as sent to the browser.
 */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String color;
    private Object data;
    private Boolean isOpened;
    private Boolean expend;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(Boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Boolean getExpend() {
        return expend;
    }

    public void setExpend(Boolean expend) {
        this.expend = expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
