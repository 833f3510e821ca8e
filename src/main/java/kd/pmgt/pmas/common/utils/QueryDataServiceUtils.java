package kd.pmgt.pmas.common.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具类：按条件加载完整的数据包
 */
public class QueryDataServiceUtils {

    public static DynamicObject[] loadDyn(String entity, String selectFields, QFilter[] filters) {
        return loadDyn(entity, selectFields, filters, null);
    }

    public static DynamicObject[] loadDyn(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters, orderBy);
    }

    /**
     * 按排序取前 top 条
     */
    public static DynamicObject[] loadDyn(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] dyns = loadDyn(entity, selectFields, filters, orderBy);
        return dyns.length > top ? Arrays.copyOf(dyns, top) : dyns;
    }
}
