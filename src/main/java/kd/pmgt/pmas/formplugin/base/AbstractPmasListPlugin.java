/*
 * Base list plugin that remembers the project or organization picked in the common filter in the
 * page cache, and gives every bill opened from the list a close callback so subclasses can react
 * when it closes.
 */
package kd.pmgt.pmas.formplugin.base;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 项目管理列表插件基类
 */
public abstract class AbstractPmasListPlugin extends AbstractListPlugin {

    // 常用过滤选中的项目（单个）、组织（单个）、项目集合
    private static final String PROJECTCACHE = "PROJECTCACHE";
    private static final String ORGCACHE = "ORGCACHE";
    private static final String CLICK_PROJECT_CACHE = "click_project_cache";

    // 列表打开的单据关闭后的回调标识
    private static final String CALLBACKKEY_ADDNEW = "project_addnew";

    /**
     * 常用过滤选择项目或组织后放入页面缓存：只选一个时为其 id，否则不缓存
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> commonFilter = args.getCurrentCommonFilter();
        if (commonFilter == null || commonFilter.get("FieldName") == null || commonFilter.get("FieldName").isEmpty()) {
            return;
        }
        // Only the first field of the common filter is read; its values are turned into strings,
        // blank entries are dropped and the rest are parsed as Long, so a non-numeric value throws
        // NumberFormatException.
        String fieldName = String.valueOf(commonFilter.get("FieldName").get(0));
        List<Long> ids = commonFilter.get("Value").stream().map(String::valueOf).filter(StringUtils::isNotBlank)
            .map(Long::valueOf).collect(Collectors.toList());
        // The cache key is chosen by field-name prefix, e.g. "project.name" maps to PROJECTCACHE
        // and "org" to ORGCACHE; any other field leaves the cache untouched.
        String key = fieldName.startsWith("project") ? PROJECTCACHE : fieldName.startsWith("org") ? ORGCACHE : null;
        if (key == null) {
            return;
        }
        // Exactly one id is cached; zero or several remove the key so an id from an earlier search
        // is not reused, e.g. values ["101", "", "102"] give ids [101, 102], clear PROJECTCACHE
        // and store [101,102] under the click cache.
        if (ids.size() == 1) {
            this.getPageCache().put(key, String.valueOf(ids.get(0)));
        } else {
            this.getPageCache().remove(key);
        }
        if (PROJECTCACHE.equals(key)) {
            this.getPageCache().put(CLICK_PROJECT_CACHE, SerializationUtils.toJsonString(ids));
        }
    }

    /**
     * 列表打开的单据带上关闭回调，子类据此刷新列表
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_ADDNEW));
    }
}
