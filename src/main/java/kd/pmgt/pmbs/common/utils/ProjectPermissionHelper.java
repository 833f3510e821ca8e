package kd.pmgt.pmbs.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /**
     * 列表筛选方案（常用过滤字段）与上次相比是否变化，结果写入页面缓存
     */
    public static void validateFilterModeChange(AbstractListPlugin plugin) {
        IPageCache pageCache = plugin.getView().getPageCache();
        String mode = ((ListView) plugin.getView()).getFilterColumns().stream().map(c -> c.getFieldName()).collect(Collectors.joining(","));
        String oldMode = pageCache.get("ProjectSysParamPermListPlugin_mode");
        pageCache.put("ProjectSysParamPermListPlugin_mode", mode);
        pageCache.put("ProjectSysParamPermListPlugin_mode_isChange", String.valueOf(oldMode != null && !oldMode.equals(mode)));
    }

    /**
     * 用户有权的组织：其任职组织及下级组织
     */
    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId, String entityNum, String permItemId) {
        return UserOrgRangeHelper.getUserOrgRanges(Long.parseLong(userId));
    }
}
