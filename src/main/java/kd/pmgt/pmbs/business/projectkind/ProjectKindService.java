package kd.pmgt.pmbs.business.projectkind;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目分类服务
 */
public class ProjectKindService {

    /**
     * 组织有权使用的项目分类：由该组织或其上级组织创建的分类
     */
    public DynamicObject[] getAuthorizedProjectKindList(QFilter filter, Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null) {
            orgIds.add((Long) org.getPkValue());
            org = org.getDynamicObject("parent");
        }
        QFilter orgFilter = new QFilter("createorg", "in", orgIds);
        return BusinessDataServiceHelper.load("bd_projectkind", "id,number,name", new QFilter[] {orgFilter, filter});
    }
}
