/*
 * Stand-in for the host platform: a form built from its metadata. It creates the plug-ins the
 * metadata names, fires their events in the host's order, runs operations by their metadata type,
 * opens child forms, and keeps what it showed (messages, confirms, child forms) for the caller.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.FormMetadata;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final FormMetadata metadata;
    protected final FormView parentView;
    protected final BillModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> childViews = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private Object[] confirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormView parentView, boolean list) {
        this.parameter = parameter;
        this.parentView = parentView;
        this.metadata = FormMetadata.get(parameter.getFormId());
        this.model = new BillModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()), this);
        for (String className : metadata.getPlugins(list)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create the plug-in " + className, e);
            }
        }
    }

    /** Fires the opening events in the host's order: new data, or the record of the pkId. */
    public void open() {
        EventObject e = new EventObject(this);
        each(p -> p.setView(this));
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
        loadData();
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
    }

    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (!DynamicObject.isEmptyId(pkId)) {
            model.setDataEntity(DataStore.load(metadata.getKey(), pkId));
            each(p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            each(p -> p.createNewData(args));
            model.setDataEntity(args.getDataEntity() != null ? (DynamicObject) args.getDataEntity()
                : new DynamicObject(model.getDataEntityType()));
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : model.getDataEntityType().getProperties()) {
                if (property instanceof BasedataProp && ((BasedataProp) property).getDefaultId() != null) {
                    model.getDataEntity().set(property.getName(), ((BasedataProp) property).getDefaultId());
                }
            }
            // a form that shows another entity's records gives its own defaults (such as the kind of the record)
            com.alibaba.fastjson.JSONObject defaults = metadata.getJson().getJSONObject("defaults");
            for (String field : defaults == null ? new java.util.HashSet<String>() : defaults.keySet()) {
                model.getDataEntity().set(field, defaults.get(field));
            }
            each(p -> p.afterCreateNewData(e));
        }
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void fireBeforePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.beforePropertyChanged(args));
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        try {
            each(p -> p.propertyChanged(args));
        } catch (KDBizException ex) {
            // the host stops the change's handling and shows the error
            messages.add(ex.getMessage());
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = createControl(k);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    protected Control createControl(String key) {
        Object property = model.getProperty(key);
        if (property instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty("pid") != null
                ? new TreeEntryGrid() : new EntryGrid();
        }
        if (property instanceof DynamicProperty && ((DynamicProperty) property).isNumeric()) {
            return new AmountEdit();
        }
        if (property != null) {
            return new FieldEdit();
        }
        return new Control();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (FormMetadata.exists(parameter.getFormId()) && !FormMetadata.get(parameter.getFormId()).getPlugins(parameter instanceof ListShowParameter).isEmpty()) {
            childViews.add(Host.open(parameter, this));
        }
    }

    /** Every form this one asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The child forms of this app that this one opened, in order. */
    public List<FormView> getChildViews() {
        return childViews;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    /** Every message, tip and notification the form showed, in order. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirm = new Object[] {message, callBack, null};
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
        showConfirm(message, options, callBack);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** Every file the form handed the user to download, in order. */
    public List<String> getDownloads() {
        return downloads;
    }

    /** The host's part: the user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] open = confirm;
        confirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener) open[1];
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) open[2]);
        each(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(event);
            }
        });
    }

    public String getConfirmMessage() {
        return confirm == null ? null : (String) confirm[0];
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = metadata.getOperationType(operateKey);
        if (type == null) {
            throw new IllegalArgumentException("The form " + metadata.getKey() + " has no operation " + operateKey);
        }
        FormOperate operate = createOperate(operateKey, type);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        try {
            runOperation(operate, result);
        } catch (KDBizException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            messages.add(ex.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    protected FormOperate createOperate(String operateKey, String type) {
        return new FormOperate(operateKey, type, this);
    }

    /** Runs the operation's effect by its metadata type, after the operation plug-in it names. */
    protected void runOperation(FormOperate operate, OperationResult result) {
        String parameter = metadata.getOperationPlugin(operate.getOperateKey());
        switch (operate.getType()) {
            case "newentry":
                model.createNewEntryRow(parameter);
                return;
            case "deleteentry":
                model.deleteEntryRow(parameter, model.getEntryCurrentRowIndex(parameter));
                return;
            case "close":
                close();
                return;
            case "moveentryup":
                model.moveEntryRowsUp(parameter, ((EntryGrid) getControl(parameter)).getSelectRows());
                return;
            case "moveentrydown":
                model.moveEntryRowsDown(parameter, ((EntryGrid) getControl(parameter)).getSelectRows());
                return;
            case "refresh":
                model.setDataEntity(DataStore.load(metadata.getKey(), model.getDataEntity().getPkValue()));
                return;
            default:
                break;
        }
        DynamicObject[] dataEntities = operationData();
        if (parameter != null) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(parameter).getDeclaredConstructor().newInstance();
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operate.getOperateKey(), dataEntities));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create the operation plug-in " + parameter, e);
            }
        }
        for (DynamicObject data : dataEntities) {
            switch (operate.getType()) {
                case "submit":
                    data.set("billstatus", "B");
                    break;
                case "audit":
                    data.set("billstatus", "C");
                    break;
                case "unaudit":
                    data.set("billstatus", "A");
                    break;
                case "delete":
                    DataStore.delete(metadata.getEntityKey(), data.getPkValue());
                    continue;
                default:
                    continue;
            }
            result.getSuccessPkIds().add(DataStore.save(data));
        }
        if ("save".equals(operate.getType())) {
            result.getSuccessPkIds().add(DataStore.save(model.getDataEntity()));
        }
        model.setDataChanged(false);
    }

    /** The data entities an operation works on: the form's own. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        if (parentView != null) {
            parentView.fireClosedCallBack(parameter, returnData);
        }
    }

    /** The host's part: a form this one showed (another app's form, or an F7 list) closes with data. */
    public void returnFromShownForm(FormShowParameter shown, Object data) {
        fireClosedCallBack(shown, data);
    }

    private void fireClosedCallBack(FormShowParameter shown, Object data) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        each(p -> {
            if (callBack.getPlugin() == p || callBack.getPlugin() instanceof String && p.getClass().getName().equals(callBack.getPlugin())) {
                p.closedCallBack(event);
            }
        });
    }

    public boolean isClosed() {
        return closed;
    }
}
