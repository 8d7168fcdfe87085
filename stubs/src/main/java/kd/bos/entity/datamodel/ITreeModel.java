/* Stand-in for the platform: the model of a tree list: its root and the nodes under it. */
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    /** Adds the nodes under the node with the parent id. */
    default void addNodes(String parentId, List<TreeNode> nodes) {
        TreeNode parent = getRoot() == null ? null : getRoot().getTreeNode(parentId);
        if (parent != null) {
            nodes.forEach(parent::addChild);
        }
    }
}
