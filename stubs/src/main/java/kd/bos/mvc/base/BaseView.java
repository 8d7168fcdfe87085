/* Stand-in for the platform: an open form or bill. It creates the plug-ins its metadata names and calls them in
 * the platform's order, runs operations on the store, records messages, confirms, control states and
 * child forms, and reports a child's closing and a confirm's answer back to the plug-ins.
 */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class BaseView implements IFormView {
    private static final Map<String, BaseView> PAGES = new ConcurrentHashMap<>();
    private static final AtomicLong PAGE_SEQ = new AtomicLong();
    /** Control kinds the metadata may give under form.controls. */
    private static final Map<String, Class<? extends Control>> KINDS = new HashMap<>();

    static {
        KINDS.put("button", Button.class);
        KINDS.put("label", kd.bos.form.control.Label.class);
        KINDS.put("html", kd.bos.form.control.Html.class);
        KINDS.put("richtext", kd.bos.form.control.RichTextEditor.class);
        KINDS.put("image", kd.bos.form.control.Image.class);
        KINDS.put("progressbar", kd.bos.form.control.ProgressBar.class);
        KINDS.put("attachmentpanel", kd.bos.form.control.AttachmentPanel.class);
        KINDS.put("entrygrid", kd.bos.form.control.EntryGrid.class);
        KINDS.put("toolbar", kd.bos.form.control.Toolbar.class);
        KINDS.put("billlist", kd.bos.list.BillList.class);
        KINDS.put("f7selectedlist", kd.bos.list.F7SelectedList.class);
        KINDS.put("combo", kd.bos.form.field.ComboEdit.class);
        KINDS.put("basedata", BasedataEdit.class);
    }

    protected final FormShowParameter param;
    protected final String part;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<BaseView> children = new ArrayList<>();
    private BaseView parent;
    private Object returnToParentData;
    private boolean closed;
    private Object[] f7Target;

    protected BaseView(FormShowParameter param, String part) {
        this.param = param;
        this.part = part;
    }

    /** Creates the view for what the parameter opens: a list for a list parameter, else a form. */
    public static BaseView create(FormShowParameter param) {
        return param instanceof ListShowParameter ? new ListView((ListShowParameter) param) : new BaseView(param, "form");
    }

    /** The form id whose metadata gives the plug-ins, controls and operations. */
    protected String metaId() {
        return param.getFormId();
    }

    public void open() {
        param.setPageId(String.valueOf(PAGE_SEQ.incrementAndGet()));
        PAGES.put(param.getPageId(), this);
        model = new BillModel(entityOf(), this);
        String opened = param.getFormId();
        List<String> names = new ArrayList<>(Meta.plugins(metaId(), part));
        names.addAll(param.getCustPlugins());
        for (String name : names) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            return;
        }
        if (!java.util.Objects.equals(opened, param.getFormId())) {
            // a plug-in swapped the form in preOpenForm: the new form opens instead, with its own plug-ins
            PAGES.remove(getPageId());
            plugins.clear();
            open();
            return;
        }
        openData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected String entityOf() {
        return Meta.entityOf(param.getFormId());
    }

    protected void openData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && DynamicObject.toLong(pk) != 0 && model.load(pk)) {
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            kd.bos.entity.datamodel.events.BizDataEventArgs created = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            fire(p -> p.createNewData(created));
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        JSONObject declared = Meta.form(metaId(), part).getJSONObject("controls");
        try {
            if (declared != null && declared.containsKey(key)) {
                return KINDS.getOrDefault(declared.getString(key), Control.class).getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        DynamicProperty p = model.getProperty(key);
        if (p == null) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(key);
            fire(pl -> pl.onGetControl(args));
            return args.getControl();
        }
        return p instanceof BasedataProp ? new BasedataEdit() : p instanceof TextProp ? new TextEdit() : new FieldEdit();
    }

    /** The recorded states (visible, enable, mustinput ...) of a control. */
    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new HashMap<>());
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public String getPageId() {
        return param.getPageId();
    }

    public String getEntityId() {
        return entityOf();
    }

    public BaseView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state(key).put("visible", visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state(key).put("enable", enable);
        }
    }

    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        messages.add("message: " + msg);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    public List<String> getMessages() {
        return messages;
    }

    /** Answers the message box shown last; its listener's plug-in (or every plug-in) hears the answer. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        e.setCustomVaule(confirmValues.remove(l));
        fire(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    public void updateView() {
    }

    public void updateView(String key) {
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = Meta.form(metaId(), part).getJSONObject("ops");
        String[] type = (ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey).split(" ");
        FormOperate op = new FormOperate(operateKey, type[0], option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        doOperation(type, result);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The operation's work on the store, by its kind (and parameter, such as the entry of newentry). */
    protected void doOperation(String[] type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (type[0]) {
            case "submit":
            case "audit":
            case "unaudit":
                data.set(statusKey(data), "submit".equals(type[0]) ? "B" : "audit".equals(type[0]) ? "C" : "A");
            case "save":
                result.getSuccessPkIds().add(Store.save(data));
                model.setDataChanged(false);
                showSuccessNotification("save".equals(type[0]) ? "保存成功。" : "submit".equals(type[0]) ? "提交成功。" : "操作成功。");
                break;
            case "delete":
                Store.delete(entityOf(), new QFilter("id", "=", data.getPkValue()));
                break;
            case "newentry":
                model.createNewEntryRow(type[1]);
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    protected static String statusKey(DynamicObject data) {
        return data.containsProperty("billstatus") ? "billstatus" : "status";
    }

    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        BaseView child = create(parameter);
        child.parent = this;
        children.add(child);
        child.open();
    }

    /** The child forms opened from this one that are still open. */
    public List<BaseView> getChildren() {
        children.removeIf(c -> c.closed);
        return children;
    }

    public void returnDataToParent(Object data) {
        returnToParentData = data;
    }

    public void close() {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        if (parent == null) {
            return;
        }
        if (f7Target != null && returnToParentData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnToParentData).isEmpty()) {
            parent.model.setValue((String) f7Target[0], ((ListSelectedRowCollection) returnToParentData).get(0).getPrimaryKeyValue(), (Integer) f7Target[1]);
        }
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnToParentData);
            parent.fire(p -> {
                if (cb.getPlugin() == p || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Opens the lookup of a basedata field as the user's F7 does; null when a listener cancels it. */
    public BaseView f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        DynamicProperty p = model.getProperty(key);
        ListShowParameter lp = ShowFormHelper.createShowListForm(p.getBaseEntityId(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lp);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        showForm(lp);
        BaseView child = children.get(children.size() - 1);
        child.f7Target = new Object[] {key, row};
        return child;
    }

    /** A click on a control as the user makes it. */
    public void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : c.getClickListeners()) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        }
    }

    private final Map<ConfirmCallBackListener, String> confirmValues = new HashMap<>();

    public void showConfirm(String msg, String title, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
        showConfirm(msg, options, listener);
        if (listener != null) {
            confirmValues.put(listener, customValue);
        }
    }

    /** Urls the browser opens or downloads, recorded. */
    public void openUrl(String url) {
        state("urls").computeIfAbsent("opened", k -> new ArrayList<String>());
        ((List<Object>) state("urls").get("opened")).add(url);
    }

    public void download(String url) {
        state("urls").computeIfAbsent("downloaded", k -> new ArrayList<String>());
        ((List<Object>) state("urls").get("downloaded")).add(url);
    }

    /** The client proxy: what it sets on a control is recorded in the control's state. */
    public <T> T getService(Class<T> type) {
        return type.cast((kd.bos.form.IClientViewProxy) new kd.bos.form.IClientViewProxy() {
            public void setFieldProperty(String key, String property, Object value) {
                state(key).put(property, value);
            }

            public void invokeControlMethod(String key, String method, Object... args) {
                state(key).put(method, java.util.Arrays.asList(args));
            }
        });
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).put("metadata", metadata);
    }

    public void updateView(String key, int row) {
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state(key).put("enable" + row, enable);
        }
    }

    /** Sends the view's pending changes to the browser; nothing is pending in the stand-in. */
    public void sendFormAction(IFormView view) {
    }
}
