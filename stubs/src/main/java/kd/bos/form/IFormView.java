/* Stand-in for the host platform: a form as its plug-ins see it. */
package kd.bos.form;

import java.util.Map;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IPageCache getPageCache();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showTipNotification(String message, int showTime);

    void download(String url);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    <T> T getService(Class<T> serviceClass);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

    void showConfirm(String message, java.util.List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener callBack, java.util.Map<Integer, String> buttonNames);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object returnData);

    /** Indexes controls added at runtime, so getControl finds them by key. */
    void createControlIndex(List<Control> controls);

    void cacheFormShowParameter();

    void close();
}
