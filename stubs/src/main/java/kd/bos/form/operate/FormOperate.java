/* Stand-in for the host platform: the operation a form runs, by its key and metadata type. */
package kd.bos.form.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.host.FormMetadata;

public class FormOperate {

    private final String operateKey;
    private final String type;
    private final IFormView view;
    private OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    /** The operation's parameters, such as "entityName". */
    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }

    public FormOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation's name as the form's metadata gives it under "operationNames", else its key. */
    public LocaleString getOperateName() {
        JSONObject names = FormMetadata.get(view.getFormShowParameter().getFormId()).getJson().getJSONObject("operationNames");
        return new LocaleString(names == null || names.getString(operateKey) == null ? operateKey : names.getString(operateKey));
    }
}
