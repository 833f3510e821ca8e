package kd.pmgt.pmas.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 项目管理列表插件基类
 */
public abstract class AbstractPmasListPlugin extends AbstractListPlugin {
}
