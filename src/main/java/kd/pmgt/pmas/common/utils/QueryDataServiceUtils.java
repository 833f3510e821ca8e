package kd.pmgt.pmas.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具类
 */
public class QueryDataServiceUtils {

    /**
     * 按条件加载完整数据
     */
    public static DynamicObject[] loadDyn(String entity, String selectFields, QFilter[] filters) {
        return loadDyn(entity, selectFields, filters, null);
    }

    /**
     * 按条件加载完整数据，按排序字段排序
     */
    public static DynamicObject[] loadDyn(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters, orderBy);
    }
}
