/*
 * Stand-in for the host platform: the base of list plug-ins with a tree beside the list
 * ("treeview", its search box "searchap"). A node click puts the focus on the node (also kept in
 * the page cache under "focusnode_key"); a search puts it on the first node whose text holds the
 * text entered.
 */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TreeView) getControl("treeview")).addTreeNodeClickListener(this);
        ((Search) getControl("searchap")).addEnterListener(this);
    }

    /** The host calls it when the list opens, before the tree's toolbar is set up. */
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
        getPageCache().put("focusnode_key", String.valueOf(e.getNodeId()));
    }

    @Override
    public void search(SearchEnterEvent e) {
        TreeNode found = find(getTreeModel().getRoot(), e.getText());
        if (found != null) {
            ((TreeView) getControl("treeview")).focusNode(found);
        }
    }

    private static TreeNode find(TreeNode node, String text) {
        if (node.getText() != null && text != null && node.getText().contains(text)) {
            return node;
        }
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            TreeNode found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
