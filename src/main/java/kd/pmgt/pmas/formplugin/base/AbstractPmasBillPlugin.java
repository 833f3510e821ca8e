/*
 * Base bill plugin that listens for clicks and F7 selection; the F7 hook does nothing here, so
 * subclasses override it only when needed.
 */
package kd.pmgt.pmas.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 项目管理单据插件基类
 */
public abstract class AbstractPmasBillPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
