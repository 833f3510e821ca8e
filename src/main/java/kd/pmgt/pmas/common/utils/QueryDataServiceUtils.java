package kd.pmgt.pmas.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具类
 */
public class QueryDataServiceUtils {

    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters) {
        return loadDyn(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] found = loadDyn(entityName, selectFields, filters, orderBy);
        return top > 0 && found.length > top ? java.util.Arrays.copyOf(found, top) : found;
    }
}
