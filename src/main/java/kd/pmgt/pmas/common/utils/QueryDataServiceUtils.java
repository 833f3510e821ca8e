/*
 * Thin wrappers around BusinessDataServiceHelper.load that return complete data packages, either
 * by filter with an optional sort and row cap or by primary keys with an entity type; the filter
 * overloads all funnel into the four-argument version.
 */
package kd.pmgt.pmas.common.utils;

import java.util.Arrays;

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

    /**
     * 按排序取前 top 条
     */
    public static DynamicObject[] loadDyn(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] dyns = loadDyn(entityName, fields, filters, orderBy);
        // The cap is applied after every match is loaded, e.g. 10 rows with top 3 give the first 3
        // in orderBy order; a top of at least the row count returns the loaded array itself.
        return dyns.length > top ? Arrays.copyOf(dyns, top) : dyns;
    }

    public static DynamicObject[] loadDyn(Object[] pks, MainEntityType entityType) {
        return BusinessDataServiceHelper.load(pks, entityType);
    }
}
