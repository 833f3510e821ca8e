/*
 * Tests the project approval list form "pmas_pro_approval" in the test host. It covers the rows
 * shown by org, kind node and team permission, and each list operation together with the
 * parameters it passes to the form it opens. rows() gives the current rows as a comma-joined
 * string of primary keys. lastShown() returns the form opened most recently, so the assertion
 * after each operation reads what that operation opened. Team permission is switched by writing
 * "true" into system parameter row 80901, and the current user is changed through RequestContext.
 * Both change host state that the @BeforeEach reset puts back before the next test.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ProjectApprovalListPluginTest {

    /**
     * Needed because several tests save the team-permission parameter or change the current user.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Keeps the order of getListData(), so the expected strings below also check the row order.
     */
    private static String rows(ListView list) {
        return Arrays.stream(list.getListData()).map(o -> o.getPkValue().toString()).collect(Collectors.joining(","));
    }

    /**
     * Throws IndexOutOfBoundsException if no form has been shown yet, because the index becomes
     * -1.
     */
    private static FormShowParameter lastShown(ListView list) {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    /** AL1: the kind tree and the rows by org, kind node and team permission; an unauthorized node falls back to the root. */
    @Test
    void kindTreeAndRowsByOrgAndPermission() {
        ListView list = Host.openList("pmas_pro_approval");
        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("全部", root.getText());
        assertEquals(List.of("80001", "80004"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // The first kind holds two child nodes, so it is not a leaf.
        assertEquals(2, root.getChildren().get(0).getChildren().size());
        // With no node picked, the list shows every row the user may see: nine bills across
        // several kinds and orgs.
        assertEquals("70101,70103,80501,80502,80503,80504,90102,90104,90105", rows(list));
        // A click on the 80001 node narrows the rows to 80501, 80502 and 80503.
        tree.treeNodeClick(null, "80001");
        assertEquals("80501,80502,80503", rows(list));
        // The first row carries its address and its leader's name, which are read from the row's
        // own data.
        DynamicObject row = list.getListData()[0];
        assertEquals("厂区二路2号", row.getString("proaddress"));
        assertEquals("李四", row.getDynamicObject("proleader").getString("name"));

        // After the org search, the tree holds only 80005, so the earlier focus on 80001 cannot
        // stay. The focus moves to the node with the id asserted next, and the rows become org
        // 200's single bill.
        list.search("org.id", List.of("200"));
        assertEquals(List.of("80005"), tree.getNodes().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("8609760E-EF83-4775-A9FF-CCDEC7C0B689", tree.getFocusNode().getId());
        assertEquals("80505", rows(list));

        // Team permission is read when a list opens, so a new list is opened after the parameter
        // is saved. In that list 80502 drops out of the nine rows.
        DynamicObject param = DataStore.load("bos_sysparam", 80901L);
        param.set("value", "true");
        DataStore.save(param);
        ListView teamList = Host.openList("pmas_pro_approval");
        assertEquals("70101,70103,80501,80503,80504,90102,90104,90105", rows(teamList));
    }

    /** AL1: with team permission on, the org user 10002 picks in the list's org filter limits the rows to it and the team's projects. */
    @Test
    void pickedOrgLimitsRowsUnderTeamPermission() {
        DynamicObject param = DataStore.load("bos_sysparam", 80901L);
        param.set("value", "true");
        DataStore.save(param);
        // User 10002 is set before the list opens, so the team check runs for that user.
        RequestContext.get().setCurrUserId(10002L);
        ListView list = Host.openList("pmas_pro_approval");
        // Takes the field name of the first filter column instead of a fixed key, so both searches
        // go through the org filter.
        String orgFilter = list.getFilterColumns().get(0).getFieldName();
        // Picking org 101 leaves 80501 and 80502. Org 200 then leaves only 80505.
        list.search(orgFilter, List.of("101"));
        assertEquals("80501,80502", rows(list));
        list.search(orgFilter, List.of("200"));
        assertEquals("80505", rows(list));
    }

    /** AL2: new under a leaf kind, kanban, submit with a missing dynamic field, quick start, leader change, adjust, delete, supervision and export. */
    @Test
    void listOperations() {
        ListView list = Host.openList("pmas_pro_approval");
        TreeView tree = list.getControl("treeview");
        // Messages pile up across the test, so each check reads the message at the index matching
        // the count of refusals so far (0, 1, 2 and so on).
        tree.treeNodeClick(null, "80001");
        list.invokeOperation("new");
        assertEquals("请选择项目分类明细节点。", list.getMessages().get(0));
        tree.treeNodeClick(null, "80003");
        list.invokeOperation("new");
        assertEquals("请启用“道路工程”的“分类管控设置”后再进行操作。", list.getMessages().get(1));
        // Leaf 80002 with its setting on opens a bill of type 80301. Here the kind lands in the
        // "kind" field, while the application list above fills "group".
        tree.treeNodeClick(null, "80002");
        list.invokeOperation("new");
        assertEquals("80301", ((BillShowParameter) lastShown(list)).getBillTypeId());
        assertEquals(80002L, ((DynamicObject) list.getChildViews().get(0).getModel().getValue("kind")).getPkValue());

        // prokanban with no row selected only adds a message and opens nothing.
        list.invokeOperation("prokanban");
        assertEquals("请选择行。", list.getMessages().get(2));
        list.select(80501L);
        list.invokeOperation("prokanban");
        assertEquals("pmba_projectkanban", lastShown(list).getFormId());
        // The kanban receives the approval id as the String "80501", not as a Long.
        assertEquals("80501", lastShown(list).getCustomParam("proAppId"));

        list.select(80503L);
        // Submit of 80503 stops on an empty dynamic field named in the message. The stored bill
        // keeps status "A" and report org 200.
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertEquals("请填写编号为“LX-80503”的表单的“建设说明”。", list.getMessages().get(3));
        assertEquals("A", DataStore.load("pmas_pro_approval", 80503L).getString("billstatus"));
        assertEquals(200L, DataStore.load("pmas_pro_approval", 80503L).getDynamicObject("reportorg").getPkValue());

        list.select(80502L);
        // Bill 80502's project is financially closed, so the expense operation is refused. Its
        // leader change is refused too, because team bill TD-80522 is still open.
        list.invokeOperation("cost_apply");
        assertEquals("项目“园区道路”的状态已为财务关闭，无法费用申请。", list.getMessages().get(4));
        list.invokeOperation("callchangeleader");
        assertEquals("存在项目团队编制或审核中的单据“TD-80522”，请等待审核通过后再变更项目负责人。", list.getMessages().get(5));
        list.select(80501L);
        list.invokeOperation("callchangeleader");
        // The parameter types differ between operations: leader change, adjustment and supervision
        // pass Long ids (80401, 80512, 80401), while the amount change below passes the project id
        // as the String "80401".
        assertEquals(80401L, (Object) lastShown(list).getCustomParam("projectID"));
        list.invokeOperation("appadjust");
        assertEquals(80512L, (Object) lastShown(list).getCustomParam("proAdjustId"));
        list.invokeOperation("adjustsupervision");
        assertEquals(80401L, (Object) lastShown(list).getCustomParam("projectId"));
        list.invokeOperation("approval");
        assertEquals("approval", lastShown(list).getCustomParam("operation"));
        list.invokeOperation("changeapprovalamt");
        assertEquals("80401", lastShown(list).getCustomParam("projectId"));
        list.invokeOperation("adjustrecord");
        assertEquals("pmas_pro_approvaladjust", ((ListShowParameter) lastShown(list)).getBillFormId());
        // An empty selection makes supervision ask for data. With two rows selected, "approval"
        // refuses because only one project may be approved at a time.
        list.select();
        list.invokeOperation("adjustsupervision");
        assertEquals("请选择要操作的数据。", list.getMessages().get(6));
        list.select(80501L, 80502L);
        list.invokeOperation("approval");
        assertEquals("只能选择一个项目进行核准。", list.getMessages().get(7));

        list.select(80504L);
        // Bill 80504 has downstream bills, so delete is refused. Answering Yes to the prompt opens
        // the quote-detail form that lists them.
        list.invokeOperation("delete");
        assertEquals("存在下游单据，不能删除。", list.getMessages().get(8));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("pmas_proquotedetail", lastShown(list).getFormId());
        // Deleting 80503 also removes its project 80403 from storage.
        list.select(80503L);
        list.invokeOperation("delete");
        assertNull(DataStore.load("pmas_pro_approval", 80503L));
        assertNull(DataStore.load("bd_project", 80403L));

        // The export includes entry rows: bill 80501 is exported with one work row.
        DynamicObject exported = Arrays.stream(list.export()).filter(o -> o.getPkValue().equals(80501L)).findFirst().get();
        assertEquals(1, exported.getDynamicObjectCollection("workentity").size());
    }

    /** AL2: a delete of several bills removes the project of each temp-saved one; one referenced project keeps them all. */
    @Test
    void deleteSeveralRemovesEachProject() {
        ListView list = Host.openList("pmas_pro_approval");
        // One referenced bill in the batch makes the whole delete fail with a single message, so
        // 80503's project 80403 survives.
        list.select(80503L, 80504L);
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertEquals(List.of("存在下游单据，不能删除。"), list.getMessages());
        assertNotNull(DataStore.load("bd_project", 80403L));
        // Without 80504 in the selection, the batch goes through, and 80503 is removed along with
        // its project.
        list.select(80501L, 80503L);
        list.invokeOperation("delete");
        assertNull(DataStore.load("pmas_pro_approval", 80503L));
        assertNull(DataStore.load("bd_project", 80403L));
    }

    /** AL2: supervision opens the temp-saved plan, adjusts from the audited latest one, refuses while one is submitted, or makes a new one. */
    @Test
    void supervisionOpensAdjustsOrRefusesByThePlans() {
        ListView list = Host.openList("pmas_pro_approval");
        // 90105 opens its temp-saved plan 90403 by primary key. 90104 instead passes plan id 90401
        // and org 100 for an adjustment. 90102 is refused outright.
        list.select(90105L);
        list.invokeOperation("adjustsupervision");
        assertEquals(90403L, ((BillShowParameter) lastShown(list)).getPkId());
        list.select(90104L);
        list.invokeOperation("adjustsupervision");
        assertEquals("90401 100", lastShown(list).getCustomParam("id") + " " + lastShown(list).getCustomParam("orgId"));
        list.select(90102L);
        list.invokeOperation("adjustsupervision");
        assertEquals(List.of("当前项目存在未审批的调整记录，请勿重复调整。"), list.getMessages());

        // 80501 has no plan yet, so a new plan form opens. Once that plan is saved for project
        // 80401, the same operation opens the saved plan by its key.
        list.select(80501L);
        list.invokeOperation("adjustsupervision");
        FormView plan = Host.open(lastShown(list), null);
        plan.getModel().setValue("project", 80401L);
        assertTrue(plan.invokeOperation("save").isSuccess());
        list.invokeOperation("adjustsupervision");
        assertEquals(plan.getModel().getDataEntity().getPkValue(), ((BillShowParameter) lastShown(list)).getPkId());
    }

    /** AL2/AM1: the amount change of each selected approval opens a change bill of its project and org. */
    @Test
    void amountChangeOpensTheChangeBillWithTheOrg() {
        ListView list = Host.openList("pmas_pro_approval");
        // Each amount change opens its own child view, in order. The last one passes orgId as the
        // String "100".
        list.select(70101L);
        list.invokeOperation("changeapprovalamt");
        list.select(70103L);
        list.invokeOperation("changeapprovalamt");
        assertEquals("100", lastShown(list).getCustomParam("orgId"));
        FormView first = list.getChildViews().get(0);
        FormView second = list.getChildViews().get(1);
        // Each change bill takes the bill number of its approval and org 100.
        assertEquals("LX-701 100", first.getModel().getValue("modifybillno") + " " + ((DynamicObject) first.getModel().getValue("org")).getPkValue());
        assertEquals("LX-703 100", second.getModel().getValue("modifybillno") + " " + ((DynamicObject) second.getModel().getValue("org")).getPkValue());
    }

    /** AL2: each quick-start key opens its expense form for the selected project, with its app. */
    @Test
    void quickStartOpensTheFormOfEachKey() {
        ListView list = Host.openList("pmas_pro_approval");
        list.select(80501L);
        // Each value is "formId app" for the operation key. Map.of gives no iteration order, but
        // every key is checked on its own, so the order does not matter.
        Map<String, String> forms = Map.of("biz_travel_apply", "er_tripreqbill tra", "biz_travel_apply_loan", "er_tripreqbill tra",
            "biz_travel_reimburse", "er_tripreimbursebill tra", "cost_apply", "er_dailyapplybill exp", "loan", "er_dailyloanbill exp",
            "cost_reimburse", "er_dailyreimbursebill exp", "corporate_reimburse", "er_publicreimbursebill exp");
        forms.forEach((key, form) -> {
            list.invokeOperation(key);
            FormShowParameter shown = lastShown(list);
            assertEquals(form, shown.getFormId() + " " + shown.getCustomParam("app"));
            // Every quick-start form receives the project id as the Long 80401.
            assertEquals(80401L, (Object) shown.getCustomParam("project"));
        });
        // Only the loan variant of the travel application adds isloan = TRUE.
        list.invokeOperation("biz_travel_apply_loan");
        assertEquals(Boolean.TRUE, lastShown(list).getCustomParam("isloan"));
    }
}
