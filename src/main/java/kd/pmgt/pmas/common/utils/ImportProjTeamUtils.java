package kd.pmgt.pmas.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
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
}
