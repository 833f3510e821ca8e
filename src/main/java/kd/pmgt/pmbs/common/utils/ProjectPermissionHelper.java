package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /**
     * 组织所在的组织体系模式：按参数取组织视图（如 orgseparate 为行政组织分离模式）
     */
    public static String getPatternIdByParam(Long orgId, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value",
            new QFilter[] {new QFilter("key", "=", paramKey)});
        return param == null ? "" : param.getString("value");
    }

    /**
     * 组织及其所有下级中属于该组织类型的组织
     */
    public static List<Long> getAllSubOrgUnitsByPattern(String patternId, List<Long> orgIds, String orgType) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            addSubOrgs(orgId, orgType, result);
        }
        return result;
    }

    private static void addSubOrgs(long orgId, String orgType, List<Long> result) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null || result.contains(orgId)) {
            return;
        }
        if (orgType.equals(org.getString("orgtype"))) {
            result.add(orgId);
        }
        for (DynamicObject child : BusinessDataServiceHelper.load("bos_org", "id",
            new QFilter[] {new QFilter("parent", "=", orgId)})) {
            addSubOrgs(child.getLong("id"), orgType, result);
        }
    }

    /**
     * 用户在该单据权限项上有权的组织
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum,
        String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        filter.and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        for (DynamicObject perm : QueryServiceHelper.query("perm_userperm", "org", new QFilter[] {filter})) {
            orgIds.add(perm.getLong("org"));
        }
        return orgIds;
    }

    /**
     * 单据操作对应的权限项（id、permName），无权限项时为空
     */
    public static Map<String, Object> getPermObj(String formId, String operateKey) {
        Map<String, Object> permObj = new HashMap<>();
        DynamicObject item = QueryServiceHelper.queryOne("perm_formoperate", "permitem,permname",
            new QFilter[] {new QFilter("entity", "=", formId), new QFilter("operate", "=", operateKey)});
        if (item != null) {
            permObj.put("id", item.getString("permitem"));
            permObj.put("permName", item.getString("permname"));
        }
        return permObj;
    }
}
