package kd.pmgt.pmbs.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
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

/**
 * 预算树形分录操作帮助类：行的上下级（pid 为上级行 id）、金额汇总、模板、Excel 导入导出
 */
public class BudgetEntryOperateHelper {

    private static final String GROUP = "pmgt-pmbs-common";

    private static long pid(DynamicObject row) {
        return row.getLong("pid");
    }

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
            view.setEnable(!hasChild(rows, rows.get(i)), i, field);
        }
    }

    public static void setTotalAmount(BigDecimal amount, IFormView view, String headerField) {
        view.getModel().setValue(headerField, amount);
    }

    /** 有预算明细时合计由明细汇总，不可录入 */
    public static void setTotalAmountEnable(IFormView view, String entry, String headerField) {
        view.setEnable(view.getModel().getEntryRowCount(entry) == 0, headerField);
    }

    /** 上级行金额为下级金额之和 */
    public static void sumParentAmtUpdateByLeaf(IFormView view, String entry, String field) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (DynamicObject row : rows) {
            if (pid(row) == 0L) {
                sumUp(rows, row, field);
            }
        }
        view.updateView(entry);
    }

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
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            if (pid(row) == 0L && row.getBigDecimal(field) != null) {
                total = total.add(row.getBigDecimal(field));
            }
        }
        return total;
    }

    /** 上级行的变动金额 = 汇总后的金额 - 参照金额 */
    public static void calculateBalance(IFormView view, String entry, String changeField, String amountField, String baseField) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (DynamicObject row : rows) {
            if (hasChild(rows, row)) {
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
        plugin.getPageCache().put("importHeader", String.join(",", header));
        plugin.getView().showForm(parameter);
    }

    /** 升级：选中行成为其上级的同级 */
    public static void upgrade(IFormView view, String entry, String itemField, String nameField, String amountField,
        String totalField, String numberField, String descField, boolean refresh) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int index : selectRows(view, entry)) {
            DynamicObject row = rows.get(index);
            DynamicObject parent = findRow(rows, pid(row));
            if (parent != null) {
                row.set("pid", pid(parent));
            }
        }
        refreshAmount(view, entry, amountField, totalField);
    }

    /** 降级：选中行成为上一同级行的下级 */
    public static void downgrade(IFormView view, String entry, String itemField, String nameField, String amountField,
        String totalField, String numberField, String descField, boolean refresh) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int index : selectRows(view, entry)) {
            DynamicObject row = rows.get(index);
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

    /** 导出预算明细到 Excel 并下载：各列之后在名称列后补上级名称，基础资料导出编码 */
    public static void exportExcel(BudgetExportParam param, String sheetName, String[] columnKeys, String[] headers) {
        IFormView view = param.getView();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(param.getEntry());
        int nameIndex = java.util.Arrays.asList(columnKeys).indexOf(param.getNameField());
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row title = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                title.createCell(i).setCellValue(headers[i]);
            }
            for (int r = 0; !param.isTemplate() && r < rows.size(); r++) {
                DynamicObject item = rows.get(r);
                Row row = sheet.createRow(r + 1);
                int cell = 0;
                for (int c = 0; c < columnKeys.length; c++) {
                    Object value = item.get(columnKeys[c]);
                    String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                        : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? "" : value.toString();
                    row.createCell(cell++).setCellValue(text);
                    if (c == nameIndex) {
                        DynamicObject parent = findRow(rows, pid(item));
                        row.createCell(cell++).setCellValue(parent == null ? "" : parent.getString(param.getNameField()));
                    }
                }
            }
            File file = File.createTempFile(sheetName, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            view.download(file.getAbsolutePath());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** 新增行：新增同级行或（addsubordinate）当前行的下级行 */
    public static void addRow(IFormView view, String entry, String amountField, boolean refresh, String operateKey) {
        IDataModel model = view.getModel();
        int[] selected = selectRows(view, entry);
        DynamicObject current = selected.length == 0 ? null : model.getEntryRowEntity(entry, selected[0]);
        long pid = current == null ? 0L : operateKey.endsWith("addsubordinate") ? current.getLong("id") : pid(current);
        int row = model.createNewEntryRow(entry);
        model.getEntryRowEntity(entry, row).set("pid", pid);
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
        plugin.getPageCache().put("selectRows", String.join(",", java.util.Arrays.stream(rows).mapToObj(String::valueOf).toArray(String[]::new)));
        plugin.getView().showConfirm(ResManager.loadKDString("删除选中行将同时删除其下级，是否继续？", "BudgetEntryOperateHelper_3", GROUP),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener(confirmId, plugin));
    }

    /** 选中行及其所有下级行的行号 */
    public static Set<Integer> getAllChildRowIndex(int[] rows, DynamicObjectCollection entries) {
        Set<Integer> result = new LinkedHashSet<>();
        for (int row : rows) {
            addChildren(row, entries, result);
        }
        return result;
    }

    private static void addChildren(int index, DynamicObjectCollection entries, Set<Integer> result) {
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
     * 按已有预算单据的分录重建树形分录：行 id 重新生成并保持上下级；调整（isAdjust）时原金额记为上一版本金额并标记来自上一版本
     */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection source, boolean keepId, boolean isAdjust, IFormView view,
        String entry, String nameField, String numberField, String descField, String itemField) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        Map<Long, Long> ids = new HashMap<>();
        for (DynamicObject src : source) {
            DynamicObject row = rows.addNew();
            if (keepId) {
                row.setPkValue(src.getPkValue());
            }
            ids.put(src.getLong("id"), row.getLong("id"));
            for (String field : new String[] {itemField, nameField, numberField, descField, "budgetamount", "itemtotalamount", "siamount",
                "ispres", "isprev", "istotal", "projectbudgetitem"}) {
                row.set(field, src.get(field));
            }
            if (isAdjust) {
                row.set("viamount", src.get("budgetamount"));
                row.set("isprev", true);
            }
        }
        for (int i = 0; i < source.size(); i++) {
            rows.get(rows.size() - source.size() + i).set("pid", ids.getOrDefault(source.get(i).getLong("pid"), 0L));
        }
        view.updateView(entry);
    }

    /** 用预算模板的树形分录重建预算分录 */
    public static void fillTreeEntryByTemplate(DynamicObject tpl, String entry, IFormView view, String nameField,
        String numberField, String descField, String itemField) {
        IDataModel model = view.getModel();
        model.deleteEntryData(entry);
        Map<Long, Long> ids = new HashMap<>();
        for (DynamicObject tplRow : tpl.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject item = tplRow.getDynamicObject("budgetitem");
            DynamicObject row = model.getEntryEntity(entry).addNew();
            ids.put(tplRow.getLong("id"), row.getLong("id"));
            row.set("pid", ids.getOrDefault(tplRow.getLong("pid"), 0L));
            row.set(itemField, item);
            row.set(nameField, item == null ? tplRow.getString("name") : item.getString("name"));
            row.set(numberField, item == null ? null : item.getString("number"));
            row.set(descField, item == null ? null : item.getString("description"));
        }
        view.updateView(entry);
    }

    /** 项目分类的可用预算模板 */
    public static DynamicObject getBudgetTemplateByKindId(Object sourceType, Object kindId) {
        DynamicObject[] tpls = BusinessDataServiceHelper.load("pmbs_budgettpl", "id", new QFilter[] {
            new QFilter("sourcetype", "=", sourceType), new QFilter("projectkind", "=", kindId), new QFilter("enable", "=", "1")});
        return tpls.length == 0 ? null : tpls[0];
    }
}
