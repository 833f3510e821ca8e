/*
 * Stand-in for the host platform: a form built from its metadata. It creates the plug-ins the
 * metadata names, fires their events in the host's order, runs operations by their metadata type,
 * opens child forms, and keeps what it showed (messages, confirms, child forms) for the caller.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.FormMetadata;
import kd.bos.host.Host;
import kd.bos.host.QueryEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final FormMetadata metadata;
    protected final FormView parentView;
    protected final BillModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> childViews = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private Object[] confirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormView parentView, boolean list) {
        this.parameter = parameter;
        this.parentView = parentView;
        this.metadata = FormMetadata.get(parameter.getFormId());
        for (String className : metadata.getPlugins(list)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create the plug-in " + className, e);
            }
        }
        this.model = new BillModel(entityType(), this);
    }

    /** The type of the form's data: the metadata's, or the one a plug-in builds from it. */
    private MainEntityType entityType() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
        each(p -> {
            p.setView(this);
            p.getEntityType(args);
        });
        return args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
    }

    /** Fires the opening events in the host's order: new data, or the record of the pkId. */
    public void open() {
        EventObject e = new EventObject(this);
        each(p -> p.setView(this));
        each(AbstractFormPlugin::initialize);
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        each(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        each(p -> p.registerListener(e));
        loadData();
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
    }

    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (!DynamicObject.isEmptyId(pkId) && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            model.setDataEntity(DataStore.copy(metadata.getEntityKey(), pkId));
            // a copy is a new bill: it holds a primary key of its own from the start
            model.getDataEntity().setPkValue(DataStore.newId());
        } else if (!DynamicObject.isEmptyId(pkId)) {
            model.setDataEntity(DataStore.load(metadata.getKey(), pkId));
            each(p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            each(p -> p.createNewData(args));
            model.setDataEntity(args.getDataEntity() != null ? (DynamicObject) args.getDataEntity()
                : new DynamicObject(model.getDataEntityType()));
            if (DynamicObject.isEmptyId(model.getDataEntity().getPkValue())) {
                // a new bill holds its primary key from the start; it is stored under it when saved
                model.getDataEntity().setPkValue(DataStore.newId());
            }
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : model.getDataEntityType().getProperties()) {
                if (property instanceof BasedataProp && ((BasedataProp) property).getDefaultId() != null) {
                    model.getDataEntity().set(property.getName(), ((BasedataProp) property).getDefaultId());
                }
            }
            String mainOrg = metadata.getJson().getString("mainOrg");
            if (mainOrg != null) {
                // a new bill's main org is the current org
                model.getDataEntity().set(mainOrg, RequestContext.get().getOrgId());
            }
            // a bill made under a list's tree node (parameter "groupId") starts in that group
            String groupField = metadata.getJson().getString("group");
            Object groupId = parameter.getCustomParam("groupId");
            if (groupField != null && groupId != null) {
                model.beginInit();
                model.setValue(groupField, groupId);
                model.endInit();
            }
            // a form that shows another entity's records gives its own defaults (such as the kind of the record)
            com.alibaba.fastjson.JSONObject defaults = metadata.getJson().getJSONObject("defaults");
            for (String field : defaults == null ? new java.util.HashSet<String>() : defaults.keySet()) {
                model.getDataEntity().set(field, defaults.get(field));
            }
            // the host fires the new-data event from the model, in init: values set there fire no change events
            EventObject created = new EventObject(model);
            model.beginInit();
            each(p -> p.afterCreateNewData(created));
            model.endInit();
        }
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public void fireBeforePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.beforePropertyChanged(args));
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        showingBizError(() -> each(p -> p.propertyChanged(args)));
    }

    /** Runs the action; a business error stops it and the host shows its message, given back (else null). */
    private String showingBizError(Runnable action) {
        try {
            action.run();
            return null;
        } catch (KDBizException ex) {
            messages.add(ex.getMessage());
            return ex.getMessage();
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.computeIfAbsent(key, k -> {
            Control created = createControl(k);
            created.setKey(k);
            created.setView(this);
            return created;
        });
        OnGetControlArgs args = new OnGetControlArgs(this, key, control);
        each(p -> p.onGetControl(args));
        if (args.getControl() != control) {
            controls.put(key, args.getControl());
        }
        return (T) args.getControl();
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            item.setView(this);
            controls.put(item.getKey(), item);
        }
    }

    /** The stand-in keeps the show parameter itself, so it stays as the plug-ins changed it. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** The client metadata of the controls the plug-ins added as the form loaded. */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    protected Control createControl(String key) {
        String kind = metadata.getControlKind(key);
        if ("tab".equals(kind)) {
            return new Tab();
        }
        if ("container".equals(kind)) {
            return new Container();
        }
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
        if (property instanceof DynamicProperty && "date".equals(((DynamicProperty) property).getKind())) {
            return new DateEdit();
        }
        if (property instanceof DynamicProperty && "text".equals(((DynamicProperty) property).getKind())) {
            return new TextEdit();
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
        // a form with plug-ins, or a dialog ("form") of this app, opens as a child the caller can close with data
        FormMetadata child = FormMetadata.exists(parameter.getFormId()) ? FormMetadata.get(parameter.getFormId()) : null;
        if (child != null && (!child.getPlugins(parameter instanceof ListShowParameter).isEmpty() || "form".equals(child.getType()))) {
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
    public void showSuccessNotification(String message, Integer showTime) {
        // The display time is ignored in this stub, which only records the message; the platform
        // keeps the notification on screen for that time.
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, int showTime) {
        // As above, the display time is ignored here and only the message text is kept.
        messages.add(message);
    }

    @Override
    public void download(String url) {
        // The URL is only recorded in this stub; the platform sends it to the client, which starts
        // the download.
        downloads.add(url);
    }

    /** The files the form gave the user to download, in order. */
    public List<String> getDownloads() {
        return downloads;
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
        showConfirm(message, null, options, null, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, confirmTypes, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        // Only the message, callback and custom value are kept in this stub; the detail, options,
        // confirm type and button names are ignored. A second confirm replaces the first, so only
        // the latest one can be answered.
        confirm = new Object[] {message, callBack, customValue};
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, confirmTypes, callBack, buttonNames, null);
    }

    /** The stand-in has no client to show a control's changed metadata on. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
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
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, methodName, args) -> clientCalls.add(new Object[] {key, methodName, args});
        }
        // Only IClientViewProxy is served in this stub, and it records each call. Every other
        // service class gives null here, unlike the platform, which hands back its own services.
        return null;
    }

    /** The client methods of controls the form called: key, method name, arguments. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    /** The host's part: a user types a value into a field (of the row); unless a plug-in cancels, it reaches the model. */
    public void postBack(String key, Object value, int rowIndex) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(this, key, value, rowIndex);
        each(p -> p.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            model.setValue(key, value, rowIndex);
        }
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
        initOperateOption(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        OperationResult result = new OperationResult();
        String error = showingBizError(() -> each(p -> p.beforeDoOperation(before)));
        if (error != null) {
            before.setCancel(true);
            before.setCancelMessage(error);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        String failure = showingBizError(() -> runOperation(operate, result));
        if (failure != null) {
            result.setSuccess(false);
            result.setMessage(failure);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    /** Lets the plug-ins set the options of the operation about to run. */
    protected void initOperateOption(FormOperate operate) {
        InitOperateOptionEventArgs args = new InitOperateOptionEventArgs(operate);
        each(p -> p.initOperateOption(args));
    }

    protected FormOperate createOperate(String operateKey, String type) {
        return new FormOperate(operateKey, type, this);
    }

    /** Runs the operation's effect by its metadata type, after the operation plug-in it names. */
    protected void runOperation(FormOperate operate, OperationResult result) {
        String parameter = metadata.getOperationPlugin(operate.getOperateKey());
        switch (operate.getType()) {
            case "newentry":
                ((EntryGrid) getControl(parameter)).getEntryState().getState().put("row", model.createNewEntryRow(parameter));
                return;
            case "deleteentry":
                int[] rows = ((EntryGrid) getControl(parameter)).getSelectRows();
                model.deleteEntryRows(parameter, rows.length > 0 ? rows : new int[] {model.getEntryCurrentRowIndex(parameter)});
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
                // reloads the stored bill and binds it again, as opening it does
                DynamicObject stored = DataStore.load(metadata.getKey(), model.getDataEntity().getPkValue());
                if (stored != null) {
                    EventObject e = new EventObject(this);
                    model.setDataEntity(stored);
                    each(p -> p.afterLoadData(e));
                    each(p -> p.beforeBindData(e));
                    each(p -> p.afterBindData(e));
                }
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
                    // the host stamps when and by whom, where the entity has those fields
                    if (data.containsProperty("auditdate")) {
                        data.set("auditdate", new Date());
                    }
                    if (data.containsProperty("auditor")) {
                        data.set("auditor", RequestContext.get().getCurrUserId());
                    }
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
        if (!result.getSuccessPkIds().isEmpty()) {
            // what was stored is no longer a change
            model.setDataChanged(false);
        }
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
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parentView != null && callBack != null) {
            parentView.fireClosedCallBack(this, callBack, returnData);
        }
    }

    /**
     * The host's part: a form this one showed closes with data; fires its callback, or closes the
     * child view when the form is one of this app. Rows picked in a list must be ones it offers.
     */
    public void closeShownForm(FormShowParameter shown, Object returnData) {
        if (shown instanceof ListShowParameter && returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                QueryEngine.checkOffered((ListShowParameter) shown, row.getPrimaryKeyValue());
            }
        }
        for (FormView child : childViews) {
            if (child.getFormShowParameter() == shown) {
                child.returnDataToParent(returnData);
                child.close();
                return;
            }
        }
        if (shown.getCloseCallBack() != null) {
            fireClosedCallBack(shown, shown.getCloseCallBack(), returnData);
        }
    }

    /** A child form (of this app or another) closed with the data: the callback's plug-in hears it. */
    public void fireClosedCallBack(Object source, CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(source, callBack.getActionId(), returnData);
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
