/*
 * Lookups and a picker filter for project team forms. It finds a user's department from the first
 * entry of the user record, finds the supplier linked to a business partner, and limits the
 * outsourced-unit picker to partners that some supplier references.
 */
package kd.pmgt.pmas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目团队帮助类
 */
public class ProjectTeamHelper {

    /**
     * 人员的行政组织（任职部门），无则返回空
     */
    public static DynamicObject getUserAdminOrgId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // Returns null when the user is missing or has no position rows.
        if (user == null || user.getDynamicObjectCollection("entryentity").isEmpty()) {
            return null;
        }
        // Only the first position row is used; departments on later rows are ignored.
        return user.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("dpt");
    }

    /**
     * 外协单位对应的供应商
     */
    public static DynamicObject getBizPartner(Object partnerId) {
        // Loads a supplier whose bizpartner matches, with only id and bizpartner populated.
        return BusinessDataServiceHelper.loadSingle("bd_supplier", "id,bizpartner",
            new QFilter[] {new QFilter("bizpartner", "=", partnerId)});
    }

    /**
     * 外协单位只能选择已关联供应商的商务伙伴
     */
    public static void beforeF7OutPartner(FormShowParameter showParameter) {
        // The picker's show parameter must be a ListShowParameter for the filter to be added
        // below.
        List<Object> partnerIds = new ArrayList<>();
        // A null filter reads every supplier. A partner linked to several suppliers is added once
        // per supplier.
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "bizpartner", null)) {
            partnerIds.add(supplier.get("bizpartner"));
        }
        ((ListShowParameter) showParameter).getListFilterParameter().getQFilters().add(new QFilter("id", "in", partnerIds));
    }
}
