/*
 * Base list plugin whose left tree is built from a group entity named by the subclass, optionally
 * narrowed by a subclass filter. The tree is rebuilt when the tree initializes and after each
 * filter-panel search. A node click refreshes the bill list control "billlistap" so the list
 * follows the selected node.
 */
package kd.pmgt.pmas.formplugin.base;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

/**
 * 分组树列表插件基类：左树为分组资料（getGroupName），按 getCustomQFilter 过滤
 */
public abstract class AbstractGroupTreeListPlugin extends AbstractTreeListPlugin {

    /**
     * 分组资料的实体标识
     */
    public abstract String getGroupName();

    /**
     * 分组资料的过滤条件，无则为 null
     */
    public QFilter getCustomQFilter() {
        return null;
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        this.buildGroupTree();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        this.buildGroupTree();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 按分组资料重建左树
     */
    protected void buildGroupTree() {
        QFilter customQFilter = this.getCustomQFilter();
        TreeNode root = new TreeNode(null, AbstractPmgtTreeListPlugin.ROOT_NODE_ID, AbstractPmgtTreeListPlugin.getAllNodeName());
        // Loads id, name and parent ordered by number; a null custom filter becomes an empty
        // filter array, so every record of the group entity is loaded.
        root.setChildren(new ProjectKindService().getNodes(BusinessDataServiceHelper.load(this.getGroupName(), "id,name,parent",
            customQFilter == null ? new QFilter[0] : new QFilter[] {customQFilter}, "number")));
        // The model root is replaced before the view is cleared and repopulated, keeping the tree
        // model and the displayed nodes in step.
        this.getTreeModel().setRoot(root);
        TreeView treeView = this.getControl("treeview");
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }
}
