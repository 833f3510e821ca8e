/*
 * Imports project team members from parsed spreadsheet rows. openImportExcelPage opens the import
 * form modally, and its close callback hands control back to the plugin. The plugin then passes
 * the rows to finishImport, which writes transfer-in rows to the adjustment entry, or to
 * finishImportApp, which writes rows to the approval team entry. Both call resolveRow to find the
 * user and role and to reject duplicates. showImportResult then reports the counts and downloads
 * the failed rows together with their failmsg. isUserRoleUnique separately checks a single edited
 * row against its entry.
 */
package kd.pmgt.pmas.common.utils;

import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * 项目成员导入工具类
 */
public class ImportProjTeamUtils {

    /**
     * Resource group for every localized message loaded in this class.
     */
    private static final String GROUP = "pmgt-pmas-common";

    /**
     * 打开导入页面，关闭时回调返回文件地址
     */
    public static void openImportExcelPage(AbstractFormPlugin plugin, String formId, Map<String, Object> params, String callbackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin receives callbackId in its close callback, which tells this import apart from
        // other dialogs.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 模板必录列：姓名、角色
     */
    public static String[] getMustFillColumn() {
        // Also passed to the failure export, which marks these two columns as required.
        return new String[] {"member", "role"};
    }

    /**
     * 导入的成员作为“调入”记录写入调整分录；无法导入的行连同原因导出为 Excel 供下载
     */
    public static void finishImport(JSONArray rows, IDataModel model, IFormView view, String[] failHeaders, String[] failKeys) {
        JSONArray fails = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Rows are checked against both the current team and the adjustment entry. Rows added
            // earlier in this loop are already in chteamentry, so a repeat within the same file
            // also fails.
            DynamicObject[] userRole = resolveRow(row, model, ResManager.loadKDString("人员及角色已在团队或调整记录中。", "ImportProjTeamUtils_3", GROUP),
                new String[] {"nowteamentry", "member", "role"}, new String[] {"chteamentry", "chmember", "chrole"});
            if (userRole == null) {
                fails.add(row);
                continue;
            }
            // Each setValue below targets the newly created row by this index.
            int rowIndex = model.createNewEntryRow("chteamentry");
            model.setValue("changetype", TeamAdjustTypeEnum.IN.getValue(), rowIndex);
            model.setValue("chmember", userRole[0].getPkValue(), rowIndex);
            model.setValue("chrole", userRole[1].getPkValue(), rowIndex);
            // The phone number is written only when the file gives one, so a blank cell does not
            // overwrite the row's value.
            if (!row.getString("telno").isEmpty()) {
                model.setValue("chtelno", row.getString("telno"), rowIndex);
            }
            model.setValue("chnote", row.getString("note"), rowIndex);
        }
        // Imported count is total minus failures: 10 rows with 3 failures report 7.
        showImportResult(view, rows.size() - fails.size(), fails, failHeaders, failKeys);
    }

    /**
     * 按工号（无工号时按姓名）找人员、按名称找角色，人员及角色不可已在所给分录（分录、人员、角色标识）中；不能导入时记下原因并返回 null
     */
    private static DynamicObject[] resolveRow(JSONObject row, IDataModel model, String repeatMsg, String[]... entries) {
        String empNum = row.getString("empnum");
        // A user is found by employee number when one is given, otherwise by name. find keeps the
        // first match, so for a duplicate name only the first user loaded is used.
        DynamicObject user = empNum == null || empNum.isEmpty() ? find("bos_user", "name", row.getString("member")) : find("bos_user", "number", empNum);
        DynamicObject role = find("bos_role", "name", row.getString("role"));
        // The first failed check sets the message: a missing user is reported even if the role is
        // also missing.
        String failMsg = user == null ? ResManager.loadKDString("人员不存在。", "ImportProjTeamUtils_1", GROUP)
            : role == null ? ResManager.loadKDString("角色不存在。", "ImportProjTeamUtils_2", GROUP) : null;
        for (String[] entry : entries) {
            // The duplicate check runs only while nothing has failed, so user and role are
            // non-null inside isInEntry and an earlier message is never replaced.
            failMsg = failMsg == null && isInEntry(model, entry, user, role) ? repeatMsg : failMsg;
        }
        if (failMsg != null) {
            // The reason is stored on the row itself, so the exported failure file carries it.
            row.put("failmsg", failMsg);
            return null;
        }
        return new DynamicObject[] {user, role};
    }

    private static boolean isInEntry(IDataModel model, String[] entry, DynamicObject user, DynamicObject role) {
        for (DynamicObject row : model.getEntryEntity(entry[0])) {
            // Primary keys are compared after pk unwraps each stored value, so entries holding
            // objects or raw ids both match.
            if (Objects.equals(user.getPkValue(), pk(row.get(entry[1]))) && Objects.equals(role.getPkValue(), pk(row.get(entry[2])))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 导入结果：全部成功时提示条数，否则下载失败数据文件并提示成功与失败条数
     */
    private static void showImportResult(IFormView view, int imported, JSONArray fails, String[] failHeaders, String[] failKeys) {
        // With no failures, only a success count is shown and no file is produced.
        if (fails.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("成功导入%s条数据。", "ImportProjTeamUtils_4", GROUP), imported));
            return;
        }
        String failName = ResManager.loadKDString("导入失败数据", "ImportProjTeamUtils_5", GROUP);
        // The failed rows, including failmsg, are exported to Excel with the given headers and
        // keys and offered for download.
        view.download(POIHelper.exportExcel(failName, failName, failHeaders, failKeys, getMustFillColumn(), fails));
        view.showTipNotification(String.format(ResManager.loadKDString("成功导入%1$s条数据，%2$s条数据导入失败，请查看下载的失败文件。",
            "ImportProjTeamUtils_6", GROUP), imported, fails.size()));
    }

    /**
     * 该行的人员和角色在分录中是否唯一
     */
    public static boolean isUserRoleUnique(AbstractFormPlugin plugin, int rowIndex, Map<String, String> fields) {
        IDataModel model = plugin.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(fields.get("entry"));
        DynamicObject current = rows.get(rowIndex);
        Object member = pk(current.get(fields.get("member")));
        Object role = pk(current.get(fields.get("role")));
        // A row missing a member or a role cannot clash, so it counts as unique.
        if (member == null || role == null) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            // The row itself is skipped; any other row with the same member and role fails the
            // check.
            if (i != rowIndex && Objects.equals(member, pk(rows.get(i).get(fields.get("member"))))
                && Objects.equals(role, pk(rows.get(i).get(fields.get("role"))))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("同一人员不能重复担任同一角色。",
                    "ImportProjTeamUtils_0", GROUP));
                return false;
            }
        }
        return true;
    }

    /**
     * 导入的成员行写入团队分录；不能导入的行导出为失败文件并提示
     */
    public static void finishImportApp(JSONArray rows, IDataModel model, IFormView view, String[] failHeader,
        String[] failKeys) {
        JSONArray fails = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject item = rows.getJSONObject(i);
            // Only the approval team entry is checked. Rows added earlier in this loop are already
            // in it, so repeats within the file fail.
            DynamicObject[] userRole = resolveRow(item, model, ResManager.loadKDString("同一人员不能重复担任同一角色。", "ImportProjTeamUtils_0", GROUP),
                new String[] {"proappteamentity", "teamuser", "teamrole"});
            if (userRole == null) {
                fails.add(item);
                continue;
            }
            DynamicObject user = userRole[0];
            DynamicObject row = model.getEntryEntity("proappteamentity").addNew();
            row.set("teamuser", user);
            row.set("teamrole", userRole[1]);
            // The phone number from the file is used when given, otherwise the user's phone field.
            row.set("teamtelno", stringOr(item.getString("telno"), user.getString("phone")));
            row.set("teamdescription", item.getString("note"));
            // The department comes from the user's first position row, and the company is the
            // organization returned for it by getSuperCompanyOrg. Both fields stay empty when the
            // user has no department.
            DynamicObject org = ProjectTeamHelper.getUserAdminOrgId((Long) user.getPkValue());
            if (org != null) {
                row.set("teamorg", org);
                row.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) org.getPkValue()));
            }
        }
        // Rows were added with addNew on the collection, so the entry has to be refreshed to
        // appear.
        view.updateView("proappteamentity");
        showImportResult(view, rows.size() - fails.size(), fails, failHeader, failKeys);
    }

    private static String stringOr(String value, String other) {
        // Null or empty values fall back to the second argument.
        return value == null || value.isEmpty() ? other : value;
    }

    private static DynamicObject find(String entity, String field, String value) {
        // An empty lookup value returns null without a query and is reported as not found.
        if (value == null || value.isEmpty()) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter(field, "=", value)});
        // Only ids are loaded, and the first match is kept when several records share the value.
        return found.length == 0 ? null : found[0];
    }

    private static Object pk(Object value) {
        // Basedata values are reduced to their primary key; anything else, including null, is
        // returned as is.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
