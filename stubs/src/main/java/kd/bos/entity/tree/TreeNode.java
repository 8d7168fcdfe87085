/* Stand-in for the platform: a node of a tree (id, text, children). */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;


public class TreeNode {
    private String id;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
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

    public void deleteChildNode(String childId) {
        if (children != null) {
            children.removeIf(c -> c.getId().equals(childId));
        }
    }
}
