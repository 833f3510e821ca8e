package kd.pmgt.pmbs.business.helper.project;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;

/**
 * 项目权限过滤帮助类
 */
public class ProjectPermFilterHelper {

    /**
     * 列表中按该字段过滤的常用过滤列，无则返回空
     */
    public static CommonFilterColumn getOrgFilter(IListView listView, String fieldKey) {
        for (FilterColumn column : ((ListView) listView).getFilterColumns()) {
            if (column instanceof CommonFilterColumn && (column.getFieldName().equals(fieldKey) || column.getFieldName().startsWith(fieldKey + "."))) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }
}
