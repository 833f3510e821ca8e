/* Stand-in for the host platform: the tree beside a list: its root and the node in focus. */
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {

    private TreeNode root = new TreeNode();
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    /** Sets the root; the focus starts on it. */
    public void setRoot(TreeNode root) {
        this.root = root;
        if (currentNodeId == null) {
            currentNodeId = root.getId();
        }
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
