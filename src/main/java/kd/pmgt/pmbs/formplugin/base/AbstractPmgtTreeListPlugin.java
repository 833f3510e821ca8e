package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 项目管理树形列表插件基类
 */
public abstract class AbstractPmgtTreeListPlugin extends AbstractListPlugin {
}
