/*
 * Turns the rows of any entity that match a filter into combo items for list filter drop-downs,
 * with each row's name as the shown text and its primary key, as text, as the value.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表常用过滤下拉项构建工具
 */
public class BuildCommonFilterList {

    /**
     * 按条件查询基础资料，每条记录一个下拉项：值为主键，显示名称
     */
    public static List<ComboItem> buildComboItem(String entityName, QFilter filter) {
        List<ComboItem> comboItems = new ArrayList<>();
        // Rows come back sorted by id, so the items keep that order.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,name", new QFilter[] {filter}, "id")) {
            comboItems.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return comboItems;
    }
}
