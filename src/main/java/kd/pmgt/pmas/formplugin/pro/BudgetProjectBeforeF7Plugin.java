/*
 * Lets the user pick a budget project by clicking the budget project name field on either a
 * project approval bill or a project execution status bill. The click handler finds the project
 * approval: the bill itself when it is pmas_pro_approval, or the approval of the chosen project
 * for pmsc_projectexecstatus. It serializes that approval to JSON and opens the eb_singletreef7
 * form as a fixed-size modal with a close callback. When the modal closes, the first selected
 * row's number, name and primary key are written into the three budget project fields.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.pmgt.pmas.formplugin.base.AbstractPmasFormPlugin;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class BudgetProjectBeforeF7Plugin extends AbstractPmasFormPlugin implements ClickListener {

    /**
     * Field keys for the selected budget project; the name field doubles as the clickable control.
     */
    private static final String  KEY_BUDGETPRO = "budgetpro";
    private static final String  KEY_BUDGETPRONAME = "budgetproname";
    private static final String  KEY_BUDGETPRONUMBER = "budgetpronumber";
    /**
     * Action id that ties the modal's close callback back to this picker.
     */
    private static final String CALLBACK_BUDGETPROJECTLIST = "budgetprojectlistcallback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_BUDGETPRONAME});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (!KEY_BUDGETPRONAME.equals(source.getKey())){
            return;
        }

        // Parameter map for createFormShowParameter; "formId" selects the form that opens.
        HashMap<String, Object> map = new HashMap<>();
        map.put("formId", "eb_singletreef7");

        IDataModel model = this.getModel();
        DynamicObjectType dt = model.getDataEntity().getDynamicObjectType();
        DynamicObject projectApp = null;
        // Detects which bill hosts the plugin by comparing its entity type with the registered
        // metadata of each supported bill.
        if (EntityMetadataCache.getDataEntityType("pmas_pro_approval").equals(dt)) {
            projectApp = model.getDataEntity(true);
        } else if (EntityMetadataCache.getDataEntityType("pmsc_projectexecstatus").equals(dt)) {
            DynamicObject project = (DynamicObject) model.getValue("project");
            // On the execution status bill, the approval is looked up through the bill's "project"
            // value.
            projectApp = BudgetCtrlHelper.getProjectApproval(project);
        }
        // Any other bill type, or a project with no approval, opens nothing.
        if (projectApp == null){
            return;
        }
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(projectApp.getDynamicObjectType());
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
        dcJsonSerializer.setIsLocaleValueFull(true);
        // The binder is shared with the serializer and set before serializeToString runs, so
        // non-database properties are included along with full multilingual values.
        binder.setOnlyDbProperty(false);
        map.put("dynamicObject", dcJsonSerializer.serializeToString(projectApp, null));
        //弹窗实例化
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        // Tells the popup which bill and field it is serving; "isMul" false requests a single
        // selection.
        showParameter.setCustomParam("billNumber", "pmas_pro_approval");
        showParameter.setCustomParam("fieldNumber", KEY_BUDGETPRONAME);
        showParameter.setCustomParam("isMul", false);

        CloseCallBack ccb = new CloseCallBack(this, CALLBACK_BUDGETPROJECTLIST);
        showParameter.setCloseCallBack(ccb);
        // Modal with an inline 960 by 550 pixel size.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("550px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A cancelled or empty selection leaves the budget project fields unchanged.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        // The action id is checked because this callback receives every close callback the form
        // registers.
        if (actionId.equals(CALLBACK_BUDGETPROJECTLIST)) {
            // Only the first row is used, in line with the single-selection request.
            ListSelectedRow row = returnData.get(0);
            getModel().setValue(KEY_BUDGETPRONUMBER, row.getNumber());
            getModel().setValue(KEY_BUDGETPRONAME, row.getName());
            getModel().setValue(KEY_BUDGETPRO, row.getPrimaryKeyValue());
        }
    }
}
