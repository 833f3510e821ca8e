/* Stand-in for the host platform: fired before an operation runs, its source is the FormOperate. */
package kd.bos.form.events;

import java.util.EventObject;

public class InitOperateOptionEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public InitOperateOptionEventArgs(Object source) {
        super(source);
    }
}
