/* Stand-in for the platform: the tree control of a form: its nodes, the focused and expanded ones; a node click is reported to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<SearchEnterListener> searchListeners = new ArrayList<>();
    private final List<java.util.function.Consumer<RefreshNodeEvent>> refreshListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        clickListeners.add(l);
    }

    public void addSearchEnterListener(SearchEnterListener l) {
        searchListeners.add(l);
    }

    /** A click on a node, as the user makes it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(e));
    }

    /** A search in the tree's search box, as the user makes it. */
    public void search(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        new ArrayList<>(searchListeners).forEach(l -> l.search(e));
    }

    public void addRefreshNodeListener(java.util.function.Consumer<RefreshNodeEvent> l) {
        refreshListeners.add(l);
    }

    /** The refresh of a node, as the user asks for it; the children the listeners give are shown. */
    public List<TreeNode> refreshNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        new ArrayList<>(refreshListeners).forEach(l -> l.accept(e));
        return e.getChildNodes();
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
