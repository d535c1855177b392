package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormController;

/**
 * Stand-in for the host platform: an open form, with its plug-ins (from the metadata), data model and controls.
 * What it sends to the client goes to the client log as "formId action [key] [value]".
 */
public class FormView implements IBillView, IListView {
    final Metadata meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final DataModel model = new DataModel(this);
    final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Object returnData;
    private ConfirmCallBackListener confirm;
    /** The pk of the stored entity the form shows, or null for new data (a bill opened ADDNEW on a pk is new data). */
    private Object pkId;
    private final IPageCache pageCache = new MapPageCache();
    /** The fields a plug-in marked must-input. */
    private final java.util.Set<String> mustInput = new java.util.LinkedHashSet<>();

    FormView(Metadata meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.pkId = parameter instanceof BillShowParameter && parameter.getStatus() != OperationStatus.ADDNEW
                ? ((BillShowParameter) parameter).getPkId() : null;
    }

    public static FormView of(IFormView view) {
        return (FormView) view;
    }

    /** The client sent an event from a custom control (or the page that holds the form, by a key of its own). */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        CustomEventArgs args = new CustomEventArgs(control != null ? control : this, key, eventName, eventArgs);
        plugins.forEach(plugin -> plugin.customEvent(args));
    }

    /** The client posts a field's value back: the plug-ins may cancel it, else the model takes it. */
    public void postBack(String key, Object value, int row) {
        model.focusRow(key, row);
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(this, key, value);
        plugins.forEach(plugin -> plugin.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    /** A plug-in marks a field must-input, or no longer. */
    public void setMustInput(String key, boolean must) {
        if (must) {
            mustInput.add(key);
        } else {
            mustInput.remove(key);
        }
        send("setMustInput", key, must);
    }

    /** The request ends. */
    void destory() {
        plugins.forEach(IFormPlugin::destory);
    }

    /**
     * Sends something to the client; the value is written as the request ends, as the response carries it (a data
     * entity as its pk).
     */
    public void send(String action, String key, Object value) {
        Host.log(() -> meta.id + " " + action + (key == null ? "" : " " + key)
                + (value == null ? "" : " " + JSON.toJSONString(value instanceof DynamicObject
                ? ((DynamicObject) value).getPkValue() : value)));
    }

    /** Creates the plug-ins and runs the events of a form that opens, on new data or on its stored entity. */
    void open() {
        List<String> classNames = new ArrayList<>(meta.plugins());
        if (parameter instanceof ListShowParameter) {
            classNames.addAll(Metadata.get(((ListShowParameter) parameter).getBillFormId()).listPlugins());
        }
        for (String className : classNames) {
            IFormPlugin plugin = Host.create(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(e));
        Toolbar main = meta.control("tbmain") == null ? null : getControl("tbmain");
        plugins.stream().filter(plugin -> main != null && (plugin instanceof AbstractBillPlugIn || plugin instanceof AbstractListPlugin))
                .forEach(plugin -> main.addItemClickListener((AbstractFormPlugin) plugin));
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            BillList list = getControl("billlistap");
            list.setBillFormId(listParameter.getBillFormId());
            list.setQueryFilterParameter(listParameter.getListFilterParameter());
            for (Object pk : listParameter.getSelectedRows()) {
                if (pk != null) {
                    list.getSelectedRows().add(new ListSelectedRow(pk));
                }
            }
            if (listParameter.isLookUp()) {
                getControl("btnok").addClickListener(click -> {
                    ListSelectedRowCollection picked = new ListSelectedRowCollection();
                    picked.addAll(list.getSelectedRows());
                    returnDataToParent(picked);
                    close();
                });
            }
            plugins.stream().filter(plugin -> plugin instanceof AbstractListPlugin)
                    .forEach(plugin -> list.addHyperClickListener((AbstractListPlugin) plugin));
        }
        Object copied = parameter instanceof BillShowParameter && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))
                ? ((BillShowParameter) parameter).getPkId() : null;
        if (pkId == null && copied != null) {
            loadCopy(Store.load(meta.id, copied));
        } else if (pkId == null) {
            model.createNewData();
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
            model.setDataChanged(false);
            bindData();
        } else {
            reload();
        }
    }

    /** Loads the stored entity again and binds it. */
    private void reload() {
        DynamicObject stored = Store.load(meta.id, pkId);
        if (stored == null) {
            throw new IllegalArgumentException("no " + meta.id + " stored with pk " + pkId);
        }
        model.load(stored);
        model.setDataChanged(false);
        bindData();
    }

    /** Binds the data: beforeBindData, the controls' own data (lists, filters) in the metadata's order, afterBindData. */
    private void bindData() {
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        meta.controlKeys().forEach(key -> getControl(key).bindData());
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    public String getFormId() {
        return meta.id;
    }

    public boolean isOpen() {
        return Host.VIEWS.get(getPageId()) == this;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control by key: of the class the metadata names; a field without one gets a plain control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject config = meta.control(key);
            String className = config == null ? null : config.getString("class");
            if (className == null && meta.field(key) == null) {
                return null;
            }
            control = Host.create(className == null ? Control.class.getName() : className);
            control.setKey(key);
            control.setView(this);
            if (control instanceof BillList) {
                ((BillList) control).setBillFormId(config.getString("entity"));
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        Host.open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
        send("returnDataToParent", null, returnData);
    }

    /**
     * Closes the form; the parent's plug-in named by the call back gets closedCallBack with the returned data, or,
     * when the call back names an ICloseCallBack class, a new one of it does.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(before));
        Host.VIEWS.remove(getPageId());
        send("close", null, null);
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.pageRelease(e));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            Object listener = callBack.getListener();
            if (listener instanceof String && Host.create((String) listener) instanceof ICloseCallBack) {
                ICloseCallBack target = Host.create((String) listener);
                target.closedCallBack(new ClosedCallBackEvent(new FormController(parent), callBack.getActionId(), returnData));
            } else {
                new FormViewPluginProxy(parent, parent.plugins).fireClosedCallBack(callBack, returnData);
            }
        }
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        send("setBillStatus", null, status);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        send("setEnable", String.join(",", keys), enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        send("setEnable", String.join(",", keys) + "[" + row + "]", enable);
    }

    @Override
    public FormView getView(String pageId) {
        return Host.view(pageId);
    }

    /** Every page's actions reach the one client log as they are sent; nothing is left to hand on. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The form's services: its plug-in proxy. */
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return type.cast((IClientViewProxy) (name, arg) -> send("addAction", name, arg));
        }
        return type == FormViewPluginProxy.class ? type.cast(new FormViewPluginProxy(this, plugins)) : null;
    }

    /**
     * Runs a form operation: beforeDoOperation (a plug-in may cancel it), what its type does (save, delete and
     * statusconvert run on the server with their operation plug-ins, refresh loads the stored data again, newentry
     * and deleteentry add a row to their entry or delete its focused one, moveentryup and moveentrydown move that row,
     * a list's copy opens the selected row's copy, a bill's copy makes its data new data; a list runs its entity's
     * other operations on its selected rows), then afterDoOperation. The result goes to the client. A form's save
     * that leaves a must-input field empty is refused before any of it.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        JSONObject own = meta.json.getJSONObject("operations");
        boolean list = parameter instanceof ListShowParameter && (own == null || !own.containsKey(operationKey));
        Metadata entity = list ? Metadata.get(((ListShowParameter) parameter).getBillFormId()) : meta;
        String type = entity.operation(operationKey).getString("type");
        FormOperate operate = "save".equals(type) ? new Save() : "donothing".equals(type) ? new Donothing()
                : "delete".equals(type) ? new Delete() : "statusconvert".equals(type) ? new StatusConvert()
                : "newentry".equals(type) ? new NewEntry(meta.operation(operationKey).getString("entry")) : new FormOperate();
        operate.setOperateKey(operationKey);
        if ("save".equals(type) && !list) {
            List<String> empty = new ArrayList<>();
            for (String key : mustInput) {
                if (model.getValue(key) == null || model.getValue(key).toString().trim().isEmpty()) {
                    empty.add("\"" + key + "\" must be filled in.");
                }
            }
            if (!empty.isEmpty()) {
                send("operationResult", operationKey, new JSONObject(true).fluentPut("success", false).fluentPut("errors", empty));
                OperationResult refused = new OperationResult();
                refused.setSuccess(false);
                return refused;
            }
        }
        if (operate instanceof Delete && list) {
            ListSelectedRowCollection selected = new ListSelectedRowCollection();
            selected.addAll(getSelectedRows());
            ((Delete) operate).setListSelectedData(selected);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("refresh".equals(type)) {
            reload();
        } else if ("copy".equals(type) && parameter instanceof ListShowParameter) {
            copy();
        } else if ("copy".equals(type)) {
            copyData();
        } else if ("moveentryup".equals(type) || "moveentrydown".equals(type)) {
            moveRow(meta.operation(operationKey).getString("entry"), "moveentryup".equals(type));
        } else if ("newentry".equals(type)) {
            model.createNewEntryRow(meta.operation(operationKey).getString("entry"));
        } else if ("deleteentry".equals(type)) {
            String entry = meta.operation(operationKey).getString("entry");
            model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
        } else if (list && !"donothing".equals(type)) {
            BillList billList = getControl("billlistap");
            List<DynamicObject> selected = new ArrayList<>();
            for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
                DynamicObject stored = Store.load(entity.id, pk);
                if (stored != null) {
                    selected.add(stored);
                }
            }
            result = Operations.execute(entity.id, operationKey, selected, null);
            billList.clearSelection();
            billList.bindData();
        } else if (!"donothing".equals(type)) {
            result = Operations.execute(meta.id, operationKey, Collections.singletonList(model.getDataEntity()), null);
            if (result.isSuccess() && !"delete".equals(type)) {
                pkId = model.getDataEntity().getPkValue();
                if (parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(pkId);
                }
                parameter.setStatus(OperationStatus.EDIT);
                reload();
            }
        }
        List<String> messages = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
        send("operationResult", operationKey, new JSONObject(true).fluentPut("success", result.isSuccess())
                .fluentPut("errors", messages));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /**
     * A list's copy: the entity's bill opens in a new tab on a copy of the first selected row (as a bill's copy makes
     * it), with its pk and iscopy.
     */
    private void copy() {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(((ListShowParameter) parameter).getBillFormId());
        bill.setPkId(getSelectedRows().get(0).getPrimaryKeyValue());
        bill.setCustomParam("iscopy", true);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(bill);
    }

    /**
     * A bill's copy: its data becomes new data (the same values, no ids, the fields the metadata names in "notCopied"
     * at their defaults; saved, it is stored anew), the plug-ins get afterCopyData, and the form binds again.
     */
    private void copyData() {
        pkId = null;
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(null);
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        loadCopy(model.getDataEntity());
    }

    /** Loads a copy of the entity as new data, the plug-ins get afterCopyData, and the form binds. */
    private void loadCopy(DynamicObject original) {
        DynamicObject copy = Store.copy(original);
        copy.set("id", 0L);
        JSONArray notCopied = meta.json.getJSONArray("notCopied");
        for (int i = 0; notCopied != null && i < notCopied.size(); i++) {
            copy.set(notCopied.getString(i), meta.field(notCopied.getString(i)).newValue());
        }
        for (Field field : meta.type.getFields().values()) {
            if (field.entryType != null) {
                copy.getDynamicObjectCollection(field.getName()).forEach(row -> row.set("id", 0L));
            }
        }
        model.load(copy);
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.afterCopyData(e));
        bindData();
    }

    /** Moves the focused row of the entry one up or down (not past either end); the plug-ins hear it. */
    private void moveRow(String entry, boolean up) {
        int row = model.getEntryCurrentRowIndex(entry);
        int to = up ? row - 1 : row + 1;
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        if (to < 0 || to >= rows.size()) {
            return;
        }
        rows.add(to, rows.remove(row));
        model.focusRow(entry, to);
        model.setDataChanged(true);
        send(up ? "moveEntryRowUp" : "moveEntryRowDown", entry, row);
        AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(meta.type.getProperty(entry), new int[]{to});
        plugins.forEach(plugin -> {
            if (up) {
                plugin.afterMoveEntryUp(args);
            } else {
                plugin.afterMoveEntryDown(args);
            }
        });
    }

    /**
     * The client clicks the F7 button of a basedata field (ROW for a field of an entry): the lookup list bos_listf7
     * of the entity the field refers to opens, modal, once the field's listeners have set it up; the row picked
     * there is posted back as the field's value.
     */
    public void f7(String key, int row) {
        model.focusRow(key, row);
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setFormId("bos_listf7");
        lookUp.setBillFormId(meta.field(key).getRefEntity());
        lookUp.setLookUp(true);
        lookUp.getOpenStyle().setShowType(ShowType.Modal);
        lookUp.setCloseCallBack(new CloseCallBack(F7CallBack.class.getName(), key + "[" + row + "]"));
        this.<BasedataEdit>getControl(key).fireBeforeF7Select(new BeforeF7SelectEvent(getControl(key), meta.field(key), lookUp));
        showForm(lookUp);
    }

    /** A basedata field's lookup list closed: the first row picked there is posted back as the field's value. */
    public static class F7CallBack implements ICloseCallBack {
        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            ListSelectedRowCollection picked = (ListSelectedRowCollection) e.getReturnData();
            if (picked == null || picked.isEmpty()) {
                return;
            }
            String field = e.getActionId();
            FormView view = of(((FormController) e.getSource()).getView());
            view.postBack(field.substring(0, field.indexOf('[')), picked.get(0).getPrimaryKeyValue(),
                    Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1)));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl("billlistap").getSelectedRows();
    }

    /** A list queries its rows again; a bill loads its stored entity again. */
    @Override
    public void refresh() {
        if (parameter instanceof ListShowParameter) {
            getControl("billlistap").bindData();
        } else {
            reload();
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        send("setFormTitle", null, title.toString());
    }

    @Override
    public void showLoading(LocaleString tip) {
        send("showLoading", null, tip == null ? null : tip.toString());
    }

    @Override
    public void hideLoading() {
        send("hideLoading", null, null);
    }

    @Override
    public void updateView() {
        send("updateView", null, null);
    }

    /** Sends the field or control again; a list or filter binds its data again. */
    @Override
    public void updateView(String key) {
        send("updateView", key, null);
        if (meta.control(key) != null) {
            getControl(key).bindData();
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        send("setVisible", String.join(",", keys), visible);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
        send("updateControlMetadata", key, metadata);
    }

    @Override
    public void showMessage(String message) {
        send("showMessage", null, message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        send("showMessage", type.name(), message);
    }

    @Override
    public boolean existView(String pageId) {
        return Host.view(pageId) != null;
    }

    @Override
    public void activate() {
        send("activate", null, null);
    }

    @Override
    public void showTipNotification(String message) {
        send("showTipNotification", null, message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        send("showErrorNotification", null, message);
    }

    @Override
    public void showSuccessNotification(String message) {
        send("showSuccessNotification", null, message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        send("showConfirm", options.name(), message);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonTexts) {
        confirm = listener;
        send("showConfirm", options.name(), new JSONObject(true).fluentPut("title", title).fluentPut("message", message)
                .fluentPut("buttons", buttonTexts));
    }

    @Override
    public FormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public FormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, new ConfirmCallBackListener(null));
    }

    /** A bill's show parameter may now name a stored pk: the page refreshes on that entity from now on. */
    @Override
    public void cacheFormShowParameter() {
        if (parameter instanceof BillShowParameter) {
            pkId = ((BillShowParameter) parameter).getPkId();
        }
        send("cacheFormShowParameter", null, pkId);
    }

    /** The client answered the confirm box: the plug-ins get the answer under the listener's call back id. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is open on " + meta.id);
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result);
        confirm = null;
        for (IFormPlugin plugin : plugins) {
            plugin.confirmCallBack(event);
        }
    }
}
