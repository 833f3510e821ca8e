package kd.pmgt.pmas.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具类：按条件或主键加载完整的数据包，无数据时返回空数组
 */
public class QueryDataServiceUtils {

    public static DynamicObject[] loadDyn(String entityName, String fields, QFilter[] filters) {
        return loadDyn(entityName, fields, filters, null);
    }

    public static DynamicObject[] loadDyn(String entityName, String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, fields, filters, orderBy);
    }

    public static DynamicObject[] loadDyn(Object[] pks, MainEntityType entityType) {
        return BusinessDataServiceHelper.load(pks, entityType);
    }
}
