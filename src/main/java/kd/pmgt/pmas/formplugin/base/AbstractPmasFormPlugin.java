package kd.pmgt.pmas.formplugin.base;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目管理动态表单插件基类
 */
public abstract class AbstractPmasFormPlugin extends AbstractFormPlugin implements ClickListener {
}
