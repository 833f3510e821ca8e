/* Stand-in for the host platform: lets plug-ins set the options of an operation about to run. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class InitOperateOptionEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public InitOperateOptionEventArgs(FormOperate source) {
        super(source);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return ((FormOperate) getSource()).getListSelectedData();
    }
}
