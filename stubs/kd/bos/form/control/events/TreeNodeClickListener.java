package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears node clicks on a tree view.
 */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
