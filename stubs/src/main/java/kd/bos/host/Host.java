/*
 * Stand-in for the host platform: opens a form of this app by its key on the demo database, as the
 * host does when a user opens it, and hands back its view to act on and read back.
 */
package kd.bos.host;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Host {

    /** Starts again from the demo database and its current user. */
    public static void reset() {
        DataStore.reset();
        RequestContext.reset();
    }

    public static FormView open(FormShowParameter parameter, FormView parentView) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parentView)
            : new BillView(parameter, parentView);
        view.open();
        return view;
    }

    /** Opens a form new. */
    public static FormView open(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens a bill's record for edit. */
    public static FormView open(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.EDIT);
        return open(parameter, null);
    }

    /** Opens the list of a bill or basedata. */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(billFormId);
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter, null);
    }
}
