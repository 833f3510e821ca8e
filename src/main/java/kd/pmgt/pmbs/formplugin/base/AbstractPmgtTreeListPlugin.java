/*
 * Base for list plugins whose left tree holds project kinds. Initialization replaces the tree's
 * root with a fixed node, and clicking a node filters the bill list to that kind and every kind
 * beneath it. Subclasses name the kind field on their bills through getProjectKindKey and may
 * rename the root through getRootNodeName. Every node below the root must carry a numeric kind id.
 */
package kd.pmgt.pmbs.formplugin.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 项目分类树列表插件基类：点击分类节点时列表只显示该分类及其下级分类的单据
 */
public abstract class AbstractPmgtTreeListPlugin extends AbstractTreeListPlugin {

    /** 左树根节点标识 */
    public static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // Runs after the superclass so that the fixed root replaces whatever root the superclass
        // set up.
        this.getTreeModel().setRoot(this.rebuildProjectKindTreeRoot());
    }

    /**
     * 左树根节点
     */
    protected TreeNode rebuildProjectKindTreeRoot() {
        TreeNode root = new TreeNode();
        root.setId(ROOT_NODE_ID);
        root.setText(this.getRootNodeName());
        return root;
    }

    public String getRootNodeName() {
        return getAllNodeName();
    }

    /**
     * 左树根节点名称：全部
     */
    public static String getAllNodeName() {
        return ResManager.loadKDString("全部", "AbstractPmgtTreeListPlugin_0", "pmgt-pmbs-formplugin");
    }

    /**
     * 单据上项目分类字段的标识
     */
    protected String getProjectKindKey() {
        return "kind";
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode node = root.getTreeNode(String.valueOf(e.getNodeId()), 20);
        BillList billList = this.getControl("billlistap");
        // Clicking the root, or a node the search cannot find, removes the filter so the list
        // shows every bill.
        if (node == null || node == root) {
            billList.setFilter(null);
        } else {
            List<Long> kindIds = new ArrayList<>();
            this.collectKindIds(node, kindIds);
            // Example: clicking kind 1 whose children are 2 and 3 filters on kind in (1, 2, 3).
            billList.setFilter(new QFilter(this.getProjectKindKey(), "in", kindIds));
        }
        billList.refresh();
    }

    private void collectKindIds(TreeNode node, List<Long> kindIds) {
        // Every id below the root must parse as a long; any other id throws NumberFormatException.
        kindIds.add(Long.parseLong(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                this.collectKindIds(child, kindIds);
            }
        }
    }
}
