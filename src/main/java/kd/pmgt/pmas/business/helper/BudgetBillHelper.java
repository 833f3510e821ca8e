/*
 * Form-side helpers for the budget compilation bill. Its tree entry, treeentryentity, holds budget
 * item rows in which pid holds the id of the parent row, with 0 for a root. Rows come from the
 * project's total budget control detail, the previous stage's budget, a template, selected budget
 * items or an uploaded Excel sheet. Most paths then let BudgetEntryOperateHelper set which amount
 * cells are editable and recompute totals. Dialog flows are split between an opener that sets a
 * callback key and a close-callback method that reads the returned selection.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * 预算编制帮助类
 */
public class BudgetBillHelper {

    /**
     * Resource group used for every localized message in this class.
     */
    private static final String GROUP = "pmgt-pmas-business";
    /**
     * Key of the tree entry that most methods fill and read.
     */
    private static final String ENTRY = "treeentryentity";

    /**
     * 项目立项金额：yearBudgetAppAmt 年度立项金额，proBudgetAppAmt 项目立项金额；
     * NEW 取项目立项的金额，ADJUST 取最新审核的立项金额调整单的调整后金额（年度金额取该年度的调整单，无调整单时同 NEW）
     */
    public Map<String, BigDecimal> getProInvestBudgetAmt(Date year, long projectId, String budgetType) {
        // The first audited approval of the project supplies both amounts. Without one, both are
        // zero; with one, a null amount stays null.
        DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", "id,proyearbudgetamt,projcetbugamt", new QFilter[] {
            new QFilter("pro", "=", projectId), new QFilter("billstatus", "=", "C")});
        Map<String, BigDecimal> amounts = new HashMap<>();
        amounts.put("yearBudgetAppAmt", approvals.length == 0 ? BigDecimal.ZERO : approvals[0].getBigDecimal("proyearbudgetamt"));
        amounts.put("proBudgetAppAmt", approvals.length == 0 ? BigDecimal.ZERO : approvals[0].getBigDecimal("projcetbugamt"));
        // ADJUST always takes the year amount from obtainLastApprovalAmt. The project amount comes
        // from the newest audited adjustment (highest id, by the descending sort) only when its
        // afterproamt is non-null; otherwise the approval amount stays.
        if ("ADJUST".equals(budgetType)) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
            amounts.put("yearBudgetAppAmt", new ProjectInitiationHelper().obtainLastApprovalAmt(year, project));
            DynamicObject[] modifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "afterproamt", new QFilter[] {
                new QFilter("project", "=", projectId), new QFilter("billstatus", "=", "C")}, "id desc");
            if (modifies.length > 0 && modifies[0].getBigDecimal("afterproamt") != null) {
                amounts.put("proBudgetAppAmt", modifies[0].getBigDecimal("afterproamt"));
            }
        }
        return amounts;
    }

    /** 新预算控制方式：按项目的预算控制明细填充预算分录，调整时带入原单据金额 */
    public static void fillCurBudgetEntry(long projectId, DynamicObjectCollection oldEntries, boolean isAdjust, IFormView view) {
        IDataModel model = view.getModel();
        // Any sourcetype other than IN is treated as OUT.
        String type = "IN".equals(model.getValue("sourcetype")) ? "IN" : "OUT";
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[] {
            new QFilter("tproject", "=", projectId), new QFilter("tbudgettype", "=", type)});
        // The entry is cleared before the lookup, so without a control record for the project and
        // type it stays empty.
        model.deleteEntryData(ENTRY);
        if (ctrl == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Map<Object, DynamicObject> byBudget = new HashMap<>();
        for (DynamicObject detail : ctrl.getDynamicObjectCollection("tbudgetctrldetail")) {
            DynamicObject budget = detail.getDynamicObject("budget");
            DynamicObject row = rows.addNew();
            // Maps each project budget item id to its new row, used after the loop to resolve
            // parents.
            byBudget.put(budget.getPkValue(), row);
            row.set("projectbudgetitem", budget);
            row.set("budgetitem", budget.get("budgetitem"));
            row.set("budgetitemname", budget.getString("name"));
            row.set("budgetitemnum", budget.getString("number"));
            row.set("budgetamount", detail.get("budgetamt"));
            row.set("istotal", true);
            // A previous row with the same project budget item overrides the amount. When
            // adjusting, viamount holds the old amount and isprev is true; otherwise viamount is
            // zero and isprev is false. If several previous rows match, the last one wins.
            for (DynamicObject old : oldEntries == null ? new DynamicObjectCollection() : oldEntries) {
                if (old.getDynamicObject("projectbudgetitem") != null && budget.getPkValue().equals(old.getDynamicObject("projectbudgetitem").getPkValue())) {
                    row.set("budgetamount", old.get("budgetamount"));
                    row.set("viamount", isAdjust ? old.get("budgetamount") : BigDecimal.ZERO);
                    row.set("isprev", isAdjust);
                }
            }
        }
        // pid is set in a second pass because a child can come before its parent in the detail. A
        // parent that is missing or not among these rows gives pid 0, making the row a root.
        for (DynamicObject row : rows) {
            DynamicObject parent = row.getDynamicObject("projectbudgetitem").getDynamicObject("parent");
            row.set("pid", parent == null || !byBudget.containsKey(parent.getPkValue()) ? 0L : byBudget.get(parent.getPkValue()).getLong("id"));
        }
        view.updateView(ENTRY);
    }

    /** 按参照阶段的预算单据带入明细：原金额记为参照阶段金额，并标记来自上一阶段 */
    public static void setBudgetEntryByPreStage(DynamicObject preBudget, IFormView view, EntryGrid grid) {
        IDataModel model = view.getModel();
        // The grid's entry is cleared, then rebuilt from the previous stage's tree rows by
        // BudgetEntryOperateHelper.
        model.deleteEntryData(grid.getKey());
        BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(preBudget.getDynamicObjectCollection(ENTRY), false, false, view,
            grid.getKey(), "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
        for (DynamicObject row : model.getEntryEntity(grid.getKey())) {
            // siamount keeps the previous stage amount and ispres marks each row as coming from
            // it; both bill totals are set to the previous budget's total.
            row.set("siamount", row.get("budgetamount"));
            row.set("ispres", true);
        }
        model.setValue("presamount", preBudget.get("totalamount"));
        model.setValue("totalamount", preBudget.get("totalamount"));
        BudgetEntryOperateHelper.setAmountColumnEnable(grid.getKey(), "budgetamount", view);
    }

    /** 上级项目的同类有效预算总金额 */
    public static void setParentBudgetAmount(DynamicObject project, IDataModel model) {
        // A project without a parent gets zero. Otherwise only a valid budget of the parent with
        // the same sourcetype counts, and one without such a budget also gets zero.
        DynamicObject parent = project.getDynamicObject("parent");
        BigDecimal amount = BigDecimal.ZERO;
        if (parent != null) {
            DynamicObject budget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[] {new QFilter("project", "=", parent.getPkValue()),
                new QFilter("sourcetype", "=", model.getValue("sourcetype")), new QFilter("isvalid", "=", true)});
            amount = budget == null ? BigDecimal.ZERO : budget.getBigDecimal("totalamount");
        }
        model.setValue("parentbudgetamt", amount);
    }

    /** 受保护明细的来源：调整单为上一版本，新单为上一阶段 */
    public static String getIsPrevOrIsPrevTip(IDataModel model) {
        // ADJUST bills show the text for previous version; every other type shows the text for
        // previous stage.
        return "ADJUST".equals(model.getValue("type")) ? ResManager.loadKDString("上一版本", "BudgetBillHelper_0", GROUP)
            : ResManager.loadKDString("上一阶段", "BudgetBillHelper_1", GROUP);
    }

    /** 降级检查：选中行须有上一同级行，新预算控制方式下该行不可已被使用 */
    public static String checkParent(IFormView view, boolean isNewCtrl) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        // For each selected row, the nearest row above with the same pid becomes the new parent.
        // For example, with roots in rows 0 and 2 and row 1 a child of row 0, selecting row 2
        // skips row 1 and finds row 0. Selecting row 0 finds nothing and fails.
        for (int index : ((EntryGrid) view.getControl(ENTRY)).getSelectRows()) {
            DynamicObject parent = null;
            for (int i = index - 1; i >= 0 && parent == null; i--) {
                parent = rows.get(i).getLong("pid") == rows.get(index).getLong("pid") ? rows.get(i) : null;
            }
            if (parent == null) {
                // Messages give 1-based row numbers. The first failing row's message is returned,
                // and null means every selected row may be demoted.
                return String.format(ResManager.loadKDString("第%1$s行没有可作为上级的同级明细，不允许降级。", "BudgetBillHelper_2", GROUP), index + 1);
            }
            // The usage check on the new parent item runs only under the new control mode.
            if (isNewCtrl && ProBudgetControlHelper.checkBudgetItemIsUsage(parent.getDynamicObject("projectbudgetitem"))) {
                return String.format(ResManager.loadKDString("第%1$s行的新上级预算项已被使用，不允许降级。", "BudgetBillHelper_3", GROUP), index + 1);
            }
        }
        return null;
    }

    /** 选择上级项目的同类预算项 */
    public static void importParentBudgetItem(DynamicObject parentProject, IFormView view, AbstractFormPlugin plugin) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmas_projectbudget", false);
        // The list shows only the parent project's budget items of the same IN or OUT kind as this
        // bill.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("project", "=", parentProject.getPkValue()));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("sourcetype", "=", "IN".equals(view.getModel().getValue("sourcetype")) ? "IN" : "OUT"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "importparentbudgetitem"));
        view.showForm(parameter);
    }

    /** 选中行记上所选的上级预算项及其在上级项目同类（sourcetype）有效预算中的金额 */
    public static void importParentBudget(ClosedCallBackEvent e, IFormView view, IDataModel model) {
        ListSelectedRowCollection selected = (ListSelectedRowCollection) e.getReturnData();
        int[] rows = ((EntryGrid) view.getControl(ENTRY)).getSelectRows();
        if (selected == null || selected.isEmpty() || rows.length == 0) {
            return;
        }
        // Only the first selected item is used.
        DynamicObject parentBudget = BusinessDataServiceHelper.loadSingle(selected.get(0).getPrimaryKeyValue(), "pmas_projectbudget");
        BigDecimal amount = BigDecimal.ZERO;
        // Looks for a valid budget of the parent project with this bill's sourcetype that contains
        // the item. The amount is taken from the row referencing the item, with the last such row
        // winning, or zero when there is none.
        DynamicObject budget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[] {new QFilter("project", "=", parentBudget.get("project")),
            new QFilter("sourcetype", "=", model.getValue("sourcetype")), new QFilter("isvalid", "=", true),
            new QFilter("treeentryentity.projectbudgetitem", "=", parentBudget.getPkValue())});
        for (DynamicObject row : budget == null ? new DynamicObjectCollection() : budget.getDynamicObjectCollection(ENTRY)) {
            if (row.getDynamicObject("projectbudgetitem") != null && parentBudget.getPkValue().equals(row.getDynamicObject("projectbudgetitem").getPkValue())) {
                amount = row.getBigDecimal("budgetamount");
            }
        }
        // The same parent item and amount are written to every selected row.
        for (int row : rows) {
            model.setValue("parentprobudget", parentBudget, row);
            model.setValue("parentbugamt", amount, row);
        }
    }

    /** 所选预算项（连同所选范围内的上级）加为选中行的下级，未选行时加在根级 */
    public static void importBudgetItemCloseCallBack(ClosedCallBackEvent e, IFormView view, TreeEntryGrid grid) {
        ListSelectedRowCollection selected = (ListSelectedRowCollection) e.getReturnData();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        // The tree holds the selected items together with their parents among the selection, as
        // built by BudgetEntryOperateHelper.
        Tree tree = BudgetEntryOperateHelper.buildBudgetItemTree(selected.getPrimaryKeyValues());
        int[] rows = grid.getSelectRows();
        // With no row selected, each root of the tree is added at root level; otherwise the whole
        // tree is inserted under every selected row, so two selected rows each receive a copy.
        if (rows.length == 0) {
            for (TreeNode root : tree.getAllRootNode()) {
                BudgetEntryOperateHelper.fillRootNode(view, grid.getKey(), "budgetitem", "budgetitemname", "budgetitemnum", "descriptionentry", root);
            }
        }
        for (int row : rows) {
            BudgetEntryOperateHelper.insertBudgetItemTree(view, grid.getKey(), "budgetitem", "budgetitemname", "budgetitemnum", "descriptionentry", tree, row);
        }
        BudgetEntryOperateHelper.setAmountColumnEnable(grid.getKey(), "budgetamount", view);
        view.updateView(grid.getKey());
    }

    /** 按所选模板重建预算明细 */
    public static void importFromTplCloseCallBack(ClosedCallBackEvent e, IFormView view) {
        ListSelectedRowCollection selected = (ListSelectedRowCollection) e.getReturnData();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(selected.get(0).getPrimaryKeyValue(), "pmbs_budgettpl");
        BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, ENTRY, view, "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
        BudgetEntryOperateHelper.setAmountColumnEnable(ENTRY, "budgetamount", view);
        // The total is reset to zero after the template rows are filled.
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, view, "totalamount");
    }

    /** 读入上传的 Excel：标题须与模板一致；上级名称指向文件中的行，末级金额汇总到上级 */
    public static void importExcelCloseCallBack(ClosedCallBackEvent e, IFormView view) {
        Object url = e.getReturnData();
        if (url == null) {
            return;
        }
        // The callback returns the uploaded file's URL, and POIHelper reads its sheet as rows of
        // string cells.
        List<String[]> lines = POIHelper.readExcel(url.toString());
        String header = view.getPageCache().get("importHeader");
        // The first line joined with commas must equal the header cached under importHeader. An
        // empty file, or no cached header, fails this check.
        if (lines.isEmpty() || !String.join(",", lines.get(0)).equals(header)) {
            view.showTipNotification(ResManager.loadKDString("导入文件的标题与模板不一致，请下载模板后重新导入。", "BudgetBillHelper_4", GROUP));
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData(ENTRY);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Map<String, Long> byName = new HashMap<>();
        // Columns are: 0 number, 1 name, 2 parent name, 3 amount, 4 budget item number, 5
        // description; missing cells read as an empty string.
        for (String[] line : lines.subList(1, lines.size())) {
            DynamicObject row = rows.addNew();
            // putIfAbsent keeps the first row with a given name, so a parent name that appears
            // twice resolves to its first occurrence.
            byName.putIfAbsent(cell(line, 1), row.getLong("id"));
            row.set("budgetitemnum", cell(line, 0));
            row.set("budgetitemname", cell(line, 1));
            // Thousands separators are removed, so "1,234.50" becomes 1234.50; an empty cell gives
            // zero, and a non-numeric cell throws NumberFormatException.
            row.set("budgetamount", cell(line, 3).isEmpty() ? BigDecimal.ZERO : new BigDecimal(cell(line, 3).replace(",", "")));
            if (!cell(line, 4).isEmpty()) {
                // The budget item is looked up by number, and an unknown number leaves the field
                // empty.
                row.set("budgetitem", BusinessDataServiceHelper.loadSingle("pmbs_budgetitem", new QFilter[] {new QFilter("number", "=", cell(line, 4))}));
            }
            row.set("descriptionentry", cell(line, 5));
        }
        // A second pass is needed because a parent can appear below its child. Row i matches line
        // i + 1 because the header line was skipped, and an empty or unknown parent name gives pid
        // 0.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("pid", byName.getOrDefault(cell(lines.get(i + 1), 2), 0L));
        }
        // Leaf amounts are summed into their parents before the editable cells and the bill total
        // are set.
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(view, ENTRY, "budgetamount");
        BudgetEntryOperateHelper.setAmountColumnEnable(ENTRY, "budgetamount", view);
        BudgetEntryOperateHelper.setTotalAmount(BudgetEntryOperateHelper.calculateTotalAmt(view, ENTRY, "budgetamount"), view, "totalamount");
    }

    private static String cell(String[] line, int index) {
        // Returns an empty string for a null cell or one beyond the end of a short line.
        return index < line.length && line[index] != null ? line[index] : "";
    }
}
