/* Stand-in for the host platform: hears clicks on a tree control's nodes. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent e) {
    }
}
