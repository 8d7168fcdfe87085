/* Stand-in for the platform: tree helpers. */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class SWCTreeListUtils {
    /** The ids of the leaves at or under the node. */
    public static List<String> getLeafNodesId(TreeNode node) {
        List<String> ids = new ArrayList<>();
        if (node == null) {
            return ids;
        }
        if (node.isLeaf()) {
            ids.add(node.getId());
        } else if (node.getChildren() != null) {
            node.getChildren().forEach(c -> ids.addAll(getLeafNodesId(c)));
        }
        return ids;
    }
}
