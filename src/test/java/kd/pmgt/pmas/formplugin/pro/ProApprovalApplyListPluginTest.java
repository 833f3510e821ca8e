/*
 * Tests the approval-application list form "pmas_approval_apply" in the test host. It checks the
 * kind tree the user sees, the choices in the org filter, and what the "new" operation does under
 * each kind node. kinds() reads only the ids of the first root node's direct children, so deeper
 * nodes never show in its result.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ProApprovalApplyListPluginTest {

    /**
     * Runs before each test, so a test starts from the host's reset state and not from what an
     * earlier test saved or switched.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Reads only the direct children of node 0. For this list that gives the visible top-level
     * kinds, e.g. ["80001", "80004"].
     */
    private static List<String> kinds(TreeView tree) {
        return tree.getNodes().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /** AP2: the authorized kind tree, new under a leaf kind with its setting, the node filter and the org filters. */
    @Test
    void kindTreeNewAndFilters() {
        ListView list = Host.openList("pmas_approval_apply");
        TreeView tree = list.getControl("treeview");
        assertEquals(List.of("80001", "80004"), kinds(tree));
        // The first filter column is the org combo. It offers exactly one value, 100, the same org
        // the project-org F7 below restricts to.
        assertEquals(List.of("100"), ((CommonFilterColumn) list.getFilterColumns().get(0)).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("[id in [100]]", list.openFilterF7("projectorg.name").getQfilters().toString());

        // Each "new" below adds one message, so the four messages are checked in call order. The
        // first two come from no node being picked and from non-leaf 80001, the third from leaf
        // 80003 whose control setting is off, and the fourth from 80004 which has no setting.
        list.invokeOperation("new");
        tree.treeNodeClick(null, "80001");
        list.invokeOperation("new");
        tree.treeNodeClick(null, "80003");
        list.invokeOperation("new");
        tree.treeNodeClick(null, "80004");
        list.invokeOperation("new");
        assertEquals(List.of("请选择项目分类明细节点。", "请选择项目分类明细节点。", "请启用“道路工程”的项目分类管控设置，再进行操作。",
            "请对信息化进行项目分类管控设置，再进行操作。"), list.getMessages());
        // None of the four refused "new" calls opens a bill form.
        assertEquals(0, list.getShownForms().size());

        tree.treeNodeClick(null, "80002");
        // A click on leaf 80002 narrows the rows to that kind's two bills.
        assertEquals("80611,80612", Arrays.stream(list.getListData()).map(o -> o.getPkValue().toString()).collect(Collectors.joining(",")));
        list.invokeOperation("new");
        // "new" under 80002 opens a bill of type 80302 whose "group" field is already set to
        // 80002.
        assertEquals("80302", ((BillShowParameter) list.getShownForms().get(0)).getBillTypeId());
        FormView bill = list.getChildViews().get(0);
        assertEquals(80002L, ((DynamicObject) bill.getModel().getValue("group")).getPkValue());

        // Searching org 200 rebuilds the tree from that org's kinds, leaving only 80005.
        list.search("org.id", List.of("200"));
        assertEquals(List.of("80005"), kinds(tree));
    }
}
