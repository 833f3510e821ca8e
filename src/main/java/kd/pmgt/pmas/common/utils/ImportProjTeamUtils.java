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
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * 项目成员导入工具类
 */
public class ImportProjTeamUtils {

    /**
     * 打开导入页面，关闭时回调 callbackId，返回上传文件地址
     */
    public static void openImportExcelPage(AbstractFormPlugin plugin, String formId, Map<String, Object> params,
        String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /** 必填列：姓名和角色 */
    public static List<String> getMustFillColumn() {
        return Arrays.asList("member", "role");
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
