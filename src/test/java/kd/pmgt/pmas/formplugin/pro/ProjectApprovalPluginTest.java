/*
 * Tests the project approval bill form "pmas_pro_approval" in the test host. It covers defaults
 * taken from a kind's control setting, the refresh of an audited bill from its live project, the
 * fields that link other bills, the team, budget-tree, fund-source, work-plan, attachment and
 * index entries, and the submit/audit/delete cycle with its permission checks. openNew() opens an
 * empty bill whose kind arrives as custom param "groupId", and that id decides every default. Each
 * view collects its messages in order, so most tests end by checking the whole list. Each
 * assertion in that list belongs to one refused or confirmed step earlier in the test.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;

class ProjectApprovalPluginTest {

    /**
     * Tests save records, change parameters and switch the current user, so host state is reset
     * before each one.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Passing no parent view opens the bill as a top-level form.
     */
    private static FormView openNew(Object kindId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmas_pro_approval");
        parameter.setCustomParam("groupId", kindId);
        return Host.open(parameter, null);
    }

    /**
     * Keeps null for rows whose field is empty, so the list length always equals the row count and
     * empty rows show up in place.
     */
    private static List<Object> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getDynamicObject(field) == null ? null : r.getDynamicObject(field).getPkValue())
            .collect(Collectors.toList());
    }

    @Test
    void newBillIsFilledFromItsKindsControlSetting() {
        // Kind 30201's setting fills the budget modes, one control row, two attachment types, two
        // stages, two indexes and two budget stages.
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        assertEquals("controlandadjust", model.getValue("budgetcontrolmode"));
        assertEquals(Boolean.TRUE, model.getValue("projectcostcontrol"));
        assertEquals("sumyearbudget", model.getValue("probudgetctrl"));
        assertEquals("notctrl", model.getValue("overallctrlyear"));
        assertEquals("strict", model.getValue("projectctrlbudget"));
        DynamicObjectCollection control = model.getEntryEntity("controlinfoentry");
        assertEquals(1, control.size());
        assertEquals(100L, control.get(0).getDynamicObject("undertakeorg").getPkValue());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would differ.
        assertEquals(0, control.get(0).getBigDecimal("undertakeratio").compareTo(java.math.BigDecimal.valueOf(100)));
        DynamicObjectCollection attach = model.getEntryEntity("attachtypeentry");
        assertEquals(List.of(30401L, 30402L), ids(attach, "attachtype"));
        assertEquals("可研报告模板.docx", attach.get(0).getString("attachtem"));
        DynamicObjectCollection work = model.getEntryEntity("workentity");
        assertEquals(List.of(30501L, 30502L), ids(work, "projectstage"));
        assertEquals("资金来源金额大于0", work.get(0).getString("keypropconfig"));
        assertEquals(List.of(30701L, 30702L), ids(model.getEntryEntity("indexentry"), "indexname"));
        assertEquals(List.of(30601L, 30602L), ids(model.getEntryEntity("budgetentry"), "budgetstages"));
        // The header budget stage is the first budget-stage row, 30601.
        assertEquals(30601L, ((DynamicObject) model.getValue("budgetstage")).getPkValue());
        // The first team row is made the in-charge member, with leader role 05KG88CICWSH and
        // company 100.
        DynamicObject leader = model.getEntryEntity("proappteamentity").get(0);
        assertEquals(10001L, leader.getDynamicObject("teamuser").getPkValue());
        assertTrue(leader.getBoolean("ischarge"));
        assertEquals("05KG88CICWSH", leader.getDynamicObject("teamrole").getPkValue());
        assertEquals(100L, leader.getDynamicObject("teamcompany").getPkValue());
        assertEquals(100L, ((DynamicObject) model.getValue("accountorg")).getPkValue());
        assertEquals(100L, ((DynamicObject) model.getValue("syscreateorg")).getPkValue());
        // Both the approval flag and the kind are locked on a new bill.
        assertTrue(view.isEnabled("needapproval") == false && !view.isEnabled("kind"));
        // Filling defaults does not mark the model as changed and shows no message.
        assertFalse(model.getDataChanged());
        assertEquals(List.of(), view.getMessages());
    }

    @Test
    void kindWithoutStagesOrControlRowAndNoKind() {
        // Kind 30202 has no control row and uses the whole-budget mode. All three budget stages
        // come in, and the report org becomes 200.
        IDataModel model = openNew(30202L).getModel();
        assertEquals(0, model.getEntryEntity("controlinfoentry").size());
        assertEquals("overallbudget", model.getValue("probudgetctrl"));
        assertEquals(List.of(30601L, 30602L, 30603L), ids(model.getEntryEntity("budgetentry"), "budgetstages"));
        assertEquals(Boolean.TRUE, model.getValue("needapproval"));
        assertEquals(200L, ((DynamicObject) model.getValue("reportorg")).getPkValue());
        // Without a groupId, the form asks for a kind and leaves the work plan empty.
        FormView none = Host.open("pmas_pro_approval");
        assertEquals(List.of("请选择项目分类。"), none.getMessages());
        assertEquals(0, none.getModel().getEntryEntity("workentity").size());
    }

    @Test
    void auditedBillIsRefreshedFromTheLiveProject() {
        // Bill 34001 is audited, so opening it reloads address, condition, dates, funds, team,
        // leader, outer staff, work items and amounts from its live project instead of the stored
        // bill.
        FormView view = Host.open("pmas_pro_approval", 34001L);
        IDataModel model = view.getModel();
        assertEquals("东区二号地块", model.getValue("proaddress"));
        assertEquals("一期扩建", model.getValue("procondition"));
        assertEquals(DynamicObject.parseDate("2026-05-01"), model.getValue("planbegindate"));
        DynamicObjectCollection funds = model.getEntryEntity("fundsourceentry");
        assertEquals(List.of("财政资金", "自筹资金"), funds.stream().map(r -> r.getDynamicObject("sourcetype").getString("name")).collect(Collectors.toList()));
        assertEquals(0, new BigDecimal("800000").compareTo(funds.get(0).getBigDecimal("amount")));
        assertEquals("建成科研楼两栋", model.getValue("purpose"));
        assertEquals(List.of(30001L, 30002L), ids(model.getEntryEntity("proappteamentity"), "teamuser"));
        assertEquals(30101L, model.getEntryEntity("proappteamentity").get(0).getDynamicObject("teamorg").getPkValue());
        assertEquals(200L, model.getEntryEntity("proappteamentity").get(1).getDynamicObject("teamcompany").getPkValue());
        assertEquals(30001L, ((DynamicObject) model.getValue("proleader")).getPkValue());
        assertEquals("13700000001", model.getValue("leaderconttype"));
        assertEquals("钱设计", model.getEntryEntity("teamouterstaffentity").get(0).getString("outerteamuser"));
        assertEquals(List.of("用地批复", "竣工验收"), model.getEntryEntity("workentity").stream().map(r -> r.getString("workitem")).collect(Collectors.toList()));
        assertEquals(0, new BigDecimal("4800000").compareTo((BigDecimal) model.getValue("prooutbudgetsumamt")));
        assertEquals(0, new BigDecimal("600000").compareTo((BigDecimal) model.getValue("inamount")));
        assertEquals(0, new BigDecimal("1100000").compareTo((BigDecimal) model.getValue("outamount")));
    }

    @Test
    void linksProjectParentApplicationProposalContractAndReportOrg() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // Parent 33003 is not yet approved, so it is rejected with the first message and cleared,
        // and the control row stays. Parent 3001 needs a budget upgrade first (second message), so
        // it is also cleared and the budget mode is kept.
        model.setValue("parentpro", 33003L);
        assertEquals(null, model.getValue("parentpro"));
        assertEquals(1, model.getEntryEntity("controlinfoentry").size());
        model.setValue("parentpro", 3001L);
        assertEquals(null, model.getValue("parentpro"));
        assertEquals("controlandadjust", model.getValue("budgetcontrolmode"));
        assertEquals(1, model.getEntryEntity("controlinfoentry").size());
        // Project 33002 brings in its name, number, address and parent 33001. The parent field is
        // then locked, and the select-from-parent button replaces the add-row button. The split
        // amount becomes 5,000,000, and the mode switches to "notcontrol", which empties the
        // control rows.
        model.setValue("pro", 33002L);
        assertEquals("科技园二期", model.getValue("billname"));
        assertEquals("P33002", model.getValue("billno"));
        assertEquals("东区三号地块", model.getValue("proaddress"));
        assertEquals(33001L, ((DynamicObject) model.getValue("parentpro")).getPkValue());
        assertFalse(view.isEnabled("parentpro"));
        assertTrue(view.isVisible("select_parent_budget_out") && !view.isVisible("addrow_budget_out"));
        assertEquals(0, new BigDecimal("5000000").compareTo((BigDecimal) model.getValue("splitamount")));
        assertEquals("notcontrol", model.getValue("budgetcontrolmode"));
        assertEquals(0, model.getEntryEntity("controlinfoentry").size());

        // Application 35201 brings its 2,000,000 amount and its fund source, then asks whether to
        // copy its attachments. Yes adds the application's file as the second attachment of the
        // first type row.
        model.setValue("approvalapply", 35201L);
        assertEquals(0, new BigDecimal("2000000").compareTo((BigDecimal) model.getValue("projcetbugamt")));
        assertEquals("财政资金", model.getEntryEntity("fundsourceentry").get(0).getDynamicObject("sourcetype").getString("name"));
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals("申请附件.pdf", model.getEntryEntity("attachtypeentry").get(0).getDynamicObjectCollection("attachmentfield").get(1)
            .getDynamicObject("fbasedataid").getString("name"));
        // Switching to another application asks for confirmation first. No leaves 35201 in place.
        model.setValue("approvalapply", 35202L);
        assertEquals("更换立项申请单，将清除所有带入信息。是否确认变更立项申请单？", view.getConfirmMessage());
        view.answerConfirm(kd.bos.form.MessageBoxResult.No);
        assertEquals(35201L, ((DynamicObject) model.getValue("approvalapply")).getPkValue());

        // The proposal is refused and cleared while the application date is empty. Once a date is
        // set, it brings in two fund sources, a budget project, "new" build nature and one index.
        model.setValue("proproposal", 35301L);
        assertEquals(null, model.getValue("proproposal"));
        model.setValue("projectapplydate", DynamicObject.parseDate("2026-03-01"));
        model.setValue("proproposal", 35301L);
        assertEquals(List.of("财政资金", "专项债"), model.getEntryEntity("fundsourceentry").stream().map(r -> r.getDynamicObject("sourcetype").getString("name")).collect(Collectors.toList()));
        assertEquals(35402L, ((DynamicObject) model.getValue("bugproname")).getPkValue());
        assertEquals("new", model.getValue("buildnature"));
        assertEquals(List.of(30701L), ids(model.getEntryEntity("indexentry"), "indexname"));

        // A contract resets the amount to 2,600,000. Turning on reporting sets the report org to
        // 200.
        model.setValue("incontract", 35501L);
        assertEquals(0, new BigDecimal("2600000").compareTo((BigDecimal) model.getValue("projcetbugamt")));
        model.setValue("isreport", true);
        assertEquals(200L, ((DynamicObject) model.getValue("reportorg")).getPkValue());
        assertEquals(List.of("上级项目未立项，请先将上级项目立项。", "请前往“基础资料>数据升级工具”对上级项目进行预算升级。",
            "是否将立项申请单的附件同步到立项单？", "更换立项申请单，将清除所有带入信息。是否确认变更立项申请单？", "请填写“项目申请日期”。"),
            view.getMessages());
    }

    @Test
    void teamMembersRolesLeaderAndExcelImport() throws Exception {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // The new team row (index 1) has no user yet, so its role F7 is cancelled with the "pick a
        // person first" message.
        view.invokeOperation("newteamentry");
        BasedataEdit role = view.getControl("teamrole");
        assertTrue(role.openF7(1).isCancel());
        ((BasedataEdit) view.getControl("teamuser")).pick(1, 10002L, 10003L);
        assertEquals(List.of(10001L, 10002L, 10003L), ids(model.getEntryEntity("proappteamentity"), "teamuser"));
        assertEquals("13800000003", model.getValue("teamtelno", 2));
        assertEquals(102L, ((DynamicObject) model.getValue("teamorg", 2)).getPkValue());
        model.setValue("teamrole", "0AB1MEMBER01", 1);
        // Row 2 now repeats row 0's user with row 0's leader role. A person may not hold the same
        // role twice, so the role is cleared and the second message is shown.
        model.setValue("teamuser", 10001L, 2);
        model.setValue("teamrole", "05KG88CICWSH", 2);
        assertEquals(null, model.getValue("teamrole", 2));
        ((BasedataEdit) view.getControl("proleader")).pick(0, 10002L);
        assertEquals("13800000002", model.getValue("leaderconttype"));
        model.createNewEntryRow("teamouterstaffentity");
        ListShowParameter partners = (ListShowParameter) ((BasedataEdit) view.getControl("outteampartner")).openF7(0).getFormShowParameter();
        // Runs the partner F7's own filters as a query, which gives the exact set offered: 20401
        // and 31011.
        assertEquals(List.of(20401L, 31011L), QueryServiceHelper.query(partners.getBillFormId(), "id",
            partners.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(Collectors.toList()));
        ((BasedataEdit) view.getControl("outteampartner")).pick(0, 31011L);
        assertEquals(31001L, ((DynamicObject) model.getValue("outbizpartner", 0)).getPkValue());

        // Template export registers a file URI as the first download. The test writes two data
        // rows into that file and then imports it.
        view.invokeOperation("templateexport");
        String template = view.getDownloads().get(0);
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(template))); Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("*姓名", sheet.getRow(0).getCell(0).getStringCellValue());
            // Data starts at sheet row 2, leaving rows 0 and 1 as the template wrote them. Row 0
            // starts with "*姓名".
            String[][] rows = {{"王五", "项目成员", "", "U003"}, {"查无此人", "项目成员", "", ""}};
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length; c++) {
                    (c == 0 ? sheet.createRow(r + 2) : sheet.getRow(r + 2)).createCell(c).setCellValue(rows[r][c]);
                }
            }
            try (OutputStream out = Files.newOutputStream(Paths.get(URI.create(template)))) {
                book.write(out);
            }
        }
        view.invokeOperation("importentry");
        FormShowParameter page = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pmbs_projteamimportexcel", page.getFormId());
        // Closing the upload page with the file path runs the import. The first data row becomes
        // user 10003 with the member role. The unknown name fails and produces a second download,
        // the failure file.
        view.closeShownForm(page, template);
        assertEquals(List.of(10001L, 10002L, 10001L, 10003L), ids(model.getEntryEntity("proappteamentity"), "teamuser"));
        assertEquals("0AB1MEMBER01", model.getEntryEntity("proappteamentity").get(3).getDynamicObject("teamrole").getPkValue());
        assertEquals(2, view.getDownloads().size());
        assertEquals(List.of("请先选择人员。", "同一人员不能重复担任同一角色。", "模板导出成功。",
            "成功导入1条数据，1条数据导入失败，请查看下载的失败文件。"), view.getMessages());
    }

    private static List<String> names(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void budgetTreesRowsTotalsMovesAndExcel() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // Currency 1 is set before amounts are typed, so the grid's bottom total is formatted as
        // "¥350.00".
        model.setValue("currencyfield", 1L);
        ((Tab) view.getControl("tabap")).activeTab("tabpageap_3");
        DynamicObjectCollection out = model.getEntryEntity("budgetout");
        assertEquals(List.of("工程费", "建安费", "设备费", "其他费"), names(out, "outitemname"));
        model.setValue("bdoutamount", 100, 1);
        model.setValue("bdoutamount", 200, 2);
        model.setValue("bdoutamount", 50, 3);
        // Parent row 0 becomes the sum of its children, 100 + 200 = 300. The header total adds
        // only top-level rows, 300 + 50 = 350.
        assertEquals(0, new BigDecimal("300").compareTo(out.get(0).getBigDecimal("bdoutamount")));
        assertEquals(0, new BigDecimal("350").compareTo((BigDecimal) model.getValue("outamount")));
        TreeEntryGrid grid = view.getControl("budgetout");
        assertEquals("¥350.00", grid.getFloatButtomData().get("bdoutamount"));
        grid.selectRows(3);
        // Adds a child under row 3, whose pid is row 3's key. Typing 30 into the child makes row 3
        // equal 30, so the total becomes 300 + 30 = 330.
        view.invokeOperation("outaddsubordinate");
        assertEquals(out.get(3).getPkValue(), out.get(4).getLong("pid"));
        model.setValue("bdoutamount", 30, 4);
        assertEquals(0, new BigDecimal("330").compareTo((BigDecimal) model.getValue("outamount")));
        grid.selectRows(4);
        // Deleting the child after a Yes leaves four rows, and the total drops to 300, so row 3 no
        // longer carries either 50 or 30.
        view.invokeOperation("deletebudgetoutentry");
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(4, out.size());
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("outamount")));
        // Moving with nothing selected is refused. Moving row 2 up swaps the two siblings under
        // 工程费. Moving the last row down is refused.
        grid.selectRows();
        view.invokeOperation("moveentrydown_budget_out");
        grid.selectRows(2);
        view.invokeOperation("moveentryup_budget_out");
        assertEquals(List.of("工程费", "设备费", "建安费", "其他费"), names(out, "outitemname"));
        grid.selectRows(3);
        view.invokeOperation("moveentrydown_budget_out");

        // The export is re-imported after the entry is cleared. The tree comes back in the same
        // order, with row 2's parent set to row 0 again and a total of 300.
        view.invokeOperation("exportexcel_budget_out");
        String file = view.getDownloads().get(0);
        model.deleteEntryData("budgetout");
        view.invokeOperation("importexcel_budget_out");
        FormShowParameter upload = view.getShownForms().get(view.getShownForms().size() - 1);
        view.closeShownForm(upload, file);
        assertEquals(List.of("工程费", "设备费", "建安费", "其他费"), names(out, "outitemname"));
        assertEquals(out.get(0).getPkValue(), out.get(2).getLong("pid"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("outamount")));
        // The bare template fed through the same upload form is rejected with the format message.
        view.invokeOperation("templateexport");
        view.closeShownForm(upload, view.getDownloads().get(1));

        ((Tab) view.getControl("tabap")).activeTab("tabpageap_4");
        assertEquals(List.of("销售收入"), names(model.getEntryEntity("budgetin"), "initemname"));
        // The item picker returns 36112, which appends 租金收入 after the existing income row.
        view.invokeOperation("addbudget_budget_in");
        FormShowParameter items = view.getShownForms().get(view.getShownForms().size() - 1);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(36112L));
        view.closeShownForm(items, picked);
        assertEquals(List.of("销售收入", "租金收入"), names(model.getEntryEntity("budgetin"), "initemname"));
        assertEquals(List.of("删除选中行将同时删除其下级，是否继续？", "请选择要移动的数据。", "末行数据不可下移。",
            "模板导出成功。", "请检查导入的Excel文件，确保其格式与模板一致。"), view.getMessages());
    }

    @Test
    void fundSourcesAndControlRows() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // Two source rows: the totals become 600 + 400 = 1000 for the project budget and 150 + 50
        // = 200 for the year. Row 0's scale is 600 / 1000 × 100 = 60.
        view.invokeOperation("newsourcetypeentry");
        view.invokeOperation("newsourcetypeentry");
        model.setValue("sumamount", 600, 0);
        model.setValue("sumamount", 400, 1);
        model.setValue("amount", 150, 0);
        model.setValue("amount", 50, 1);
        assertEquals(0, new BigDecimal("60").compareTo(model.getEntryEntity("fundsourceentry").get(0).getBigDecimal("scale")));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("projcetbugamt")));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("proyearbudgetamt")));
        // Delete with no source row selected only asks for a selection.
        view.invokeOperation("deletesourcetypeentry");
        // A budget-amount split needs budget-out rows, which exist only after the budget tab has
        // been opened, so here it is refused and cleared to "".
        model.setValue("splittype", "budgetamtsplit");
        assertEquals("", model.getValue("splittype"));
        model.setValue("splittype", "totalamtsplit");
        // The total-amount split makes a client call whose argument array has "YYYY" as its third
        // element.
        assertEquals("YYYY", ((Object[]) view.getClientCalls().get(view.getClientCalls().size() - 1)[2])[2]);
        model.createNewEntryRow("controlinfoentry");
        // Both results match a base of 200, the year amount summed above: 75% of 200 gives 150,
        // and 50 out of 200 gives 25%.
        model.setValue("undertakeratio", 75, 0);
        model.setValue("undertakeamt", 50, 1);
        DynamicObjectCollection control = model.getEntryEntity("controlinfoentry");
        assertEquals(0, new BigDecimal("150").compareTo(control.get(0).getBigDecimal("undertakeamt")));
        assertEquals(0, new BigDecimal("25").compareTo(control.get(1).getBigDecimal("undertakeratio")));
        ((Tab) view.getControl("tabap")).activeTab("tabpageap_3");
        // With the budget tab loaded, the same split is accepted, and control rows can name budget
        // items.
        model.setValue("splittype", "budgetamtsplit");
        model.setValue("ctrloutitemname", "其他费", 0);
        model.setValue("ctrloutitemname", "工程费", 1);
        ((TreeEntryGrid) view.getControl("budgetout")).selectRows(3);
        // Deleting 其他费 (row 3) clears only the control row that named it. The row naming 工程费
        // stays.
        view.invokeOperation("deletebudgetoutentry");
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(List.of("", "工程费"), names(control, "ctrloutitemname"));
        assertEquals(List.of("请选择资金来源数据。", "此控制方式下要求必须编制“支出预算”，请先编制“支出预算”。",
            "删除选中行将同时删除其下级，是否继续？"), view.getMessages());
    }

    @Test
    void supervisionWorkPlanAndKeyProperties() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // The stage picker returns 30501, which adds a row inside that stage. The rows stay
        // grouped by stage: [30501, 30501, 30502].
        view.invokeOperation("newsupentry");
        view.closeShownForm(view.getShownForms().get(view.getShownForms().size() - 1), rows(30501L));
        DynamicObjectCollection work = model.getEntryEntity("workentity");
        assertEquals(List.of(30501L, 30501L, 30502L), ids(work, "projectstage"));
        // The first name repeats another item in the same stage and is refused. The second name is
        // accepted.
        model.setValue("workitem", "可研批复", 1);
        model.setValue("workitem", "规划许可", 1);
        EntryGrid grid = view.getControl("workentity");
        // Row 1 moves up past row 0 within its stage. Row 2 is the first row of its stage, so
        // moving it up is refused.
        grid.selectRows(1);
        view.invokeOperation("domoveentryup");
        assertEquals(List.of("规划许可", "可研批复", "开工报告"), names(work, "workitem"));
        grid.selectRows(2);
        view.invokeOperation("domoveentryup");
        // Inserting with two rows selected is refused.
        grid.selectRows(0, 1);
        view.invokeOperation("doinsertspventry");
        grid.selectRows(0);
        ((Control) view.getControl("keypropconfig")).click();
        model.setValue("sysbill", 30752L, 0);
        ((Control) view.getControl("keypropconfig")).click();
        grid.selectRows(1);
        ((Control) view.getControl("keypropconfig")).click();
        // On row 1, the button opens the condition form with the row's config key as the String
        // "30761".
        FormShowParameter config = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pmbs_supervisepropcond", config.getFormId());
        assertEquals("30761", config.getCustomParam("spv_prop_pk"));
        SupervisePropModel prop = new SupervisePropModel();
        prop.setPropDesc("金额大于100万");
        ListSelectedRowCollection answer = new ListSelectedRowCollection();
        answer.add(new ListSelectedRow(prop));
        // The returned condition text is written to both the display field and the JSON field of
        // row 1.
        view.closeShownForm(config, answer);
        assertEquals("金额大于100万", work.get(1).getString("keypropconfig"));
        assertTrue(work.get(1).getString("keypropconfigjson").contains("金额大于100万"));
        assertEquals(List.of("项目阶段“立项阶段”存在同名工作项，请重新输入。", "该行已是“实施阶段”的首行，无法上移。", "操作不支持多选。",
            "请选择系统单据。", "采购需求计划单据暂不支持设置关键属性。"), view.getMessages());
    }

    /** PA9/PA7: a condition edited on one bill is saved as a config of its own; the kind setting's shared one stays. */
    @Test
    void editedKeyPropertyConditionIsSavedAsANewConfig() {
        FormView view = openNew(30201L);
        view.getModel().setValue("pro", 33003L);
        ((Control) view.getControl("keypropconfig")).click();
        FormShowParameter config = view.getShownForms().get(view.getShownForms().size() - 1);
        SupervisePropModel prop = new SupervisePropModel();
        // Returns the same config id with new text. Saving then gives the row a new config id, and
        // config 30761, shared through the kind setting, keeps its text.
        prop.setId(Long.valueOf((String) config.getCustomParam("spv_prop_pk")));
        prop.setPropDesc("资金来源金额大于100万");
        ListSelectedRowCollection answer = new ListSelectedRowCollection();
        answer.add(new ListSelectedRow(prop));
        view.closeShownForm(config, answer);
        view.invokeOperation("save");
        long configId = view.getModel().getEntryEntity("workentity").get(0).getLong("keypropertyid");
        assertEquals("资金来源金额大于100万", DataStore.load("pmbs_spvpropconfig", configId).getString("propdesc"));
        assertEquals("资金来源金额大于0", DataStore.load("pmbs_spvpropconfig", 30761L).getString("propdesc"));
    }

    /**
     * Wraps each key in a ListSelectedRow, in the order given. This is the shape the picker forms
     * return on close.
     */
    private static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Test
    void attachmentsAndPerformanceIndexes() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // Clearing row 0's type also clears its template text. Setting 30401 on row 1 brings in
        // that type's template name.
        model.setValue("attachtype", null, 0);
        model.setValue("attachtype", 30401L, 1);
        DynamicObjectCollection attach = model.getEntryEntity("attachtypeentry");
        assertEquals("", attach.get(0).getString("attachtem"));
        assertEquals("可研报告模板.docx", attach.get(1).getString("attachtem"));
        ((EntryGrid) view.getControl("attachtypeentry")).hyperLinkClick("attachtem", 1);
        assertEquals((Object) 30451L, view.getShownForms().get(view.getShownForms().size() - 1).getCustomParam("attachmentId"));
        model.setValue("standardindex", 5, 0);
        view.invokeOperation("indexnewentry");
        // The new index row repeats index 30701, so the name is refused and cleared.
        model.setValue("indexname", 30701L, 2);
        assertEquals(null, model.getValue("indexname", 2));
        view.invokeOperation("indexdeleteentry");
        // The refresh reloads row 0's standard from the index setting: 5 becomes 8. A second
        // refresh only reports that the data is already current.
        view.invokeOperation("updateindexsetting");
        assertEquals(0, new BigDecimal("8").compareTo(model.getEntryEntity("indexentry").get(0).getBigDecimal("standardindex")));
        view.invokeOperation("updateindexsetting");
        assertEquals(List.of("已存在同名的考量指标，请重新输入。", "当前指标已是最新考量指标信息"), view.getMessages());

        FormView saved = Host.open("pmas_pro_approval", 34002L);
        // Bill 34002's template file no longer exists. Saving asks to clear it, and OK empties row
        // 0's attachments.
        saved.invokeOperation("save");
        assertEquals("文件类型“设计图纸”的模板文件不存在，将清除该模板文件信息。", saved.getConfirmMessage());
        saved.answerConfirm(kd.bos.form.MessageBoxResult.OK);
        assertEquals(0, saved.getModel().getEntryEntity("attachtypeentry").get(0).getDynamicObjectCollection("attachmentfield").size());
    }

    /** PA12: the bill's dynamic field rows open in the container; what is typed there is saved into the rows. */
    @Test
    void dynamicFieldFormOpensInItsContainer() {
        // The first child view of bill 80503 is its dynamic-field form, shown inside the named
        // container with its stored value 120.5.
        FormView view = Host.open("pmas_pro_approval", 80503L);
        FormView panel = view.getChildViews().get(0);
        assertEquals("dynamicfieldoutcontainer", panel.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(0, new BigDecimal("120.5").compareTo((BigDecimal) panel.getModel().getValue("f_area")));
        assertTrue(panel.isEnabled("f_area"));
        panel.getModel().setValue("f_note", "框架三层");
        view.invokeOperation("save");
        // Saving writes each dynamic value back as a string, in row order.
        assertEquals(List.of("120.5", "框架三层"), DataStore.load("pmas_pro_approval", 80503L)
            .getDynamicObjectCollection("entryentity_dynamic").stream().map(r -> r.getString("fieldvalue")).collect(Collectors.toList()));
    }

    @Test
    void submitAuditUnauditAndDeleteANewBill() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        model.setValue("pro", 33003L);
        ((EntryGrid) view.getControl("workentity")).selectRows(0);
        // Inserts a row after row 0. Giving it row 0's name makes submit fail. After a rename,
        // submit stores status "B".
        view.invokeOperation("doinsertspventry");
        model.setValue("workitem", "可研批复", 1);
        assertFalse(view.invokeOperation("submit").isSuccess());
        model.setValue("workitem", "土地证", 1);
        assertTrue(view.invokeOperation("submit").isSuccess());
        DynamicObject saved = DataStore.load("pmas_pro_approval", model.getDataEntity().getPkValue());
        assertEquals("B", saved.getString("billstatus"));
        // Submit gives the inserted work row a supervision id, and the project-manager field holds
        // user 10001 first.
        assertTrue(saved.getDynamicObjectCollection("workentity").get(1).getLong("supervisionid") > 0);
        assertEquals((Object) 10001L, ((Object[]) model.getValue("promanager"))[0]);
        // The kanban is refused before audit. Unaudit returns the bill to "A", and delete then
        // also removes project 33003.
        view.invokeOperation("prokanban");
        view.invokeOperation("audit");
        view.invokeOperation("unaudit");
        assertEquals("A", DataStore.load("pmas_pro_approval", model.getDataEntity().getPkValue()).getString("billstatus"));
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertFalse(DataStore.exists("bd_project", 33003L));
        assertEquals(List.of("项目阶段“立项阶段”存在同名工作项，请重新输入。", "项目阶段“立项阶段”存在同名工作项，请重新输入。",
            "单据未审核，无法查看项目看板。"), view.getMessages());
    }

    /** PA9: audit, unaudit and audit refusal store the project status, so an audited bill opens its kanban. */
    @Test
    void auditUnauditAndRefusalStoreTheProjectStatus() {
        FormView view = openNew(30201L);
        view.getModel().setValue("pro", 33003L);
        view.invokeOperation("submit");
        // After audit the kanban opens. Unaudit and audit refusal store the status numbers
        // "APPROVALING_S" and "APPROVALFAIL_S".
        view.invokeOperation("audit");
        view.invokeOperation("prokanban");
        assertEquals("pmba_projectkanban", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        Object pk = view.getModel().getDataEntity().getPkValue();
        view.invokeOperation("unaudit");
        assertEquals("APPROVALING_S", DataStore.load("pmas_pro_approval", pk).getDynamicObject("prostatus").getString("number"));
        view.invokeOperation("submit");
        view.invokeOperation("auditrefuse");
        assertEquals("APPROVALFAIL_S", DataStore.load("pmas_pro_approval", pk).getDynamicObject("prostatus").getString("number"));
    }

    /** PA9: the approval and reject-modify flags are form state; the bill reopens out of both modes. */
    @Test
    void approvalAndRejectModifyFlagsAreNotStored() {
        FormView view = Host.open("pmas_pro_approval", 80501L);
        // Each step sets a mode flag on the form. A fresh open of the same bill shows both flags
        // false.
        view.invokeOperation("approval");
        view.invokeOperation("approvalsubmit");
        view.getModel().setValue("repaudstatus", "3");
        view.invokeOperation("report");
        view.invokeOperation("save");
        view.invokeOperation("reportsubmit");
        IDataModel reopened = Host.open("pmas_pro_approval", 80501L).getModel();
        assertFalse((Boolean) reopened.getValue("isapprovalstatus"));
        assertFalse((Boolean) reopened.getValue("isrejectmodifystatus"));
    }

    @Test
    void auditedBillChecksKanbanPermissionAndClose() {
        // The bill is opened with a purchase-plan form as its parent view.
        FormView view = Host.open(new BillShowParameter() {{ setFormId("pmas_pro_approval"); setPkId(34001L); }}, Host.open("pmas_purchaseplan"));
        IDataModel model = view.getModel();
        // The approval submit is refused because the feasibility result has not passed (first
        // message).
        assertFalse(view.invokeOperation("approvalsubmit").isSuccess());
        view.invokeOperation("prokanban");
        // The kanban is refused (second message) until prostatus is set to 80702. It then opens
        // with proAppId as the Long 34001.
        model.setValue("prostatus", 80702L);
        view.invokeOperation("prokanban");
        FormShowParameter kanban = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pmba_projectkanban", kanban.getFormId());
        assertEquals((Object) 34001L, kanban.getCustomParam("proAppId"));
        // Delete is refused because of downstream bills. Yes opens the quote-detail list of them.
        assertFalse(view.invokeOperation("delete").isSuccess());
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals("pmas_proquotedetail", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        // Report status "3" plus report puts the bill in reject-modify mode, where save writes the
        // changed condition to storage.
        model.setValue("repaudstatus", "3");
        view.invokeOperation("report");
        model.setValue("procondition", "驳回后修改");
        view.invokeOperation("save");
        assertEquals("驳回后修改", DataStore.load("pmas_pro_approval", 34001L).getString("procondition"));
        view.invokeOperation("approval");
        model.setValue("purpose", "改");
        // In approval mode with unsaved edits, close asks first. The view closes only after Yes.
        view.close();
        assertFalse(view.isClosed());
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(view.isClosed());

        // Team permission is switched on by finding the parameter by number. For user 10004, who
        // is outside the team, save fails with the permission message.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_sysparam", new QFilter[] {new QFilter("number", "=", "enableproteamperm")});
        param.set("value", "true");
        DataStore.save(param);
        RequestContext.get().setCurrUserId(10004L);
        FormView other = Host.open("pmas_pro_approval", 34001L);
        assertFalse(other.invokeOperation("save").isSuccess());
        assertEquals(List.of("“项目可研”为“未通过”，无法核准。", "项目暂未立项，无项目看板。", "存在下游单据，不能删除。",
            "保存成功。", "退出时不保存任何信息，确认退出？"), view.getMessages());
        assertEquals("您不是该项目团队的成员，没有操作权限。请联系管理员添加“项目立项”单据的“修改”权限。",
            other.getMessages().get(other.getMessages().size() - 1));
    }

    /** PA3/PA4: in charge fills the changed row's empty role; two work rows of one stage move down together. */
    @Test
    void chargeRoleByRowAndWorkRowsMovedTogether() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        view.invokeOperation("newteamentry");
        view.invokeOperation("newteamentry");
        model.setValue("teamrole", "0AB1MEMBER01", 2);
        // Row 1 has no role, so marking it in charge fills it with the leader role. Row 2 keeps
        // its member role.
        model.setValue("ischarge", true, 1);
        assertEquals("05KG88CICWSH", ((DynamicObject) model.getValue("teamrole", 1)).getPkValue());

        view.invokeOperation("newsupentry");
        view.closeShownForm(view.getShownForms().get(view.getShownForms().size() - 1), rows(30501L));
        DynamicObjectCollection work = model.getEntryEntity("workentity");
        EntryGrid grid = view.getControl("workentity");
        grid.selectRows(0);
        // Rows after the insert: [可研批复, X1, X2, 开工报告]. Moving rows 0 and 1 down together passes
        // them over the next row in their stage, which gives [X2, 可研批复, X1, 开工报告].
        view.invokeOperation("doinsertspventry");
        model.setValue("workitem", "X1", 1);
        model.setValue("workitem", "X2", 2);
        grid.selectRows(0, 1);
        view.invokeOperation("domoveentrydown");
        assertEquals(List.of("X2", "可研批复", "X1", "开工报告"), names(work, "workitem"));
    }

    /** PA5: budget rows added, moved a level down and up, the template taken again; every row deleted frees both totals. */
    @Test
    void budgetRowLevelsTemplateAndEmptyTotals() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        ((Tab) view.getControl("tabap")).activeTab("tabpageap_3");
        DynamicObjectCollection out = model.getEntryEntity("budgetout");
        TreeEntryGrid grid = view.getControl("budgetout");
        grid.selectRows(3);
        // A new row added while row 3 is selected is a top-level row (pid 0).
        view.invokeOperation("newbudgetoutentry");
        assertEquals(0L, out.get(4).getLong("pid"));
        grid.selectRows(4);
        // Downgrading makes row 4 a child of row 3, so its 40 rolls up into row 3. Upgrading sets
        // pid back to 0.
        view.invokeOperation("downgrade_budget_out");
        assertEquals(out.get(3).getPkValue(), out.get(4).getLong("pid"));
        model.setValue("bdoutamount", 40, 4);
        assertEquals(0, new BigDecimal("40").compareTo(out.get(3).getBigDecimal("bdoutamount")));
        view.invokeOperation("upgrade_budget_out");
        assertEquals(0L, out.get(4).getLong("pid"));
        view.invokeOperation("fromtpl_budget_out");
        // Yes plus template 36201 replaces the tree with the template's four rows.
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        view.closeShownForm(view.getShownForms().get(view.getShownForms().size() - 1), rows(36201L));
        assertEquals(List.of("工程费", "建安费", "设备费", "其他费"), names(model.getEntryEntity("budgetout"), "outitemname"));
        grid.selectRows(0, 3);
        // Deleting rows 0 and 3 takes row 0's children with them, leaving no rows. Both total
        // fields then become editable.
        view.invokeOperation("deletebudgetoutentry");
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(0, model.getEntryRowCount("budgetout"));
        assertTrue(view.isEnabled("outamount") && view.isEnabled("prooutbudgetsumamt"));

        ((Tab) view.getControl("tabap")).activeTab("tabpageap_4");
        DynamicObjectCollection in = model.getEntryEntity("budgetin");
        TreeEntryGrid inGrid = view.getControl("budgetin");
        // The income tree behaves the same way: the new row 1 is nested under row 0, lifted back
        // to pid 0, and then removed with it.
        inGrid.selectRows(0);
        view.invokeOperation("newbudgetinentry");
        inGrid.selectRows(1);
        view.invokeOperation("downgrade_budget_in");
        assertEquals(in.get(0).getPkValue(), in.get(1).getLong("pid"));
        view.invokeOperation("upgrade_budget_in");
        assertEquals(0L, in.get(1).getLong("pid"));
        inGrid.selectRows(0, 1);
        view.invokeOperation("deletebudgetinentry");
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(view.isEnabled("inamount") && view.isEnabled("proinbudgetsumamt"));
    }

    /** PA2: outer members refreshed from the live project keep their role text and role. */
    @Test
    void outerMembersKeepRoleTextAndRoleOnRefresh() {
        // Refreshed from the live project, the outer rows keep both the role text and the role
        // record.
        DynamicObjectCollection outer = Host.open("pmas_pro_approval", 34001L).getModel().getEntryEntity("teamouterstaffentity");
        assertEquals(List.of("设计负责人", "造价员"), names(outer, "outteamrole"));
        assertEquals(List.of("0AB1MEMBER01", "05KG88CICWSH"), ids(outer, "outroleobj"));
    }

    /** PA3: the project F7 offers enabled, checked projects only; the contract F7 only contracts no approval holds. */
    @Test
    void projectAndContractPickersFilter() {
        FormView view = openNew(30201L);
        BasedataEdit pro = view.getControl("pro");
        // A project outside the F7's filter throws IllegalArgumentException. Accepted project
        // 50003 sets the bill number to "P50003".
        assertThrows(IllegalArgumentException.class, () -> pro.pick(0, 33004L));
        assertThrows(IllegalArgumentException.class, () -> pro.pick(0, 33005L));
        pro.pick(0, 50003L);
        assertEquals("P50003", view.getModel().getValue("billno"));
        BasedataEdit contract = view.getControl("incontract");
        // Contract 70901 is refused. 35501 is accepted and sets the amount to 2,600,000.
        assertThrows(IllegalArgumentException.class, () -> contract.pick(0, 70901L));
        contract.pick(0, 35501L);
        assertEquals(0, new BigDecimal("2600000").compareTo((BigDecimal) view.getModel().getValue("projcetbugamt")));
    }

    /** PA3: switching the application clears what the old one brought in (apply date, synced file), then brings in the new one. */
    @Test
    void switchingApplicationClearsWhatTheOldBroughtIn() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        model.setValue("approvalapply", 35202L);
        // Yes copies 35202's file to attachment row 1. Switching to 35201 and confirming clears
        // the application date and that file, then brings in 35201's name and amount.
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(1, model.getEntryEntity("attachtypeentry").get(1).getDynamicObjectCollection("attachmentfield").size());
        model.setValue("approvalapply", 35201L);
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(null, model.getValue("projectapplydate"));
        assertEquals(0, model.getEntryEntity("attachtypeentry").get(1).getDynamicObjectCollection("attachmentfield").size());
        assertEquals("科技园二期申请", model.getValue("billname"));
        assertEquals(0, new BigDecimal("2000000").compareTo((BigDecimal) model.getValue("projcetbugamt")));
    }

    /** PA5: a row moved a level down and back up re-sums the parent's total-amount column and the header total. */
    @Test
    void budgetRowLevelsResumTheTotalAmountColumn() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        ((Tab) view.getControl("tabap")).activeTab("tabpageap_3");
        // Row 0 sums its children, 2000 + 1300 = 3300. The header adds the top-level rows, 3300 +
        // 500 = 3800.
        model.setValue("outbudsumamount", 2000, 1);
        model.setValue("outbudsumamount", 1300, 2);
        model.setValue("outbudsumamount", 500, 3);
        DynamicObjectCollection out = model.getEntryEntity("budgetout");
        ((TreeEntryGrid) view.getControl("budgetout")).selectRows(3);
        // Downgrading row 3 under row 0 makes row 0 3300 + 500 = 3800. Upgrading it restores 3300.
        // The header stays 3800 both times.
        view.invokeOperation("downgrade_budget_out");
        assertEquals(0, new BigDecimal("3800").compareTo(out.get(0).getBigDecimal("outbudsumamount")));
        assertEquals(0, new BigDecimal("3800").compareTo((BigDecimal) model.getValue("prooutbudgetsumamt")));
        view.invokeOperation("upgrade_budget_out");
        assertEquals(0, new BigDecimal("3300").compareTo(out.get(0).getBigDecimal("outbudsumamount")));
        assertEquals(0, new BigDecimal("3800").compareTo((BigDecimal) model.getValue("prooutbudgetsumamt")));
    }

    /** PA8: an attachment type picked in the row's F7 becomes the row's type, with its template. */
    @Test
    void attachmentTypePickedInTheRowsF7() {
        FormView view = openNew(30201L);
        ((BasedataEdit) view.getControl("attachtype")).pick(1, 30401L);
        DynamicObject row = view.getModel().getEntryEntity("attachtypeentry").get(1);
        assertEquals(30401L, row.getDynamicObject("attachtype").getPkValue());
        assertEquals("可研报告模板.docx", row.getString("attachtem"));
    }

    /** PA9: a reject-modify save whose work items repeat in a stage writes nothing and shows no success. */
    @Test
    void rejectModifySaveWithRepeatedWorkItemWritesNothing() {
        FormView view = Host.open("pmas_pro_approval", 34001L);
        IDataModel model = view.getModel();
        model.setValue("repaudstatus", "3");
        view.invokeOperation("report");
        model.setValue("procondition", "驳回后修改");
        // Row 1 now shares row 0's stage and work item. The save fails, so the stored condition
        // stays "" and no success message appears.
        model.setValue("projectstage", model.getValue("projectstage", 0), 1);
        model.setValue("workitem", "用地批复", 1);
        view.invokeOperation("save");
        assertEquals("", DataStore.load("pmas_pro_approval", 34001L).getString("procondition"));
        assertFalse(view.getMessages().contains("保存成功。"));
    }

    /** PA7: picked stages re-sort the work rows and keep their supervision ids; a first row without a stage takes none on a bill change. */
    @Test
    void pickedStagesKeepSupervisionIdsAndFirstRowTakesNoStage() {
        FormView view = openNew(30201L);
        IDataModel model = view.getModel();
        // The supervision id 77 on stage 30502's row moves with that row to index 2 when a 30501
        // row is inserted.
        model.setValue("supervisionid", 77L, 1);
        view.invokeOperation("newsupentry");
        view.closeShownForm(view.getShownForms().get(view.getShownForms().size() - 1), rows(30501L));
        assertEquals(List.of(30501L, 30501L, 30502L), ids(model.getEntryEntity("workentity"), "projectstage"));
        assertEquals(77L, model.getEntryEntity("workentity").get(2).getLong("supervisionid"));
        // Row 0's stage is cleared, and the current row is set to 2. Setting a system bill on row
        // 0 then leaves its stage empty instead of taking one from another row.
        model.setValue("projectstage", null, 0);
        model.setEntryCurrentRowIndex("workentity", 2);
        model.setValue("sysbill", 30752L, 0);
        assertEquals(null, model.getValue("projectstage", 0));
    }

    /** PA3: a user whose org range holds no department is offered no department. */
    @Test
    void departmentPickerOffersNoneWhenTheRangeHoldsNoDepartment() {
        FormView view = openNew(30201L);
        // Org 30101 is saved with orgtype "10". User 30001's department F7 filters then match no
        // org.
        DynamicObject org = DataStore.load("bos_org", 30101L);
        org.set("orgtype", "10");
        DataStore.save(org);
        RequestContext.get().setCurrUserId(30001L);
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("department")).openF7(-1).getFormShowParameter();
        assertEquals(0, QueryServiceHelper.query("bos_org", "id", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).size());
    }
}
