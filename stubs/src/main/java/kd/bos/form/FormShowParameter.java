/* Stand-in for the host platform: what form to open, with its custom params, status and callback. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.FormMetadata;

public class FormShowParameter {

    private String formId;
    private String caption;
    private String appId;
    private final Map<String, Object> customParams = new HashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public int getStatusValue() {
        return status.getValue();
    }

    /** The form's name: its caption, else the name its metadata gives. */
    public String getFormName() {
        return caption != null || !FormMetadata.exists(formId) ? caption
            : FormMetadata.get(formId).getJson().getString("name");
    }

    /**
     * A parameter from a map: "formId" names the form, "pkId" opens that bill's record, the map under
     * "customParams" and every other key become custom params.
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter;
        if (map.get("pkId") != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(map.get("pkId"));
            bill.setStatus(OperationStatus.EDIT);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId((String) map.get("formId"));
        map.forEach((key, value) -> {
            if ("customParams".equals(key) && value instanceof Map) {
                parameter.setCustomParams((Map<String, Object>) value);
            } else if (!"formId".equals(key) && !"pkId".equals(key)) {
                parameter.setCustomParam(key, value);
            }
        });
        return parameter;
    }
}
