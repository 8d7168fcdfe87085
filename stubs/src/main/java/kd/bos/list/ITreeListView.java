/* Stand-in for the platform: a list with a tree beside it. */
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();
}
