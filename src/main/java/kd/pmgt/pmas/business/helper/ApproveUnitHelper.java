/*
 * Holds the form-side logic of the project approval bill, mostly carrying data in from other
 * bills. It brings in header fields, amounts, project kind and fund source rows from an approval
 * application, supervision work rows from a project-kind setting or a supervision bill, and fund
 * rows from a fund source bill. It also reads amounts from the parent project's audited
 * (billstatus C) approval, found through checkedApproval. Several flows are split across a dialog:
 * one method shows a confirm or selection form with a callback key, and a matching callback method
 * applies the answer. Changing the application relies on the previous application id being in the
 * page cache under oldApprovalApplyCache.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;

/**
 * 项目立项单元帮助类
 */
public class ApproveUnitHelper {

    /**
     * Form id of the project approval bill, used both to query approvals and to open one.
     */
    private static final String APPROVAL = "pmas_pro_approval";

    /**
     * 附件类型的模板文件带到附件行：模板名称和附件
     */
    public static void handleAttachment(String attachTypeId, DynamicObject entryRow) {
        // attachTypeId must parse as a long, or Long.valueOf throws NumberFormatException; an id
        // that loads nothing leaves the row with a null type and no template.
        DynamicObject attachType = BusinessDataServiceHelper.loadSingle(Long.valueOf(attachTypeId), "pmbs_attachtype");
        entryRow.set("attachtype", attachType);
        DynamicObjectCollection files = entryRow.getDynamicObjectCollection("attachmentfield");
        // The row's existing files are cleared first, so the row ends with at most the template
        // file.
        files.clear();
        DynamicObject template = attachType == null ? null : attachType.getDynamicObject("attachment");
        entryRow.set("attachtem", template == null ? null : template.getString("name"));
        if (template != null) {
            // Each element of the multi-file collection holds the file object in fbasedataid.
            files.addNew().set("fbasedataid", template);
        }
    }

    /**
     * 按动态字段信息（[{fieldkey, fieldtype, fieldvalue}]）在动态字段容器中显示动态字段表单，缺少的字段补入动态字段分录
     */
    public static void createSpecPanel(String fieldInfo, IFormView view) {
        // fieldInfo is a JSON array of objects with fieldkey, fieldtype and fieldvalue. A key
        // already present in the dynamic entry keeps its row and value; only absent keys get a new
        // row.
        JSONArray fields = JSON.parseArray(fieldInfo);
        IDataModel model = view.getModel();
        // Only rows that exist before the loop are in this map, so newly added rows are not
        // checked against later entries of fieldInfo.
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity("entryentity_dynamic")) {
            rows.put(row.getString("fieldkey"), row);
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (!rows.containsKey(field.getString("fieldkey"))) {
                DynamicObject row = model.getEntryEntity("entryentity_dynamic").addNew();
                row.set("fieldkey", field.getString("fieldkey"));
                row.set("fieldtype", field.getString("fieldtype"));
                row.set("fieldvalue", field.getString("fieldvalue"));
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_dynamicfield");
        parameter.setCustomParam("cache_dynamic_field_info", fieldInfo);
        // The embedded form is editable only when billstatus is A and the form was not opened in
        // view mode; the flag is passed as the string true or false.
        parameter.setCustomParam("field_enable", String.valueOf("A".equals(model.getValue("billstatus"))
            && view.getFormShowParameter().getStatus() != OperationStatus.VIEW));
        // The form is shown inside this form's dynamicfieldoutcontainer instead of in a new
        // window, and the container is made visible afterwards.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("dynamicfieldoutcontainer");
        view.showForm(parameter);
        view.setVisible(Boolean.TRUE, "dynamicfieldoutcontainer");
        view.updateView("entryentity_dynamic");
    }

    /**
     * 动态字段值的文本
     */
    public static String convertDynamicFieldToString(Object value, String fieldType) {
        return ProjectDynamicFieldHelper.convertDynamicFieldToString(value, fieldType);
    }

    /**
     * 上级项目可分配金额：上级立项总额减去已审核的下级立项已分配的金额
     */
    public static void fullSplitAmountByParent(DynamicObject parentPro, IDataModel model) {
        // Without an audited approval of the parent, splitamount and splityearamount keep their
        // current values.
        if (checkedApproval(parentPro) == null) {
            return;
        }
        model.setValue("splitamount", ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(parentPro));
        model.setValue("splityearamount", ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(parentPro));
    }

    /**
     * 引用上级预算项的支出行：上级总金额取上级同一预算项行的总金额
     */
    public static void fullOutPBudSumAmount(DynamicObject parentPro, IDataModel model) {
        // Fills parentsumamount from the parent row's outbudsumamount.
        fillParentRowAmount(parentPro, model, "outbudsumamount", "parentsumamount");
    }

    /**
     * 引用上级预算项的支出行：上级年度金额取上级同一预算项行的年度金额
     */
    public static void fullOutPBudYearAmount(DynamicObject parentPro, IDataModel model) {
        // Fills parentyearamount from the parent row's bdoutamount.
        fillParentRowAmount(parentPro, model, "bdoutamount", "parentyearamount");
    }

    /**
     * Matches rows by item. Each own expense row whose parentbudgetitem equals the outitem of a
     * parent expense row gets that row's parentField value in field. Unmatched rows keep their
     * value. When the parent has two rows with the same outitem, the later one overwrites the map
     * entry and is used.
     */
    private static void fillParentRowAmount(DynamicObject parentPro, IDataModel model, String parentField, String field) {
        DynamicObject parentApproval = checkedApproval(parentPro);
        if (parentApproval == null) {
            return;
        }
        Map<Object, DynamicObject> parentRows = new HashMap<>();
        for (DynamicObject row : parentApproval.getDynamicObjectCollection("budgetout")) {
            parentRows.put(row.getLong("outitem"), row);
        }
        for (DynamicObject row : model.getEntryEntity("budgetout")) {
            DynamicObject parentRow = parentRows.get(row.getLong("parentbudgetitem"));
            if (parentRow != null) {
                row.set(field, parentRow.getBigDecimal(parentField));
            }
        }
    }

    private static DynamicObject checkedApproval(DynamicObject project) {
        if (project == null) {
            return null;
        }
        // Only the listed properties are loaded, which is all the callers here read from the
        // result. Only audited approvals of the project count, and the first one returned is used
        // when several match.
        DynamicObject[] found = BusinessDataServiceHelper.load(APPROVAL,
            "id,budgetout,budgetout.id,budgetout.outitem,budgetout.outitemname,budgetout.outitemnumber,"
            + "budgetout.bdoutamount,budgetout.outbudsumamount",
            new QFilter[] {new QFilter("pro", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")});
        return found.length == 0 ? null : found[0];
    }

    /**
     * 查看原始立项：金额取项目首张已审核立项金额调整单调整前的金额
     */
    public static void setOriginalAmount(DynamicObject project, IFormView view) {
        if (project == null) {
            return;
        }
        // Sorted by id ascending, so index 0 is the earliest audited adjustment. Its
        // before-adjustment amounts are taken as the original approval amounts.
        DynamicObject[] modifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "id,projectbugamt,proyearbudgetamt",
            new QFilter[] {new QFilter("project", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")}, "id");
        if (modifies.length > 0) {
            IDataModel model = view.getModel();
            model.setValue("projcetbugamt", modifies[0].getBigDecimal("projectbugamt"));
            model.setValue("proyearbudgetamt", modifies[0].getBigDecimal("proyearbudgetamt"));
        }
        // Both amount fields are locked whether or not an adjustment was found.
        view.setEnable(Boolean.FALSE, "projcetbugamt", "proyearbudgetamt");
    }

    /**
     * 立项申请单的信息带入立项单：同名的表头字段，总额、年度金额、项目分类和资金来源分录按字段对照
     */
    public static void syncApplyToApproval(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject apply = (DynamicObject) model.getValue("approvalapply");
        if (apply == null) {
            return;
        }
        // Reloaded by id so the full application is present, including its source and attachment
        // entries.
        apply = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "pmas_approval_apply");
        // Same-named header fields that have a value are copied first; the explicit mappings below
        // then set the amounts and the kind on top of them.
        for (String name : applyFields(apply, model.getDataEntity())) {
            model.setValue(name, apply.get(name));
        }
        model.setValue("projcetbugamt", apply.get("totalamount"));
        model.setValue("proyearbudgetamt", apply.get("annualamount"));
        // A null group keeps the current kind.
        if (apply.get("group") != null) {
            model.setValue("kind", apply.get("group"));
        }
        // The column names are listed in the order of fillFundSourceEntry's targets, for example
        // entryfundresource to sourcetype and entryremark to funddescription.
        fillFundSourceEntry(model, apply.getDynamicObjectCollection("sourceentry"), "entryfundresource", "entrycaptialform",
            "entrytotalamount", "entryannualamt", "entrycurrency", "entryscale", "entryremark");
        // Each copied share is multiplied by 100, so 0.25 becomes 25; rows with a null share keep
        // null.
        for (DynamicObject row : model.getEntryEntity("fundsourceentry")) {
            if (row.getBigDecimal("scale") != null) {
                row.set("scale", row.getBigDecimal("scale").multiply(BigDecimal.valueOf(100)));
            }
        }
        view.setEnable(Boolean.FALSE, "projcetbugamt", "proyearbudgetamt", "proproposal");
        view.updateView();
    }

    /**
     * 申请单带入立项单的同名表头字段（有值的）
     */
    private static List<String> applyFields(DynamicObject apply, DynamicObject bill) {
        // Collects header fields to copy. Entry properties, id, billno, billstatus, names the
        // approval does not have, and fields that are null on the application are excluded. An
        // empty application field therefore never blanks a value on the approval.
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : apply.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!(property instanceof EntryProp || "id".equals(name) || "billno".equals(name) || "billstatus".equals(name)
                || !bill.containsProperty(name) || apply.get(name) == null)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * 清除原申请单带入的信息：同名表头字段和同步到附件行的附件
     */
    private static void clearApplyInfo(IDataModel model, Object oldApplyId) {
        // When the previous application no longer loads, nothing is cleared.
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(oldApplyId, "pmas_approval_apply");
        if (apply == null) {
            return;
        }
        // Uses the same field list as syncApplyToApproval, so the fields that copying from this
        // application would set are reset to null.
        for (String name : applyFields(apply, model.getDataEntity())) {
            model.setValue(name, null);
        }
        Set<Object> files = new HashSet<>();
        for (DynamicObject applyRow : apply.getDynamicObjectCollection("attachtypeentry")) {
            for (DynamicObject file : applyRow.getDynamicObjectCollection("attachmentfield")) {
                // Collects the ids of every file on the old application's attachment rows; a row
                // with an empty file reference adds null.
                files.add(file.get("fbasedataid") == null ? null : file.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        for (DynamicObject row : model.getEntryEntity("attachtypeentry")) {
            // From every attachment row of the approval, removes only files whose id was on the
            // old application; files added by hand stay.
            row.getDynamicObjectCollection("attachmentfield").removeIf(file -> file.get("fbasedataid") != null
                && files.contains(file.getDynamicObject("fbasedataid").getPkValue()));
        }
    }

    /**
     * 申请单带有附件时询问是否同步附件
     */
    public static void showSyncApplyAttachmentTips(IFormView view, IDataModel model, AbstractFormPlugin plugin) {
        DynamicObject apply = (DynamicObject) model.getValue("approvalapply");
        if (apply == null) {
            return;
        }
        apply = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "pmas_approval_apply");
        // The question is asked only when the application has attachment rows. The answer returns
        // to the plugin under the callback key syncApplyAttachment.
        if (!apply.getDynamicObjectCollection("attachtypeentry").isEmpty()) {
            view.showConfirm(ResManager.loadKDString("是否将立项申请单的附件同步到立项单？", "ApproveUnitHelper_0", "pmgt-pmas-business"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("syncApplyAttachment", plugin));
        }
    }

    /**
     * 更换立项申请单：确认则清除原申请单带入的信息后重新带入，否则恢复原申请单
     */
    public static void changeApplyConfirmCallBack(MessageBoxResult result, IFormView view, IPageCache pageCache,
        AbstractFormPlugin plugin) {
        IDataModel model = view.getModel();
        // On Yes, the old application's data is removed, the new application's data is copied in,
        // and copying its attachments is offered. The new application is already in approvalapply
        // at this point.
        if (MessageBoxResult.Yes.equals(result)) {
            clearApplyInfo(model, pageCache.get("oldApprovalApplyCache"));
            syncApplyToApproval(view);
            showSyncApplyAttachmentTips(view, model, plugin);
        } else {
            // On any other answer, the previous application is written back inside beginInit and
            // endInit, and only that field is refreshed.
            model.beginInit();
            model.setValue("approvalapply", pageCache.get("oldApprovalApplyCache"));
            model.endInit();
            view.updateView("approvalapply");
        }
        // The cached id is removed in both branches, so a later change needs a freshly cached
        // previous value.
        pageCache.remove("oldApprovalApplyCache");
    }

    /**
     * 同步附件：申请单附件行的附件加到同附件类型的立项附件行
     */
    public static void syncApplyAttachmentConfirmCallBack(MessageBoxResult result, IDataModel model, IFormView view) {
        // Any answer other than Yes leaves the attachments unchanged.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(((DynamicObject) model.getValue("approvalapply")).getPkValue(),
            "pmas_approval_apply");
        for (DynamicObject applyRow : apply.getDynamicObjectCollection("attachtypeentry")) {
            // For each application row, the target is the last approval row whose attachment type
            // has the same id. Rows without a type never match.
            DynamicObject target = null;
            for (DynamicObject row : model.getEntryEntity("attachtypeentry")) {
                if (row.getDynamicObject("attachtype") != null && applyRow.getDynamicObject("attachtype") != null
                    && row.getDynamicObject("attachtype").getPkValue().equals(applyRow.getDynamicObject("attachtype").getPkValue())) {
                    target = row;
                }
            }
            // With no matching row, a new row with the application's attachment type is added.
            if (target == null) {
                target = model.getEntryEntity("attachtypeentry").addNew();
                target.set("attachtype", applyRow.get("attachtype"));
            }
            // Files are appended after the target row's existing files.
            for (DynamicObject file : applyRow.getDynamicObjectCollection("attachmentfield")) {
                target.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", file.get("fbasedataid"));
            }
        }
        view.updateView("attachtypeentry");
    }

    /**
     * 查看上级项目：打开上级项目的立项单
     */
    public static FormShowParameter viewParentPro(Object projectId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(APPROVAL);
        // The first approval found for the project is opened in view mode whatever its status;
        // when none exists the primary key is null.
        DynamicObject[] found = BusinessDataServiceHelper.load(APPROVAL, "id", new QFilter[] {new QFilter("pro", "=", projectId)});
        parameter.setPkId(found.length == 0 ? null : found[0].getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 选择上级项目的支出预算项
     */
    public static void selectParentBudgetItem(IFormView view, AbstractFormPlugin plugin) {
        // The selection form receives the id of the parent's audited approval, or null when there
        // is none.
        DynamicObject parentApproval = checkedApproval((DynamicObject) view.getModel().getValue("parentpro"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_selectparentbudget");
        parameter.setCustomParam("parentApprovalId", parentApproval == null ? null : parentApproval.getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close the plugin is called with the key select_parent_budget_out, whose data
        // selectParentBudgetCloseCallback reads.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "select_parent_budget_out"));
        view.showForm(parameter);
    }

    /**
     * 选中的上级支出预算行（行 id）带入支出预算
     */
    public static void selectParentBudgetCloseCallback(ClosedCallBackEvent e, IFormView view) {
        // The returned rows carry ids of budgetout rows of the parent's approval.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        DynamicObject parentApproval = checkedApproval((DynamicObject) view.getModel().getValue("parentpro"));
        if (rows == null || parentApproval == null) {
            return;
        }
        Map<Object, DynamicObject> parentRows = new HashMap<>();
        for (DynamicObject row : parentApproval.getDynamicObjectCollection("budgetout")) {
            parentRows.put(row.getPkValue(), row);
        }
        IDataModel model = view.getModel();
        // The entry is cleared only after a selection and a parent approval are confirmed, so the
        // selection then replaces all expense rows.
        model.deleteEntryData("budgetout");
        for (ListSelectedRow selected : rows) {
            DynamicObject parentRow = parentRows.get(selected.getPrimaryKeyValue());
            // Selected ids that are not rows of the parent's audited approval are skipped.
            if (parentRow == null) {
                continue;
            }
            DynamicObject row = model.getEntryEntity("budgetout").addNew();
            row.set("outitem", parentRow.get("outitem"));
            row.set("outitemname", parentRow.get("outitemname"));
            row.set("outitemnumber", parentRow.get("outitemnumber"));
            // parentbudgetitem keeps the parent's item so fillParentRowAmount can match the row
            // again later.
            row.set("parentbudgetitem", parentRow.get("outitem"));
            row.set("parentsumamount", parentRow.getBigDecimal("outbudsumamount"));
            row.set("parentyearamount", parentRow.getBigDecimal("bdoutamount"));
        }
        view.updateView("budgetout");
    }

    /**
     * 预览当前附件行的附件
     */
    public static void showAttachment(IFormView view, IDataModel model) {
        DynamicObject row = model.getEntryRowEntity("attachtypeentry", model.getEntryCurrentRowIndex("attachtypeentry"));
        // Nothing is shown when no current row is found or the row has no files.
        if (row == null || row.getDynamicObjectCollection("attachmentfield").isEmpty()) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_attachmentpreview");
        // Only the first file of the current row is previewed.
        parameter.setCustomParam("attachmentId", row.getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid").getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 按项目分类的管控设置带出监理工作分录
     */
    public static void setSuperviseEntry(DynamicObject projectKind, IDataModel model, IPageCache pageCache) {
        // projectKind must not be null, since its primary key is read directly.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
            new QFilter[] {new QFilter("projectkind", "=", projectKind.getPkValue())});
        if (setting == null) {
            return;
        }
        // Work rows are appended to workentity without clearing it first, unlike setSupervision,
        // which rebuilds the entry.
        for (DynamicObject spv : setting.getDynamicObjectCollection("spventryentity")) {
            DynamicObject work = model.getEntryEntity("workentity").addNew();
            work.set("projectstage", spv.get("spvprojectstage"));
            work.set("workitem", spv.getString("workitem"));
            work.set("keyitem", spv.getBoolean("keyitem"));
            work.set("sysbill", spv.get("sysbill"));
            work.set("keypropertyid", spv.getString("keypropconfigid"));
            work.set("hiddendata", Boolean.FALSE);
        }
    }

    /**
     * 按资金来源单重建资金来源分录
     */
    public static void updateFundSourceEntry(DynamicObject fundSource, IFormView view) {
        IDataModel model = view.getModel();
        // The fund source bill's columns are given in the order of fillFundSourceEntry's targets,
        // for example sourcetype to sourcetype and note to funddescription.
        fillFundSourceEntry(model, fundSource.getDynamicObjectCollection("fundentry"), "sourcetype", "formofinvest", "amount",
            "currententryamt", "investcurrency", "scale", "note");
        view.updateView("fundsourceentry");
    }

    /**
     * 按来源行重建资金来源分录，来源字段依次对应资金来源、投资形式、总金额、本期金额、币别、比例、说明
     */
    private static void fillFundSourceEntry(IDataModel model, DynamicObjectCollection sources, String... fields) {
        // fields is matched to targets by position and must hold at least seven names, or indexing
        // fails with ArrayIndexOutOfBoundsException. The entry is emptied first, so an empty
        // sources collection leaves no fund source rows.
        String[] targets = {"sourcetype", "formofinvest", "sumamount", "amount", "currency", "scale", "funddescription"};
        model.deleteEntryData("fundsourceentry");
        for (DynamicObject source : sources) {
            DynamicObject row = model.getEntryEntity("fundsourceentry").addNew();
            for (int i = 0; i < targets.length; i++) {
                row.set(targets[i], source.get(fields[i]));
            }
        }
    }

    /**
     * 按最新已审核的工作督导单重建监理工作分录
     */
    public static void setSupervision(DynamicObject supervision, IFormView view) {
        IDataModel model = view.getModel();
        // The entry is rebuilt as one row for each work row of the supervision bill.
        model.deleteEntryData("workentity");
        for (DynamicObject spv : supervision.getDynamicObjectCollection("workentity")) {
            copySameFields(spv, model.getEntryEntity("workentity").addNew());
        }
        view.updateView("workentity");
    }

    /**
     * 同名字段（主键除外）的值复制到目标行
     */
    static void copySameFields(DynamicObject source, DynamicObject target) {
        // id is skipped so new rows keep their own primary keys; properties the target lacks are
        // ignored.
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            if (!"id".equals(property.getName()) && target.containsProperty(property.getName())) {
                target.set(property.getName(), source.get(property.getName()));
            }
        }
    }
}
