/* Stand-in for the platform: the base of a tree list plug-in: the list opens with initializeTree, a node click asks buildTreeListFilter for
 * the list's filter, and the new operation's bill is shown to beforeShowBill. The stand-in loads whole trees at once. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    private TreeNode root;
    private final ITreeModel treeModel = new ITreeModel() {
        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode node) {
            root = node;
        }
    };

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl("treeview");
        if (tree != null) {
            tree.addSearchEnterListener(this);
            tree.addRefreshNodeListener(this::refreshNode);
        }
    }

    public void initializeTree(EventObject e) {
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public ITreeListView getTreeListView() {
        return () -> getControl("treeview");
    }

    public void search(SearchEnterEvent e) {
    }

    public void loadChildNodes(TreeNode node) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        BuildTreeListFilterEvent f = new BuildTreeListFilterEvent(this, e.getNodeId());
        buildTreeListFilter(f);
        ((ListView) getView()).setTreeFilter(f.getQFilters());
    }
}
