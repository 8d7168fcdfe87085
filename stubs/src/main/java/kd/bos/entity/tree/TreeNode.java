/* Stand-in for the platform: a node of a tree, with its children. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private boolean isOpened;
    private boolean expend;
    private boolean leaf;
    private List<TreeNode> children;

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

    public void setParentid(String parentid) {
        this.parentid = parentid;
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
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

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The node with the id at this node or up to depth levels below it, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode c : children) {
                TreeNode n = c.getTreeNode(nodeId, depth - 1);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    /** Adds the nodes below this one whose text holds the text, depth first, up to max; loader loads a node's children first. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String text, Consumer<TreeNode> loader, int max) {
        if (children != null) {
            for (TreeNode c : children) {
                if (found.size() >= max) {
                    break;
                }
                loader.accept(c);
                if (c.text != null && c.text.contains(text)) {
                    found.add(c);
                }
                c.getTreeNodeListByText(found, text, loader, max);
            }
        }
        return found;
    }

    public void deleteChildNode(String childId) {
        if (children != null) {
            children.removeIf(c -> c.getId().equals(childId));
        }
    }
}
