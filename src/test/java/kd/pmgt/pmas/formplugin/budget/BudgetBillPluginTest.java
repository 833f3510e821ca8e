/*
 * Exercises the budget bill forms pmas_outbudget, pmas_inbudget and pmas_totalbudget through Host,
 * which opens a form, runs its plugins and records the messages, confirms and child forms they
 * produce. Each test opens a bill with open, passing a project id and, for an adjustment, the id
 * of the bill to copy. It then sets model values, invokes operations and answers confirms in the
 * order a user would. Finally it asserts on header amounts, on the tree entry treeentryentity and
 * on messages. Tree shape is checked through row ids: a child row's pid equals its parent row's
 * id, and amounts are compared with compareTo so scale does not matter.
 */
package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.mvc.form.FormView;

class BudgetBillPluginTest {

    /**
     * Tests save, audit and change stored records, and each test's expected values assume a fresh
     * start, so the host is reset before every test.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * A null adjustId opens a new bill, while a bill id opens an adjustment that copies that bill,
     * as adjustmentCopiesPreviousVersion shows. A null projectId leaves the project for the test
     * to pick.
     */
    static FormView open(String formId, Object projectId, Object adjustId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("projectId", projectId);
        parameter.setCustomParam("adjustId", adjustId);
        return Host.open(parameter, null);
    }

    /**
     * Opens the F7 picker of the field on row 0 and returns its list filters as text, so a test
     * can either look for ids inside the text or compare with a QFilter built the same way.
     */
    static List<String> filters(FormView view, String field) {
        ListShowParameter list = (ListShowParameter) ((BasedataEdit) view.getControl(field)).openF7(0).getFormShowParameter();
        return list.getListFilterParameter().getQFilters().stream().map(QFilter::toString).collect(Collectors.toList());
    }

    /**
     * Callers compare the result with compareTo because BigDecimal.equals also compares scale, so
     * 300 and 300.00 would not be equal.
     */
    static BigDecimal amount(FormView view, String field) {
        return (BigDecimal) view.getModel().getValue(field);
    }

    /** BU1: the next year's expense budget takes the rows of the previous stage; an earlier year is refused. */
    @Test
    void newBudgetFromPreviousStage() {
        // Opening for project 50001 with no adjustId fills the name from the project plus version
        // 1.0, and sets sourcetype OUT before any year is chosen.
        FormView view = open("pmas_outbudget", 50001L, null);
        assertEquals("智慧园区-支出预算1.0", view.getModel().getValue("name"));
        assertEquals("OUT", view.getModel().getValue("sourcetype"));
        // The project already has 2026 budget data, so 2025 is refused: the year is cleared, the
        // refusal is the first message and no rows are loaded.
        view.getModel().setValue("year", DynamicObject.parseDate("2025-01-01"));
        assertNull(view.getModel().getValue("year"));
        assertEquals("当前项目已存在2026年的预算编制数据，不允许编制小于该年度的预算，请重新选择项目或年度。", view.getMessages().get(0));
        assertEquals(0, view.getModel().getEntryRowCount("treeentryentity"));
        // 2027 is after 2026, so it is kept, and totalyearamt becomes 300 as soon as the year is
        // set.
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        assertEquals(0, new BigDecimal("300").compareTo(amount(view, "totalyearamt")));
        // Picking stage 30601 loads the previous stage's three rows. Row 1 hangs under row 0, is
        // flagged ispres and keeps its earlier amount 200 in siamount, and presamount sums to 300.
        view.getModel().setValue("budgetstage", 30601L);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(3, rows.size());
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertTrue(rows.get(1).getBoolean("ispres"));
        assertEquals(0, new BigDecimal("200").compareTo(rows.get(1).getBigDecimal("siamount")));
        assertEquals(0, new BigDecimal("300").compareTo(amount(view, "presamount")));
        // The stage picker's first filter lets 30601 and 30602 through but not 30603.
        String stages = filters(view, "budgetstage").get(0);
        assertTrue(stages.contains("30601") && stages.contains("30602") && !stages.contains("30603"));
        // Changing the project only asks first; answering No leaves 50001 in place, so the loaded
        // rows are not cleared.
        view.getModel().setValue("project", 50002L);
        assertEquals("切换项目将清空所有明细数据，且无法恢复，是否确定切换？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(50001L, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        // The income budget for the same project and stage loads its own item on row 0, and limits
        // the item picker to exactly the ids 36111 and 36112.
        FormView in = open("pmas_inbudget", 50001L, null);
        in.getModel().setValue("budgetstage", 30601L);
        assertEquals("销售收入", in.getModel().getValue("budgetitemname", 0));
        assertEquals(List.of(new QFilter("id", "in", List.of(36111L, 36112L)).toString()), filters(in, "budgetitem"));
        // The overall budget of project 50002 takes 120 as its total and marks row 0 as carried
        // through isprev.
        FormView total = open("pmas_totalbudget", 50002L, null);
        total.getModel().setValue("budgetstage", 30601L);
        assertEquals(0, new BigDecimal("120").compareTo(amount(total, "totalamount")));
        assertTrue((Boolean) total.getModel().getValue("isprev", 0));
        // Here the year is set before any project. Project 50001 is then refused because its 2026
        // data is later than 2025, so the project is cleared and nothing it would fill (group,
        // planbegindate, totalyearamt) gets set.
        FormView rejected = open("pmas_outbudget", null, null);
        rejected.getModel().setValue("year", DynamicObject.parseDate("2025-01-01"));
        rejected.getModel().setValue("project", 50001L);
        assertNull(rejected.getModel().getValue("project"));
        assertNull(rejected.getModel().getValue("group"));
        assertNull(rejected.getModel().getValue("planbegindate"));
        assertEquals(0, BigDecimal.ZERO.compareTo(amount(rejected, "totalyearamt")));
    }

    /** BU2: the adjustment copies the previous version (its year kept, no refusal) with its parent budget and takes the audited amount change; carried rows can't be deleted. */
    @Test
    void adjustmentCopiesPreviousVersion() {
        // Passing 50204 as adjustId copies that bill. The name moves to version 2.0, its 2026 year
        // is kept with no earlier-year refusal, the type is ADJUST and prevamount takes the copied
        // 120.
        FormView view = open("pmas_outbudget", 50002L, 50204L);
        assertEquals("园区配套-支出预算2.0", view.getModel().getValue("name"));
        assertEquals(DynamicObject.parseDate("2026-01-01"), view.getModel().getValue("year"));
        assertEquals(List.of(), view.getMessages());
        assertEquals("ADJUST", view.getModel().getValue("type"));
        assertEquals(0, new BigDecimal("120").compareTo(amount(view, "prevamount")));
        // The copied row keeps the previous amount 120 in viamount, the parent budget 50301 and a
        // splitsumamt of 180.
        DynamicObject row = view.getModel().getEntryEntity("treeentryentity").get(0);
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("viamount")));
        assertEquals(50301L, row.getDynamicObject("parentprobudget").getPkValue());
        assertEquals(0, new BigDecimal("180").compareTo(row.getBigDecimal("splitsumamt")));
        // The copy also brings along the one attachment of the copied bill.
        assertEquals(1, AttachmentServiceHelper.getAttachments("pmas_outbudget", view.getModel().getDataEntity().getPkValue(), "attachmentpanel").size());
        ((EntryGrid) view.getControl("treeentryentity")).selectRows(0);
        // Deleting a row carried from the previous version is refused with a message to set its
        // amount to 0 instead, and the row count stays 1.
        view.invokeOperation("deleterow");
        assertEquals("选中的行均为“上一版本”带入的明细，不可删除，请将金额设为0。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals(1, view.getModel().getEntryRowCount("treeentryentity"));
        // An amount change for project 50001, saved with billstatus C and afterproamt 1200, makes
        // the next opened overall budget adjustment report the update and show 1200 in
        // proapprovalamt.
        DynamicObject modify = BusinessDataServiceHelper.newDynamicObject("pmas_approval_amtmodify");
        modify.set("project", DataStore.load("bd_project", 50001L));
        modify.set("billstatus", "C");
        modify.set("afterproamt", new BigDecimal("1200"));
        DataStore.save(modify);
        FormView total = open("pmas_totalbudget", 50001L, 50202L);
        assertEquals(List.of("项目立项金额已发生调整，系统已自动更新。"), total.getMessages());
        assertEquals(0, new BigDecimal("1200").compareTo(amount(total, "proapprovalamt")));
    }

    /** A new expense budget of project 50001 for 2027 with the rows of stage 30601. */
    static FormView newOutBudget() {
        // The year goes in before the stage, as in newBudgetFromPreviousStage, so callers start
        // from the same three rows: row 0, with rows 1 and 2 beneath it, whose earlier amounts sum
        // to 300.
        FormView view = open("pmas_outbudget", 50001L, null);
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        view.getModel().setValue("budgetstage", 30601L);
        return view;
    }

    /** BU3: a leaf amount rolls up, gives the stage change and the footer; a repeated name is put back. */
    @Test
    void amountsRollUp() {
        FormView view = newOutBudget();
        // Setting leaf row 1 from 200 to 250 rolls up: row 0 becomes 350 (250 plus row 2's 100),
        // and the change against siamount is 250 − 200 = 50 on row 1 and again on row 0. The
        // header total and the stage change follow with the same values.
        view.getModel().setValue("budgetamount", new BigDecimal("250"), 1);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(0, new BigDecimal("350").compareTo(rows.get(0).getBigDecimal("budgetamount")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(1).getBigDecimal("sichangeamount")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(0).getBigDecimal("sichangeamount")));
        assertEquals(0, new BigDecimal("350").compareTo(amount(view, "totalamount")));
        assertEquals(0, new BigDecimal("50").compareTo(amount(view, "schangeamount")));
        // The grid's float footer shows the same 350, formatted with the currency sign and two
        // decimals.
        assertEquals("¥350.00", ((EntryGrid) view.getControl("treeentryentity")).getFloatButtomData().get("budgetamount"));
        // Renaming row 2 to a name the tree already holds is undone, and row 2 goes back to 设备费.
        view.getModel().setValue("budgetitemname", "建安费", 2);
        assertEquals("设备费", view.getModel().getValue("budgetitemname", 2));
        // A refused year clears only the year; amounts already entered, like row 1's 250, stay.
        view.getModel().setValue("year", DynamicObject.parseDate("2025-01-01"));
        assertNull(view.getModel().getValue("year"));
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) view.getModel().getValue("budgetamount", 1)));
    }

    /** BU3: after a confirmed change to a project with an overall budget, an amount no longer fills the item total. */
    @Test
    void itemTotalFollowsChangedProject() {
        FormView view = open("pmas_outbudget", 50002L, null);
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        view.invokeOperation("addrow");
        // Switching from 50002 to 50001 with rows present needs the confirm. Yes clears them
        // before stage 30601 reloads rows for 50001.
        view.getModel().setValue("project", 50001L);
        view.answerConfirm(MessageBoxResult.Yes);
        view.getModel().setValue("budgetstage", 30601L);
        view.getModel().setValue("budgetamount", new BigDecimal("250"), 1);
        // itemtotalamount stays 0 after the amount change, so the check reads the project now on
        // the bill, not the one the bill was opened with.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("itemtotalamount", 1)));
    }

    /** BU4: a used item (工程费) gets no subordinate; add a subordinate and budget items under it (a child picked before its parent goes under it), delete it; no project: no rows. */
    @Test
    void treeEditing() {
        FormView view = newOutBudget();
        EntryGrid grid = view.getControl("treeentryentity");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        // Row 0's item counts as used, so adding a subordinate to it is refused and the tree keeps
        // three rows.
        grid.selectRows(0);
        view.invokeOperation("addsubordinate");
        assertEquals("该预算项已被使用，无法添加下级预算项。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals(3, rows.size());
        // Row 2 is a leaf, so its new subordinate becomes row 3, with pid set to row 2's id.
        grid.selectRows(2);
        view.invokeOperation("addsubordinate");
        assertEquals(rows.get(2).getLong("id"), rows.get(3).getLong("pid"));
        grid.selectRows(3);
        // addbudget opens an item picker. Closing it with the child 36102 listed before its parent
        // 36101 still adds the parent 工程费 as row 4 under row 3 and the child as row 5 under it, so
        // the rows follow the items' hierarchy, not the pick order.
        view.invokeOperation("addbudget");
        ListSelectedRowCollection items = new ListSelectedRowCollection();
        items.add(new ListSelectedRow(36102L, null));
        items.add(new ListSelectedRow(36101L, null));
        view.closeShownForm(view.getShownForms().get(0), items);
        assertEquals(6, rows.size());
        assertEquals("工程费", rows.get(4).getString("budgetitemname"));
        assertEquals(rows.get(3).getLong("id"), rows.get(4).getLong("pid"));
        assertEquals(rows.get(4).getLong("id"), rows.get(5).getLong("pid"));
        // Rows 1 and 3 are selected, and row 1 came from the previous stage, so the confirm (which
        // counts rows from 1) offers to delete only the rest, and a second confirm follows.
        // Removing row 3 also removes its two descendants: 6 − 3 = 3 rows.
        grid.selectRows(1, 3);
        view.invokeOperation("deleterow");
        assertEquals("第2行明细来自“上一阶段”，不可删除，请将金额设为0。系统将删除其余明细，是否继续？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(3, rows.size());
        // The new subordinate of row 1 is appended at index 3, after row 2, not inserted directly
        // below row 1.
        grid.selectRows(1);
        view.invokeOperation("addsubordinate");
        assertEquals(rows.get(1).getLong("id"), rows.get(3).getLong("pid"));
        // Without a project, addrow adds nothing and only asks for a project.
        FormView empty = open("pmas_inbudget", null, null);
        empty.invokeOperation("addrow");
        assertEquals("请先选择项目。", empty.getMessages().get(0));
        assertEquals(0, empty.getModel().getEntryRowCount("treeentryentity"));
    }

    /** BU5: export to Excel and import the file back; a file of another layout is refused; parent budget picked, its amount from the parent's budget of the bill's own kind. */
    @Test
    void excelAndParentBudget() throws Exception {
        FormView view = newOutBudget();
        // Row 1 at 260 makes the total 260 + 100 = 360, which the import must reproduce.
        view.getModel().setValue("budgetamount", new BigDecimal("260"), 1);
        view.invokeOperation("exportexcel");
        // Export leaves the file path in the bill view's downloads. The entries are then emptied,
        // so every row after the import comes from the file.
        String file = ((kd.bos.mvc.bill.BillView) view).getDownloads().get(0);
        view.getModel().deleteEntryData("treeentryentity");
        view.invokeOperation("importexcel");
        // Import opens an upload child view, and returning the path to the parent and closing the
        // view starts the import. The import rebuilds three rows, the link from row 2 to row 0 and
        // row 1's item 36102.
        FormView upload = view.getChildViews().get(0);
        upload.returnDataToParent(file);
        upload.close();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(3, rows.size());
        assertEquals(rows.get(0).getLong("id"), rows.get(2).getLong("pid"));
        assertEquals(0, new BigDecimal("360").compareTo(amount(view, "totalamount")));
        assertEquals(36102L, rows.get(1).getDynamicObject("budgetitem").getPkValue());
        // A workbook whose only header cell is 名称 does not match the template, so the import is
        // refused and the three rows stay.
        java.io.File bad = java.io.File.createTempFile("bad", ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.OutputStream out = new java.io.FileOutputStream(bad)) {
            book.createSheet().createRow(0).createCell(0).setCellValue("名称");
            book.write(out);
        }
        view.invokeOperation("importexcel");
        // The second shown form is the upload of this second import.
        view.closeShownForm(view.getShownForms().get(1), bad.toURI().toString());
        assertEquals("导入文件的标题与模板不一致，请下载模板后重新导入。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals(3, rows.size());
        // This new bill has no parent project, so picking a parent budget stops with a message.
        view.invokeOperation("selectparentbudget");
        assertEquals("上级项目不可为空。", view.getMessages().get(view.getMessages().size() - 1));
        // For adjustment 50204, picking 50302 sets it on row 0 and fills parentbugamt with 200.
        FormView child = open("pmas_outbudget", 50002L, 50204L);
        ((EntryGrid) child.getControl("treeentryentity")).selectRows(0);
        child.invokeOperation("selectparentbudget");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(50302L, null));
        child.closeShownForm(child.getShownForms().get(0), picked);
        assertEquals(50302L, ((DynamicObject) child.getModel().getValue("parentprobudget", 0)).getPkValue());
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) child.getModel().getValue("parentbugamt", 0)));
        FormView total = open("pmas_totalbudget", 50002L, null);
        total.getModel().setValue("budgetstage", 30601L);
        ((EntryGrid) total.getControl("treeentryentity")).selectRows(0);
        total.invokeOperation("selectparentbudget");
        // The same selection object is reused with 50301. On an overall budget the amount comes
        // from 50301's overall budget, 1000, rather than from an expense budget.
        picked.set(0, new ListSelectedRow(50301L, null));
        total.closeShownForm(total.getShownForms().get(0), picked);
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) total.getModel().getValue("parentbugamt", 0)));
    }

    /** BU6: save needs a number and a stage, and a version the project has not used. */
    @Test
    void saveChecks() {
        FormView view = newOutBudget();
        // A first save without billno fails on the required number. With a number it succeeds and
        // leaves an unaudited bill for project 50001.
        view.invokeOperation("save");
        assertEquals("请填写“单据编号”。", view.getMessages().get(view.getMessages().size() - 1));
        view.getModel().setValue("billno", "YS-NEW");
        assertTrue(view.invokeOperation("save").isSuccess());
        FormView unchecked = open("pmas_outbudget", null, null);
        // That unaudited bill makes project 50001 unselectable on another new bill.
        unchecked.getModel().setValue("project", 50001L);
        assertEquals("项目“智慧园区”存在未审核的预算数据，请重新选择。", unchecked.getMessages().get(0));
        // Once the first bill is audited, a second 1.0 bill for the same project fails to save
        // with the version message.
        view.invokeOperation("audit");
        FormView again = newOutBudget();
        again.getModel().setValue("billno", "YS-NEW2");
        assertTrue(!again.invokeOperation("save").isSuccess());
        assertEquals("保存失败。当前项目已存在1.0版本的单据。", again.getMessages().get(again.getMessages().size() - 1));
    }

    /** BU4: in the new control mode a partial delete keeps the rows of the previous version and of the overall budget. */
    @Test
    void partialDeleteKeepsProtectedRows() {
        // Adjustment 50205 of project 50003 runs under the new control mode. addrow with row 1
        // selected brings the tree to three rows.
        FormView view = open("pmas_outbudget", 50003L, 50205L);
        EntryGrid grid = view.getControl("treeentryentity");
        grid.selectRows(1);
        view.invokeOperation("addrow");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(3, rows.size());
        grid.selectRows(0, 1, 2);
        // Upgrade is refused for the whole selection when a selected row comes from the previous
        // version. The message counts rows from 1, so row 0 is named as the first row.
        view.invokeOperation("upgrade");
        assertEquals("第1行明细来自“上一版本”，不允许升级降级。", view.getMessages().get(view.getMessages().size() - 1));
        // Deleting the same three rows passes two confirms but removes only the added row, keeping
        // row 0 and 路面: 3 − 1 = 2.
        view.invokeOperation("deleterow");
        view.answerConfirm(MessageBoxResult.Yes);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, rows.size());
        assertEquals("路面", rows.get(1).getString("budgetitemname"));
    }

    /** BU5: the template replaces the rows after a confirm; BU4: a row goes down under the sibling above it. */
    @Test
    void templateAndDowngrade() {
        FormView view = open("pmas_inbudget", 50001L, null);
        view.invokeOperation("addrow");
        // Because addrow left a row, importing a template first asks whether to overwrite; Yes
        // opens the template picker.
        view.invokeOperation("importfromtpl");
        assertEquals("引入模板将覆盖当前预算明细内容，是否继续？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        ListSelectedRowCollection tpl = new ListSelectedRowCollection();
        tpl.add(new ListSelectedRow(36202L, null));
        // Template 36202 replaces the tree with its one row.
        view.closeShownForm(view.getShownForms().get(0), tpl);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(1, rows.size());
        view.invokeOperation("addrow");
        EntryGrid grid = view.getControl("treeentryentity");
        grid.selectRows(1);
        // Downgrading row 1 makes it a child of row 0, the sibling above it.
        view.invokeOperation("downgrade");
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        grid.selectRows(0);
        // Row 0 has no sibling above it, so its downgrade is refused.
        view.invokeOperation("downgrade");
        assertEquals("第1行没有可作为上级的同级明细，不允许降级。", view.getMessages().get(view.getMessages().size() - 1));
    }

    /** BU1: a first expense budget takes the submitted overall budget, else the temp-saved one; a stage not after the reference is refused. */
    @Test
    void firstOutBudgetFromOverallBudget() {
        // Project 95001 has no earlier expense budget, so stage 30601 loads its submitted overall
        // budget: 工程费 with 建安费 below it, flagged ispres, for a total of 500.
        FormView view = open("pmas_outbudget", 95001L, null);
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        view.getModel().setValue("budgetstage", 30601L);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(List.of("工程费", "建安费"), rows.stream().map(r -> r.getString("budgetitemname")).collect(Collectors.toList()));
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertTrue(rows.get(1).getBoolean("ispres"));
        assertEquals(0, new BigDecimal("500").compareTo(amount(view, "totalamount")));
        // Project 95002 has only a temp-saved overall budget, which is used instead: one 其他费 row
        // and a total of 70.
        FormView temp = open("pmas_outbudget", 95002L, null);
        temp.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        temp.getModel().setValue("budgetstage", 30601L);
        assertEquals("其他费", temp.getModel().getValue("budgetitemname", 0));
        assertEquals(0, new BigDecimal("70").compareTo(amount(temp, "totalamount")));
        FormView same = open("pmas_outbudget", 50001L, null);
        // For 50001, 2026 equals its latest year and is accepted, unlike 2025 earlier. The only
        // message is the stage refusal, because 30601 is not after the reference stage, and no
        // rows load.
        same.getModel().setValue("year", DynamicObject.parseDate("2026-01-01"));
        same.getModel().setValue("budgetstage", 30601L);
        assertEquals(List.of("选择的预算阶段应大于参照阶段“可研”。"), same.getMessages());
        assertEquals(0, same.getModel().getEntryRowCount("treeentryentity"));
    }

    /** BU6: submit needs a stage and a version the project has not used. */
    @Test
    void submitChecks() {
        FormView view = open("pmas_outbudget", 50001L, null);
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        // With no stage chosen, submit fails on that check.
        assertTrue(!view.invokeOperation("submit").isSuccess());
        assertEquals("请选择“预算阶段”。", view.getMessages().get(view.getMessages().size() - 1));
        view.getModel().setValue("budgetstage", 30601L);
        view.getModel().setValue("billno", "YS-NEW");
        // Saving and auditing the first 1.0 bill makes a second bill's submit fail on the version
        // check.
        view.invokeOperation("save");
        view.invokeOperation("audit");
        FormView again = newOutBudget();
        assertTrue(!again.invokeOperation("submit").isSuccess());
        assertEquals("当前项目已存在1.0版本的单据。", again.getMessages().get(again.getMessages().size() - 1));
    }
}
