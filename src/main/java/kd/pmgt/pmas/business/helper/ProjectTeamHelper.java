package kd.pmgt.pmas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目团队帮助类
 */
public class ProjectTeamHelper {

    /**
     * 用户的行政组织：任职部门的第一个
     */
    public static DynamicObject getUserAdminOrgId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return null;
        }
        DynamicObjectCollection posts = user.getDynamicObjectCollection("entryentity");
        return posts.isEmpty() ? null : posts.get(0).getDynamicObject("dpt");
    }

    /**
     * 外部合作单位对应的商务伙伴
     */
    public static DynamicObject getBizPartner(Object partnerId) {
        DynamicObject partner = BusinessDataServiceHelper.loadSingle(partnerId, "bd_supplier");
        return partner == null ? null : partner.getDynamicObject("bizpartner");
    }

    /**
     * 外部合作单位只选已审核且可用的
     */
    public static void beforeF7OutPartner(FormShowParameter showParameter) {
        List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
    }
}
