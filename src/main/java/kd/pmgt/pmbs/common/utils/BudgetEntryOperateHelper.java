/*
 * Operates on a flat form entry that stands for a tree: each row's pid holds its parent row's id,
 * and 0 marks a root. Upgrade and downgrade rewrite pid, then refreshAmount relocks parent rows,
 * rolls amounts up from the leaves and sets the header total from the roots. The fill methods
 * rebuild rows from a prior bill, a template, Excel or budget items, translating source ids into
 * new row ids for pid. exportExcel(view, ...) writes, and buildTreeFromExcel reads, a seven-column
 * layout: number, name, parent name, total, amount, item number, description. ENTRY_FIELDS gives
 * the six field keys of the budgetout and budgetin entries.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * 预算树形分录操作帮助类：行的上下级（pid 为上级行 id）、金额汇总、模板、Excel 导入导出
 */
public class BudgetEntryOperateHelper {

    private static final String GROUP = "pmgt-pmbs-common";

    /**
     * Every root check in this class compares this value with 0L.
     */
    private static long pid(DynamicObject row) {
        return row.getLong("pid");
    }

    /**
     * Linear scan over all rows, so callers that loop over every row (setAmountColumnEnable,
     * sumUp) cost O(n²) in the row count.
     */
    private static boolean hasChild(DynamicObjectCollection rows, DynamicObject row) {
        for (DynamicObject other : rows) {
            if (Objects.equals(pid(other), row.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /** 有下级的行金额由下级汇总，不可录入 */
    public static void setAmountColumnEnable(String entry, String field, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            // Row i is editable only when no row names it as parent. For example, a root with two
            // children is locked while both children stay editable.
            view.setEnable(!hasChild(rows, rows.get(i)), i, field);
        }
    }

    public static void setTotalAmount(BigDecimal amount, IFormView view, String headerField) {
        view.getModel().setValue(headerField, amount);
    }

    /** 有预算明细时合计由明细汇总，不可录入 */
    public static void setTotalAmountEnable(IFormView view, String entry, String headerField) {
        // The header total can be typed only while the entry has zero rows; once rows exist, it is
        // filled from them.
        view.setEnable(view.getModel().getEntryRowCount(entry) == 0, headerField);
    }

    /** 上级行金额为下级金额之和 */
    public static void sumParentAmtUpdateByLeaf(IFormView view, String entry, String field) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (DynamicObject row : rows) {
            // Starting from the roots reaches every row whose chain of pid values ends at 0. A row
            // whose pid names a missing id is neither summed nor updated.
            if (pid(row) == 0L) {
                sumUp(rows, row, field);
            }
        }
        // The sums were written directly into the row objects, so updateView is needed to show
        // them in the grid.
        view.updateView(entry);
    }

    /**
     * Depth-first. A leaf returns its own value (null counts as 0 and is not written back), and a
     * parent stores and returns the sum of its children. For example, a root with a leaf of 100
     * and a sub-parent whose leaves are 20 and 30 gets 150, and the sub-parent gets 50.
     */
    private static BigDecimal sumUp(DynamicObjectCollection rows, DynamicObject row, String field) {
        if (!hasChild(rows, row)) {
            return row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject child : rows) {
            if (pid(child) == row.getLong("id")) {
                sum = sum.add(sumUp(rows, child, field));
            }
        }
        row.set(field, sum);
        return sum;
    }

    /** 根行金额之和 */
    public static BigDecimal calculateTotalAmt(IFormView view, String entry, String field) {
        return countTotalAmount(view.getModel().getEntryEntity(entry), field);
    }

    /** 上级行的变动金额 = 汇总后的金额 - 参照金额 */
    public static void calculateBalance(IFormView view, String entry, String changeField, String amountField, String baseField) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (DynamicObject row : rows) {
            if (hasChild(rows, row)) {
                // Only rows with children are changed. For example, a rolled-up amount of 150
                // against a base of 120 gives 30; leaf change values stay as entered. Run this
                // after the roll-up, so that amountField already holds the sums.
                row.set(changeField, row.getBigDecimal(amountField).subtract(row.getBigDecimal(baseField)));
            }
        }
        view.updateView(entry);
    }

    /** 同一上级下名称是否重复，重复时提示 */
    public static boolean checkNameIsRepeat(int rowIndex, String entry, String nameField, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        DynamicObject current = rows.get(rowIndex);
        String name = current.getString(nameField);
        for (DynamicObject row : rows) {
            // Siblings share the same pid. Null or empty names never count as duplicates, and the
            // identity comparison skips the current row. The method returns at the first clash,
            // after showing the tip.
            if (row != current && pid(row) == pid(current) && name != null && !name.isEmpty() && name.equals(row.getString(nameField))) {
                view.showTipNotification(ResManager.loadKDString("同一上级下预算项名称不能重复。", "BudgetEntryOperateHelper_0", GROUP));
                return true;
            }
        }
        return false;
    }

    /** 选择预算模板 */
    public static void importTemplate(AbstractFormPlugin plugin, Object sourceType, String callbackId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("pmbs_budgettpl", false);
        // Only templates whose sourcetype equals the given value are listed; the choice returns to
        // the plugin's close callback under callbackId.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("sourcetype", "=", sourceType));
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /** 打开上传页面，关闭时返回文件地址；标题留在页面缓存中供导入时校验 */
    public static void importExcel(AbstractFormPlugin plugin, String sheetName, String[] header, String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmbs_importbudgetexcel");
        parameter.setCustomParam("sheetName", sheetName);
        parameter.setCustomParam("header", String.join(",", header));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        // The same comma-joined header, e.g. {"A","B"} → "A,B", is also kept in the page cache
        // under importHeader.
        plugin.getPageCache().put("importHeader", String.join(",", header));
        plugin.getView().showForm(parameter);
    }

    /** 升级：选中行成为其上级的同级 */
    public static void upgrade(IFormView view, String entry, String itemField, String nameField, String amountField,
        String totalField, String numberField, String descField, boolean refresh) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        // Each selected row moves up one level by taking its parent's pid; a row whose parent row
        // is not found stays as it is. For example, C under B under A ends up directly under A.
        for (int index : selectRows(view, entry)) {
            DynamicObject row = rows.get(index);
            DynamicObject parent = findRow(rows, pid(row));
            if (parent != null) {
                row.set("pid", pid(parent));
            }
        }
        // Rows may have changed between parent and leaf, so the edit locks, roll-ups and header
        // total are all recomputed.
        refreshAmount(view, entry, amountField, totalField);
    }

    /** 降级：选中行成为上一同级行的下级 */
    public static void downgrade(IFormView view, String entry, String itemField, String nameField, String amountField,
        String totalField, String numberField, String descField, boolean refresh) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int index : selectRows(view, entry)) {
            DynamicObject row = rows.get(index);
            // Searches backwards for the nearest earlier row with the same parent and makes it the
            // new parent. The first row of its level has no such row and stays where it is.
            for (int i = index - 1; i >= 0; i--) {
                if (pid(rows.get(i)) == pid(row)) {
                    row.set("pid", rows.get(i).getLong("id"));
                    break;
                }
            }
        }
        refreshAmount(view, entry, amountField, totalField);
    }

    private static void refreshAmount(IFormView view, String entry, String amountField, String totalField) {
        setAmountColumnEnable(entry, amountField, view);
        sumParentAmtUpdateByLeaf(view, entry, amountField);
        // 分录的另一金额列（年度金额/总金额）的上级行也重新汇总
        String[] fields = ENTRY_FIELDS.get(entry);
        if (fields != null) {
            sumParentAmtUpdateByLeaf(view, entry, amountField.equals(fields[4]) ? fields[5] : fields[4]);
        }
        // The header total comes from the root rows of amountField, after the roll-ups above.
        setTotalAmount(calculateTotalAmt(view, entry, amountField), view, totalField);
    }

    private static int[] selectRows(IFormView view, String entry) {
        return ((EntryGrid) view.getControl(entry)).getSelectRows();
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, long id) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }

    /** 导出预算明细到 Excel 并下载 */
    public static void exportExcel(BudgetExportParam param, String sheetName, String[] columnKeys, String[] headers) {
        param.getView().download(writeExcel(param, sheetName, columnKeys, headers));
    }

    /** 预算明细写入 Excel（模板只写标题）：各列之后在名称列后补上级名称，基础资料写编码；返回文件地址 */
    private static String writeExcel(BudgetExportParam param, String sheetName, String[] columnKeys, String[] headers) {
        DynamicObjectCollection rows = param.getView().getModel().getEntryEntity(param.getEntry());
        // Position of the name column in columnKeys; -1 when the name column is absent, and then
        // no parent-name cell is inserted.
        int nameIndex = Arrays.asList(columnKeys).indexOf(param.getNameField());
        List<String[]> lines = new ArrayList<>();
        // For a template the loop body never runs, so only the header row is written.
        for (int r = 0; !param.isTemplate() && r < rows.size(); r++) {
            DynamicObject item = rows.get(r);
            List<String> line = new ArrayList<>();
            for (int c = 0; c < columnKeys.length; c++) {
                Object value = item.get(columnKeys[c]);
                // Cell text rules: a base-data reference gives its number; a decimal uses
                // toPlainString, so 1E+3 is written as 1000; null becomes empty; anything else
                // uses toString.
                line.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                    : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? "" : value.toString());
                // The parent row's name is inserted right after the name cell, so six keys yield
                // seven cells; a root gets an empty string.
                if (c == nameIndex) {
                    DynamicObject parent = findRow(rows, pid(item));
                    line.add(parent == null ? "" : parent.getString(param.getNameField()));
                }
            }
            lines.add(line.toArray(new String[0]));
        }
        return POIHelper.writeExcel(sheetName, sheetName, headers, lines);
    }

    /** 新增行：新增同级行或（addsubordinate）当前行的下级行 */
    public static void addRow(IFormView view, String entry, String amountField, boolean refresh, String operateKey) {
        IDataModel model = view.getModel();
        int[] selected = selectRows(view, entry);
        DynamicObject current = selected.length == 0 ? null : model.getEntryRowEntity(entry, selected[0]);
        // With no selection the new row is a root (pid 0). An operate key ending in addsubordinate
        // puts it under the first selected row; any other key makes it a sibling of that row.
        long pid = current == null ? 0L : operateKey.endsWith("addsubordinate") ? current.getLong("id") : pid(current);
        int row = model.createNewEntryRow(entry);
        model.getEntryRowEntity(entry, row).set("pid", pid);
        // The new row is a leaf, and its parent may have just gained its first child, so the edit
        // locks are recomputed.
        setAmountColumnEnable(entry, amountField, view);
        view.updateView(entry);
    }

    /** 删除行前确认：删除选中行及其下级，选中行号留在页面缓存 selectRows 中 */
    public static void deleteRow(AbstractFormPlugin plugin, String entry, String amountField, String totalField,
        String confirmId, boolean refresh) {
        int[] rows = selectRows(plugin.getView(), entry);
        if (rows.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "BudgetEntryOperateHelper_2", GROUP));
            return;
        }
        // Selected indexes are stored comma-joined, e.g. [2,5] → "2,5", so they are still
        // available when the reply to the confirmation arrives under confirmId. Nothing is deleted
        // here.
        plugin.getPageCache().put("selectRows", String.join(",", Arrays.stream(rows).mapToObj(String::valueOf).toArray(String[]::new)));
        plugin.getView().showConfirm(ResManager.loadKDString("删除选中行将同时删除其下级，是否继续？", "BudgetEntryOperateHelper_3", GROUP),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener(confirmId, plugin));
    }

    /** 选中行及其所有下级行的行号 */
    public static Set<Integer> getAllChildRowIndex(int[] rows, DynamicObjectCollection entries) {
        // Insertion order is kept: each selected row, then its descendants depth-first. For
        // example, with ids 1←2←3 in rows 0..2, selecting row 0 gives {0,1,2}.
        Set<Integer> result = new LinkedHashSet<>();
        for (int row : rows) {
            addChildren(row, entries, result);
        }
        return result;
    }

    private static void addChildren(int index, DynamicObjectCollection entries, Set<Integer> result) {
        // An index already collected stops the recursion, which prevents duplicates when a
        // selected row is also a descendant of another selected row.
        if (!result.add(index)) {
            return;
        }
        long id = entries.get(index).getLong("id");
        for (int i = 0; i < entries.size(); i++) {
            if (pid(entries.get(i)) == id) {
                addChildren(i, entries, result);
            }
        }
    }

    /**
     * 按已有预算单据的分录重建树形分录：行 id 重新生成并保持上下级（调用方的 keepId 均为 false）；调整（isAdjust）时原金额记为上一版本金额并标记来自上一版本
     */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection source, boolean keepId, boolean isAdjust, IFormView view,
        String entry, String nameField, String numberField, String descField, String itemField) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        // Maps each source row id to its new row's id, so pid can be translated once all rows
        // exist.
        Map<Long, Long> ids = new HashMap<>();
        for (DynamicObject src : source) {
            DynamicObject row = rows.addNew();
            ids.put(src.getLong("id"), row.getLong("id"));
            for (String field : new String[] {itemField, nameField, numberField, descField, "budgetamount", "itemtotalamount", "siamount",
                "ispres", "isprev", "istotal", "projectbudgetitem"}) {
                row.set(field, src.get(field));
            }
            // For an adjustment, the old budget amount moves to viamount and the row is flagged
            // isprev, overriding the copied isprev value.
            if (isAdjust) {
                row.set("viamount", src.get("budgetamount"));
                row.set("isprev", true);
            }
        }
        // This is a second pass because a parent may follow its child in the source. The new rows
        // are the last source.size() rows and are matched by index. For example, source rows 11 (a
        // root) and 12 (pid 11) become 501 and 502, with 502's pid set to 501. A pid not found
        // among the source ids becomes 0, making that row a root.
        for (int i = 0; i < source.size(); i++) {
            rows.get(rows.size() - source.size() + i).set("pid", ids.getOrDefault(source.get(i).getLong("pid"), 0L));
        }
        view.updateView(entry);
    }

    /** 用预算模板的树形分录重建预算分录 */
    public static void fillTreeEntryByTemplate(DynamicObject tpl, String entry, IFormView view, String nameField,
        String numberField, String descField, String itemField) {
        IDataModel model = view.getModel();
        // Existing rows are cleared first; fillTreeEntryByEntryEntity instead appends to them.
        model.deleteEntryData(entry);
        Map<Long, Long> ids = new HashMap<>();
        for (DynamicObject tplRow : tpl.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject item = tplRow.getDynamicObject("budgetitem");
            DynamicObject row = model.getEntryEntity(entry).addNew();
            ids.put(tplRow.getLong("id"), row.getLong("id"));
            // The pid is translated in the same pass, so a template row listed before its parent
            // becomes a root.
            row.set("pid", ids.getOrDefault(tplRow.getLong("pid"), 0L));
            row.set(itemField, item);
            // The budget item's name, number and description take precedence. A row without an
            // item keeps the template row's name and gets no number or description.
            row.set(nameField, item == null ? tplRow.getString("name") : item.getString("name"));
            row.set(numberField, item == null ? null : item.getString("number"));
            row.set(descField, item == null ? null : item.getString("description"));
        }
        view.updateView(entry);
    }

    /** 项目分类的可用预算模板 */
    public static DynamicObject getBudgetTemplateByKindId(Object sourceType, Object kindId) {
        DynamicObject[] tpls = BusinessDataServiceHelper.load("pmbs_budgettpl",
            "id,treeentryentity,treeentryentity.id,treeentryentity.pid,treeentryentity.budgetitem,treeentryentity.name", new QFilter[] {
            new QFilter("sourcetype", "=", sourceType), new QFilter("projectkind", "=", kindId), new QFilter("enable", "=", "1")});
        // When several enabled templates match, the first one returned is used; when none match,
        // the result is null.
        return tpls.length == 0 ? null : tpls[0];
    }

    /** 预算分录的字段：预算项、名称、编码、说明、年度金额、总金额 */
    private static final Map<String, String[]> ENTRY_FIELDS = new HashMap<>();

    static {
        ENTRY_FIELDS.put("budgetout", new String[] {"outitem", "outitemname", "outitemnumber", "outdescription", "bdoutamount", "outbudsumamount"});
        ENTRY_FIELDS.put("budgetin", new String[] {"initem", "initemname", "initemnumber", "indescription", "bdinamount", "inbudsumamount"});
    }

    /** 根行金额之和 */
    public static BigDecimal countTotalAmount(DynamicObjectCollection rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Only roots count, since child amounts are already included in their parents; null
            // root amounts are skipped. For example, roots of 100, null and 50 give 150.
            if (pid(row) == 0L && row.getBigDecimal(field) != null) {
                total = total.add(row.getBigDecimal(field));
            }
        }
        return total;
    }

    /** 自下而上汇总上级行金额，返回根行合计 */
    public static BigDecimal setAmountColumnValue(IFormView view, String entry, String field) {
        sumParentAmtUpdateByLeaf(view, entry, field);
        return calculateTotalAmt(view, entry, field);
    }

    /** 导出预算明细（模板只导出标题）到 Excel 并下载 */
    public static void exportExcel(IFormView view, String entry, String sheetName, String nameField, String amountField,
        String itemField, String numberField, String descField, String[] header, boolean isTemplate, boolean download) {
        // The entry must be a key of ENTRY_FIELDS, whose element 5 is the total-amount column. The
        // order number, name, total, amount, item, description then becomes seven Excel columns
        // once the parent-name cell is inserted.
        String[] columnKeys = {numberField, nameField, ENTRY_FIELDS.get(entry)[5], amountField, itemField, descField};
        String url = writeExcel(new BudgetExportParam(view, entry, nameField, isTemplate), sheetName, columnKeys, header);
        if (download) {
            view.download(url);
        }
    }

    /** Excel 首行标题 */
    public static List<String> getHeadByExcel(String url) {
        List<String> head = new ArrayList<>();
        // Only the first row is read; an empty sheet yields an empty list.
        for (String[] row : POIHelper.readExcel(url)) {
            head.addAll(Arrays.asList(row));
            break;
        }
        return head;
    }

    public static boolean checkTitle(List<String> title, String[] header) {
        // Requires the same names in the same order and the same count; for example, an extra
        // trailing column fails the check.
        return title.equals(Arrays.asList(header));
    }

    /** 由 Excel 数据行建树：上级名称指向同文件中的行；编码重复时提示并返回空 */
    public static Tree buildTreeFromExcel(String url, IFormView view, String entry) {
        List<String[]> rows = POIHelper.readExcel(url);
        List<TreeNode> nodes = new ArrayList<>();
        Map<String, Integer> byName = new HashMap<>();
        Set<String> numbers = new HashSet<>();
        // Row 0 is the header. Each data row is padded with nulls to seven cells, so short rows
        // can still be indexed up to 6.
        for (int r = 1; r < rows.size(); r++) {
            String[] row = Arrays.copyOf(rows.get(r), 7);
            // A non-empty number seen twice stops the whole import with a tip and returns null;
            // empty numbers may repeat.
            if (row[0] != null && !row[0].isEmpty() && !numbers.add(row[0])) {
                view.showTipNotification(ResManager.loadKDString("预算项编码不能重复。", "BudgetEntryOperateHelper_1", GROUP));
                return null;
            }
            // Each name maps to the first row that uses it, so parent references to a repeated
            // name resolve to its first occurrence.
            byName.putIfAbsent(row[1], r);
        }
        for (int r = 1; r < rows.size(); r++) {
            String[] row = Arrays.copyOf(rows.get(r), 7);
            // Column 2 holds the parent's name; an empty or unknown name makes the row a root.
            // Node ids are sheet row numbers; for example, row 3 naming row 1's name gets parent
            // 1.
            Integer parent = row[2] == null || row[2].isEmpty() ? null : byName.get(row[2]);
            nodes.add(new TreeNode(r, parent, row));
        }
        return new Tree(nodes);
    }

    /** 用 Excel 建的树重建分录 */
    public static void fillEntryData(IFormView view, String entry, String nameField, Tree tree, String targetEntry) {
        view.getModel().deleteEntryData(targetEntry);
        for (TreeNode root : tree.getAllRootNode()) {
            fillExcelNode(view.getModel(), targetEntry, root, 0L);
        }
        view.updateView(targetEntry);
    }

    private static void fillExcelNode(IDataModel model, String entry, TreeNode node, long pid) {
        String[] fields = ENTRY_FIELDS.get(entry);
        String[] data = (String[]) node.getData();
        DynamicObject row = model.getEntryEntity(entry).addNew();
        row.set("pid", pid);
        // Cells follow the export layout: 0 number, 1 name, 3 total, 4 amount, 5 budget-item
        // number, 6 description. Cell 2 was already used as the parent name when the tree was
        // built.
        row.set(fields[2], data[0]);
        row.set(fields[1], data[1]);
        row.set(fields[5], amount(data[3]));
        row.set(fields[4], amount(data[4]));
        if (data[5] != null && !data[5].isEmpty()) {
            // The budget item is looked up by its number, and only when that cell is non-empty.
            row.set(fields[0], BusinessDataServiceHelper.loadSingle("pmbs_budgetitem", new QFilter[] {new QFilter("number", "=", data[5])}));
        }
        row.set(fields[3], data[6]);
        for (TreeNode child : node.getChildren()) {
            // Each parent is added before its children, so the new row's id is available as the
            // children's pid.
            fillExcelNode(model, entry, child, row.getLong("id"));
        }
    }

    private static BigDecimal amount(String text) {
        // Thousands separators are removed, so "1,234.50" parses as 1234.50. Empty or missing
        // cells give 0, and any other non-numeric text throws NumberFormatException.
        return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.replace(",", ""));
    }

    /** 选中行之后是否还有同级行可下移 */
    public static boolean isAllowMoveDown(IDataModel model, int[] rows, String entry) {
        DynamicObjectCollection entries = model.getEntryEntity(entry);
        // Only the first selected row is checked, and rows must not be empty. Returns true if any
        // later row shares its parent.
        DynamicObject row = entries.get(rows[0]);
        for (int i = rows[0] + 1; i < entries.size(); i++) {
            if (pid(entries.get(i)) == pid(row)) {
                return true;
            }
        }
        return false;
    }

    /** 选中行的上级行 id */
    public static Set<Object> getSelectRowParents(IDataModel model, int[] rows, String entry) {
        Set<Object> parents = new HashSet<>();
        for (int row : rows) {
            long pid = pid(model.getEntryRowEntity(entry, row));
            // Root rows contribute nothing. Ids are stored as Long, which resetParentAmountValue
            // relies on when it casts them.
            if (pid != 0L) {
                parents.add(pid);
            }
        }
        return parents;
    }

    /** 上级行没有下级后金额归零，有下级时按下级重算 */
    public static void resetParentAmountValue(IDataModel model, Set<Object> parentIds, String entry, String field) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (Object parentId : parentIds) {
            DynamicObject parent = findRow(rows, (Long) parentId);
            if (parent != null) {
                // A parent that still has children is recomputed from them. One that has lost them
                // all, e.g. after its only child was deleted, is reset to 0.
                parent.set(field, hasChild(rows, parent) ? sumUp(rows, parent, field) : BigDecimal.ZERO);
            }
        }
    }

    /** 选中的预算项连同其在选中范围内的上级建树 */
    public static Tree buildBudgetItemTree(Object[] pks) {
        List<TreeNode> nodes = new ArrayList<>();
        // A parent is kept only when it is among the selected pks; an unselected parent makes the
        // item a root.
        Set<Object> ids = new HashSet<>(Arrays.asList(pks));
        for (Object pk : pks) {
            // One load per pk; each item must exist, because its parent is read directly from the
            // result.
            DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "pmbs_budgetitem");
            DynamicObject parent = item.getDynamicObject("parent");
            nodes.add(new TreeNode(item.getPkValue(), parent != null && ids.contains(parent.getPkValue()) ? parent.getPkValue() : null, item));
        }
        return new Tree(nodes);
    }

    /** 预算项树的根节点及其下级加到分录根级 */
    public static void fillRootNode(IFormView view, String entry, String itemField, String nameField, String numberField,
        String descField, TreeNode rootNode) {
        fillItemNode(view.getModel(), entry, itemField, nameField, numberField, descField, rootNode, 0L);
        view.updateView(entry);
    }

    private static void fillItemNode(IDataModel model, String entry, String itemField, String nameField, String numberField,
        String descField, TreeNode node, long pid) {
        DynamicObject item = (DynamicObject) node.getData();
        DynamicObject row = model.getEntryEntity(entry).addNew();
        row.set("pid", pid);
        row.set(itemField, item);
        row.set(nameField, item.getString("name"));
        row.set(numberField, item.getString("number"));
        row.set(descField, item.getString("description"));
        for (TreeNode child : node.getChildren()) {
            fillItemNode(model, entry, itemField, nameField, numberField, descField, child, row.getLong("id"));
        }
    }

    /** 分录行号，找不到为 -1 */
    public static int findRowIndexById(Object id, DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            // Number ids are widened to long, so an Integer 5 matches a Long primary key 5; other
            // id types are compared with equals as given.
            if (Objects.equals(rows.get(i).getPkValue(), id instanceof Number ? ((Number) id).longValue() : id)) {
                return i;
            }
        }
        return -1;
    }

    /** 预算项树加到该行下级 */
    public static void insertBudgetItemTree(IFormView view, String entry, String itemField, String nameField,
        String numberField, String descField, Tree tree, int row) {
        // Every root of the tree is attached under the row at this index, and the tree's own
        // nesting is kept below it.
        long pid = view.getModel().getEntryRowEntity(entry, row).getLong("id");
        for (TreeNode root : tree.getAllRootNode()) {
            fillItemNode(view.getModel(), entry, itemField, nameField, numberField, descField, root, pid);
        }
        view.updateView(entry);
    }
}
