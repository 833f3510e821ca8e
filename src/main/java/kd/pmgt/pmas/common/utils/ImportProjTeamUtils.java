package kd.pmgt.pmas.common.utils;

import java.util.Arrays;
import java.util.List;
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
     * 打开导入页面，关闭时回调返回文件地址
     */
    public static void openImportExcelPage(AbstractFormPlugin plugin, String formId, Map<String, Object> params, String callbackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 模板必录列：姓名、角色
     */
    public static String[] getMustFillColumn() {
        return new String[] {"member", "role"};
    }

    /**
     * 导入的成员作为“调入”记录写入调整分录；无法导入的行连同原因导出为 Excel 供下载
     */
    public static void finishImport(JSONArray rows, IDataModel model, IFormView view, String[] failHeaders, String[] failKeys) {
        JSONArray fails = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter[] {
                row.getString("empnum").isEmpty() ? new QFilter("name", "=", row.getString("member")) : new QFilter("number", "=", row.getString("empnum"))});
            DynamicObject role = BusinessDataServiceHelper.loadSingle("bos_role", "id", new QFilter[] {new QFilter("name", "=", row.getString("role"))});
            String failMsg = null;
            if (user == null) {
                failMsg = ResManager.loadKDString("人员不存在。", "ImportProjTeamUtils_0", "pmgt-pmas-common");
            } else if (role == null) {
                failMsg = ResManager.loadKDString("角色不存在。", "ImportProjTeamUtils_1", "pmgt-pmas-common");
            } else if (isInTeam(model, "nowteamentry", "member", "role", user, role) || isInTeam(model, "chteamentry", "chmember", "chrole", user, role)) {
                failMsg = ResManager.loadKDString("人员及角色已在团队或调整记录中。", "ImportProjTeamUtils_2", "pmgt-pmas-common");
            }
            if (failMsg != null) {
                row.put("failmsg", failMsg);
                fails.add(row);
                continue;
            }
            int rowIndex = model.createNewEntryRow("chteamentry");
            model.setValue("changetype", TeamAdjustTypeEnum.IN.getValue(), rowIndex);
            model.setValue("chmember", user.getPkValue(), rowIndex);
            model.setValue("chrole", role.getPkValue(), rowIndex);
            if (!row.getString("telno").isEmpty()) {
                model.setValue("chtelno", row.getString("telno"), rowIndex);
            }
            model.setValue("chnote", row.getString("note"), rowIndex);
        }
        int succeed = rows.size() - fails.size();
        if (fails.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("成功导入%s条。", "ImportProjTeamUtils_3", "pmgt-pmas-common"), succeed));
            return;
        }
        view.download(POIHelper.exportExcel(ResManager.loadKDString("导入失败数据", "ImportProjTeamUtils_4", "pmgt-pmas-common"),
            ResManager.loadKDString("导入失败数据", "ImportProjTeamUtils_4", "pmgt-pmas-common"), failHeaders, failKeys, getMustFillColumn(), fails));
        view.showTipNotification(String.format(ResManager.loadKDString("成功导入%1$s条，失败%2$s条，请查看下载的失败数据。", "ImportProjTeamUtils_5", "pmgt-pmas-common"), succeed, fails.size()));
    }

    private static boolean isInTeam(IDataModel model, String entry, String memberKey, String roleKey, DynamicObject user, DynamicObject role) {
        for (DynamicObject row : model.getEntryEntity(entry)) {
            if (row.getDynamicObject(memberKey) != null && row.getDynamicObject(roleKey) != null
                && user.getPkValue().equals(row.getDynamicObject(memberKey).getPkValue())
                && role.getPkValue().equals(row.getDynamicObject(roleKey).getPkValue())) {
                return true;
            }
        }
        return false;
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
        if (member == null || role == null) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (i != rowIndex && Objects.equals(member, pk(rows.get(i).get(fields.get("member"))))
                && Objects.equals(role, pk(rows.get(i).get(fields.get("role"))))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("同一人员不能重复担任同一角色。",
                    "ImportProjTeamUtils_0", "pmgt-pmas-business"));
                return false;
            }
        }
        return true;
    }

    /**
     * 导入的成员行按工号或姓名找人员、按名称找角色，写入团队分录；不能导入的行导出为失败文件并提示
     */
    public static void finishImportApp(JSONArray rows, IDataModel model, IFormView view, String[] failHeader,
        String[] failKeys) {
        JSONArray fails = new JSONArray();
        int imported = 0;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject item = rows.getJSONObject(i);
            DynamicObject user = find("bos_user", "number", item.getString("empnum"));
            if (user == null) {
                user = find("bos_user", "name", item.getString("member"));
            }
            DynamicObject role = find("bos_role", "name", item.getString("role"));
            String failMsg = user == null ? ResManager.loadKDString("人员不存在。", "ImportProjTeamUtils_1", "pmgt-pmas-business")
                : role == null ? ResManager.loadKDString("角色不存在。", "ImportProjTeamUtils_2", "pmgt-pmas-business")
                : exists(model, user, role) ? ResManager.loadKDString("同一人员不能重复担任同一角色。", "ImportProjTeamUtils_0", "pmgt-pmas-business")
                : null;
            if (failMsg != null) {
                item.put("failmsg", failMsg);
                fails.add(item);
                continue;
            }
            DynamicObject row = model.getEntryEntity("proappteamentity").addNew();
            row.set("teamuser", user);
            row.set("teamrole", role);
            row.set("teamtelno", stringOr(item.getString("telno"), user.getString("phone")));
            row.set("teamdescription", item.getString("note"));
            DynamicObject org = ProjectTeamHelper.getUserAdminOrgId((Long) user.getPkValue());
            if (org != null) {
                row.set("teamorg", org);
                row.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) org.getPkValue()));
            }
            imported++;
        }
        view.updateView("proappteamentity");
        if (fails.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("成功导入%s条数据。", "ImportProjTeamUtils_3",
                "pmgt-pmas-business"), imported));
            return;
        }
        String url = POIHelper.exportExcel("importfail", "importfail", failHeader, failKeys, getMustFillColumn(), fails);
        view.download(url);
        view.showTipNotification(String.format(ResManager.loadKDString("成功导入%1$s条数据，%2$s条数据导入失败，请查看下载的失败文件。",
            "ImportProjTeamUtils_4", "pmgt-pmas-business"), imported, fails.size()));
    }

    private static String stringOr(String value, String other) {
        return value == null || value.isEmpty() ? other : value;
    }

    private static boolean exists(IDataModel model, DynamicObject user, DynamicObject role) {
        for (DynamicObject row : model.getEntryEntity("proappteamentity")) {
            if (Objects.equals(user.getPkValue(), pk(row.get("teamuser"))) && Objects.equals(role.getPkValue(), pk(row.get("teamrole")))) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject find(String entity, String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter(field, "=", value)});
        return found.length == 0 ? null : found[0];
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
