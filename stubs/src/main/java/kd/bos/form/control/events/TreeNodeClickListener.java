/* Stand-in for the platform: listens to tree node clicks. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
