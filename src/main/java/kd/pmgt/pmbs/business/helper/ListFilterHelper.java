/*
 * Limits project-kind choices in list filters to the kinds authorized for the current
 * organization, both in the common-filter combo and in the filter F7. Both entry points build the
 * same "id in" filter through getAuthorizedKindFilter, which queries again on every call.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

/**
 * 列表过滤帮助类
 */
public class ListFilterHelper {

    /**
     * 项目分类常用过滤只列出当前组织可用的项目分类
     */
    public static void projectKindeFilter(FilterContainerInitArgs args, String fieldName) {
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Only the column whose field name matches exactly gets its combo items replaced, and
            // that column is cast to CommonFilterColumn.
            if (fieldName.equals(filterColumn.getFieldName())) {
                ((CommonFilterColumn) filterColumn).setComboItems(
                    BuildCommonFilterList.buildComboItem("bd_projectkind", getAuthorizedKindFilter()));
            }
        }
    }

    /**
     * 项目分类过滤 F7 只列出当前组织可用的项目分类
     */
    public static void beforeProjectKindSelect(BeforeFilterF7SelectEvent event) {
        event.getQfilters().add(getAuthorizedKindFilter());
    }

    private static QFilter getAuthorizedKindFilter() {
        // The org comes from the request context and the first argument is passed as null; the
        // primary keys of the returned kinds are collected into a set.
        Set<Object> ids = Arrays.stream(new ProjectKindService().getAuthorizedProjectKindList(null, RequestContext.get().getOrgId()))
            .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }
}
