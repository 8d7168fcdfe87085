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
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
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
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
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
    /** Control kinds the metadata may give under form.controls. */
    private static final Map<String, Class<? extends Control>> KINDS = new HashMap<>();

    static {
        KINDS.put("button", Button.class);
        KINDS.put("dateedit", kd.bos.form.field.DateEdit.class);
        KINDS.put("container", kd.bos.form.container.Container.class);
        KINDS.put("tab", kd.bos.form.container.Tab.class);
        KINDS.put("embedform", kd.bos.form.control.embedform.EmbedForm.class);
        KINDS.put("anchor", kd.bos.ext.form.control.AnchorControl.class);
        KINDS.put("label", kd.bos.form.control.Label.class);
        KINDS.put("image", kd.bos.form.control.Image.class);
        KINDS.put("hint", kd.bos.ext.hr.metadata.form.control.Hint.class);
        KINDS.put("toolbar", kd.bos.form.control.Toolbar.class);
        KINDS.put("treeview", kd.bos.form.control.TreeView.class);
        KINDS.put("entrygrid", kd.bos.form.control.EntryGrid.class);
        KINDS.put("attachment", kd.bos.form.control.AttachmentPanel.class);
        KINDS.put("vector", kd.bos.form.control.Vector.class);
        KINDS.put("combo", kd.bos.form.field.ComboEdit.class);
        KINDS.put("mulbasedata", kd.bos.form.field.MulBasedataEdit.class);
        KINDS.put("billlist", kd.bos.list.BillList.class);
        KINDS.put("customcontrol", kd.bos.ext.form.control.CustomControl.class);
        KINDS.put("mobtable", kd.bos.form.mcontrol.mobtable.MobTable.class);
        KINDS.put("qrcode", kd.bos.form.control.QRCode.class);
        KINDS.put("splitcontainer", kd.bos.form.control.SplitContainer.class);
        KINDS.put("html", kd.bos.form.control.Html.class);
        KINDS.put("richtext", kd.bos.form.control.RichTextEditor.class);
        KINDS.put("progressbar", kd.bos.form.control.ProgressBar.class);
        KINDS.put("f7selectedlist", kd.bos.list.F7SelectedList.class);
        KINDS.put("basedata", BasedataEdit.class);
        KINDS.put("entrygrid", kd.bos.form.control.EntryGrid.class);
        KINDS.put("chart", kd.bos.form.chart.Chart.class);
        KINDS.put("listbox", kd.bos.ext.form.control.Listbox.class);
        KINDS.put("mulcombo", kd.bos.form.field.MulComboEdit.class);
        KINDS.put("codeedit", kd.bos.form.control.CodeEdit.class);
    }

    protected final FormShowParameter param;
    protected final String part;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private IPageCache pageCache = new PageCache();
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
        String opened = param.getFormId();
        param.getFormConfig().setModelType(Meta.form(metaId(), part).getString("modelType"));
        pageCache = new PageCache(param.getPageId());
        PAGES.put(param.getPageId(), this);
        for (String name : Meta.plugins(metaId(), part)) {
            param.getFormConfig().getPlugins().add(new kd.bos.entity.plugin.Plugin(name));
            plugins.add(newPlugin(name));
        }
        // the model of the designed type is there while the plug-ins change the type
        model = new BillModel(EntityMetadataCache.getDataEntityType(modelEntityOf()), this);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        model = new BillModel(typeArgs.getNewEntityType() == null ? typeArgs.getOriginalEntityType() : typeArgs.getNewEntityType(), this);
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
        fire(p -> p.loadCustomControlMetas(metas));
        // what the plug-ins add to a control's metadata (columns of a grid ...) is kept as its state "meta"
        metas.getItems().forEach(m -> { if (m.get("id") != null) { state((String) m.get("id")).put("meta", m); } });
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (!java.util.Objects.equals(opened, param.getFormId())) {
            // a plug-in swapped the form in preOpenForm: its entity and controls apply from here on
            model = new BillModel(EntityMetadataCache.getDataEntityType(entityOf()), this);
            controls.clear();
        }
        arrangePlugins();
        if (pre.isCancel()) {
            closed = true;
            return;
        }
        openData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindGrids();
        fire(p -> p.afterBindData(new EventObject(this)));
        showEmbedForms();
    }

    protected String entityOf() {
        return Meta.entityOf(param.getFormId());
    }

    protected void openData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && DynamicObject.toLong(pk) != 0) {
            fire(p -> p.loadData(new kd.bos.entity.datamodel.events.LoadDataEventArgs(this, pk)));
        }
        if (pk != null && DynamicObject.toLong(pk) != 0 && model.load(pk)) {
            String status = model.getDataEntity().getString(statusKey(model.getDataEntity()));
            ((BillShowParameter) param).setBillStatus("B".equals(status) ? BillOperationStatus.SUBMIT
                : "C".equals(status) ? BillOperationStatus.AUDIT : BillOperationStatus.EDIT);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            BizDataEventArgs newData = new BizDataEventArgs();
            fire(p -> p.createNewData(newData));
            if (newData.getDataEntity() != null) {
                model.setDataEntity(newData.getDataEntity());
            }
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
            if (c != null) {
                c.setKey(key);
                c.setView(this);
            }
            // the plug-ins may replace the control, or give one the metadata does not hold (a control added at run time)
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            if (c == null) {
                return null;
            }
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
            return null;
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
        // the parent page a plug-in set, when it is open; else the opener
        BaseView set = page(param.getParentPageId());
        return set != null ? set : parent;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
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
        if (l.getPlugin() == this) {
            // the page's own question whether to close with unsaved changes
            leaveUnsaved = result == MessageBoxResult.Yes || result == MessageBoxResult.OK;
            if (leaveUnsaved) {
                close();
            }
            return;
        }
        // the OK button of a confirm box answers Yes
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result == MessageBoxResult.OK ? MessageBoxResult.Yes : result);
        e.setCustomVaule(customValues.remove(l));
        fire(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    public void updateView() {
    }

    public void updateView(String key) {
        if (getControl(key) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) getControl(key)).bindData();
        }
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = Meta.form(metaId(), part).getJSONObject("ops");
        String[] type = (ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey).split(" ");
        FormOperate op = current = FormOperate.create(operateKey, type[0], option, this);
        op.setListSelectedData(selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (!Store.load("perm_deny", new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId()),
            new QFilter("entity", "=", entityOf()), new QFilter("permitem", "=", operateKey)).isEmpty()) {
            // the user has no right to this operation (a stored "perm_deny" rule whose permitem is the operation key):
            // it does no work, the plug-ins hear of the failed result and the user sees why
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(() -> "无“" + operateKey + "”操作的权限。");
        } else {
            doOperation(type, result);
        }
        if (result.isSuccess()) {
            // the operation plug-ins of the entity, on the list's selected records or the form's data
            kd.bos.standin.Ops.run(entityOf(), operateKey, this instanceof kd.bos.list.IListView
                ? kd.bos.standin.Ops.load(entityOf(), op.getListSelectedData().getPrimaryKeyValues())
                : new DynamicObject[] {model.getDataEntity(true)}, op.getOption(), result);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        if (result.isSuccess() && result.isShowMessage() && result.getMessage() != null) {
            showSuccessNotification(result.getMessage());
        } else if (!result.isSuccess() && result.isShowMessage()) {
            // a failed operation shows its errors, unless a plug-in showed the result its own way
            result.getAllErrorOrValidateInfo().forEach(i -> showErrorNotification(i.getMessage()));
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The operation's work on the store, by its kind (and parameter, such as the entry of newentry). */
    protected void doOperation(String[] type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (type[0]) {
            case "reload":
                // the page is drawn again from the stored data (an "ops" kind a form's refresh may name)
                if (DynamicObject.toLong(data.getPkValue()) != 0L) {
                    load(data.getPkValue());
                }
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                break;
            case "change":
                // change mode: the data is edited until the change is confirmed
                param.setStatus(kd.bos.bill.OperationStatus.EDIT);
                break;
            case "edit":
                // the page and the sections shown in it are edited
                param.setStatus(kd.bos.bill.OperationStatus.EDIT);
                getChildren().stream().filter(c -> c.param.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer)
                    .forEach(c -> c.param.setStatus(kd.bos.bill.OperationStatus.EDIT));
                break;
            case "confirmchange":
                if (data.getDataEntityType().getProperty("iscurrentversion") != null && data.getDataEntityType().getProperty("boid") != null
                    && DynamicObject.toLong(data.getPkValue()) != 0L) {
                    // an entity that keeps versions: the change is a new current version, the old one stays as history
                    DynamicObject old = Store.ref(data.getDataEntityType().getName(), data.getPkValue());
                    old.set("iscurrentversion", false);
                    Store.save(old);
                    data.set("boid", old.getLong("boid") == 0L ? old.getPkValue() : old.get("boid"));
                    data.set("id", 0L);
                    data.set("iscurrentversion", true);
                }
                result.getSuccessPkIds().add(Store.save(data));
                model.setDataChanged(false);
                result.setMessage("变更成功。");
                break;
            case "saveandnew":
                // saved, then the page shows a new bill
                result.getSuccessPkIds().add(Store.save(data));
                result.setMessage("保存成功。");
                ((BillShowParameter) param).setPkId(null);
                param.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
                openData();
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                break;
            case "clearentry":
                model.deleteEntryData(type[1]);
                break;
            case "submit":
            case "audit":
            case "unaudit":
                data.set(statusKey(data), "submit".equals(type[0]) ? "B" : "audit".equals(type[0]) ? "C" : "A");
            case "save":
                result.getSuccessPkIds().add(Store.save(data));
                model.setDataChanged(false);
                result.setMessage("save".equals(type[0]) ? "保存成功。" : "submit".equals(type[0]) ? "提交成功。" : "操作成功。");
                break;
            case "delete":
                Store.delete(entityOf(), new QFilter("id", "=", data.getPkValue()));
                break;
            case "newentry":
                model.createNewEntryRow(type[1]);
                break;
            case "deleteentry":
                // the rows selected in the grid, else the current row
                Control grid = getControl(type[1]);
                int[] picked = grid instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) grid).getSelectRows() : new int[0];
                if (picked.length == 0 && model.getEntryRowCount(type[1]) > 0) {
                    picked = new int[] {model.getEntryCurrentRowIndex(type[1])};
                }
                java.util.Arrays.stream(picked).boxed().sorted(java.util.Comparator.reverseOrder()).forEach(r -> model.deleteEntryRow(type[1], r));
                if (grid instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) grid).selectRows();
                }
                break;
            case "close":
                close();
                break;
            case "copy":
                model.copyData();
                fire(p -> p.afterCopyData(new EventObject(this)));
                break;
            case "entryexport":
                // the rows of an entry exported to a file (the multi-entry export)
                try {
                    state("export").put("file", kd.bos.standin.EntryExport.run(this, type[1],
                        java.nio.file.Files.createTempFile("export-" + type[1] + "-", ".xlsx")).toString());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                break;
        }
    }

    protected static String statusKey(DynamicObject data) {
        return data.containsProperty("billstatus") ? "billstatus" : "status";
    }

    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            // a parent page set by the plug-in (the page whose data the child reads) is kept
            parameter.setParentPageId(getPageId());
        }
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
        close(false);
    }

    private void close(boolean byUser) {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        if (!leaveUnsaved) {
            fire(p -> p.beforeClosed(before));
        }
        if (before.isCancel()) {
            return;
        }
        if (byUser && !leaveUnsaved && param instanceof BillShowParameter && param.getStatus() != kd.bos.bill.OperationStatus.VIEW
            && model.isChangedToSave()) {
            showConfirm("页面有未保存的修改，不保存就关闭吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(LEAVE_UNSAVED, this));
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        if (parent == null) {
            return;
        }
        if (f7Target != null && returnToParentData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnToParentData).isEmpty()) {
            // a multi-value field gets all picked rows
            ListSelectedRowCollection picked = (ListSelectedRowCollection) returnToParentData;
            boolean many = parent.model.getProperty((String) f7Target[0]) instanceof kd.bos.entity.property.MulBasedataProp;
            parent.model.setValue((String) f7Target[0], many ? picked.getPrimaryKeyValues() : picked.get(0).getPrimaryKeyValue(), (Integer) f7Target[1]);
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

    private static final String LEAVE_UNSAVED = "standin_leaveunsaved";
    private boolean leaveUnsaved;

    /** The user closes the page: a bill or base-data page with changes not saved asks first (and closes on Yes),
     * unless a plug-in's beforeClosed cleared the change marks; true while it asks. A section shown in its host page
     * has no close of its own: the user goes back to the host and the section stays. */
    public boolean closeByUser() {
        int asked = confirms.size();
        if (param.getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
            close(true);
        }
        return confirms.size() > asked;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The user works on a row of an entry (edits a cell, opens a lookup on it): the row becomes current and selected, as a click makes it. */
    public void focusRow(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && getControl(entry) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) getControl(entry)).selectRows(row);
        } else if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** Opens the lookup of a basedata field as the user's F7 does; null when a listener cancels it. */
    public BaseView f7(String key, int row) {
        focusRow(key, row);
        BasedataEdit edit = getControl(key);
        DynamicProperty p = model.getProperty(key);
        ListShowParameter lp = ShowFormHelper.createShowListForm(p.getBaseEntityId(model.getDataEntity()), false);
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
        // a plug-in that gives the lookup its own close callback sets the field itself
        child.f7Target = lp.getCloseCallBack() == null ? new Object[] {key, row} : null;
        return child;
    }

    /** A click on a control as the user makes it, then the operation the control is bound to. */
    public void click(String key) {
        if (!takesClicks(key)) {
            return;
        }
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : c.getClickListeners()) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
            // a button the metadata's "items" binds to an operation runs it
            JSONObject items = Meta.form(metaId(), part).getJSONObject("items");
            if (items != null && items.containsKey(key)) {
                invokeOperation(items.getString(key));
            }
        }
    }


    public IFormView getMainView() {
        return parent == null ? null : parent.getMainView() == null ? parent : parent.getMainView();
    }

    /** The open form of a page id, or null. */
    public static BaseView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        param.setStatus(status);
    }

    public void executeClientCommand(String command, Object... args) {
        state("client").put(command, java.util.Arrays.asList(args));
    }

    /** A click on a toolbar item as the user makes it: the plug-ins that listen to the toolbar (every list
     * plug-in) hear it, then the item's operation runs unless a plug-in cancelled the click. */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        if (!takesClicks(itemKey)) {
            return;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        fire(p -> {
            if (this instanceof ListView || p.isItemClickListener(toolbarKey)) {
                p.beforeItemClick(before);
            }
        });
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, operationKey);
        fire(p -> {
            if (this instanceof ListView || p.isItemClickListener(toolbarKey)) {
                p.itemClick(click);
            }
        });
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** A hidden or disabled control takes no clicks, nor does one inside a disabled panel or a locked cell of the entry's current row. */
    private boolean takesClicks(String key) {
        String entry = model.entryOf(key);
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        String panel = panelOf(key);
        return !Boolean.FALSE.equals(state(key).get("visible")) && !Boolean.FALSE.equals(state(key).get("enable"))
            && (entry == null || !Boolean.FALSE.equals(state(key + "#" + row).get("enable")) && !isCellLocked(entry, key, row))
            && (panel == null || takesClicks(panel));
    }

    /** The panel that holds a control: one whose items (set at run time) or whose metadata containers list it. */
    private String panelOf(String key) {
        for (Map.Entry<String, Map<String, Object>> e : states.entrySet()) {
            Object items = e.getValue().get("items");
            if (items instanceof List && ((List<?>) items).stream().anyMatch(i -> i instanceof Map && key.equals(((Map<?, ?>) i).get("id")))) {
                return e.getKey();
            }
        }
        JSONObject containers = Meta.form(metaId(), part).getJSONObject("containers");
        return containers == null ? null : containers.keySet().stream().filter(k -> containers.getJSONArray(k).contains(key)).findFirst().orElse(null);
    }

    /** Enables or locks cells of one entry row; recorded under "key#row". */
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state(key + "#" + row).put("enable", enable);
        }
    }

    public void updateView(String key, int row) {
    }

    /** Changes a control's metadata (such as its lock state "l"); recorded in its state. */
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        state(key).putAll(meta);
    }

    public void sendFormAction(IFormView view) {
    }


    public void cacheFormShowParameter() {
    }

    /** A custom event a client control sends, heard by the mobile plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    /** Binds the entry grids the metadata declares. */
    private void bindGrids() {
        JSONObject declared = Meta.form(metaId(), part).getJSONObject("controls");
        if (declared != null) {
            declared.forEach((key, kind) -> {
                if ("entrygrid".equals(kind)) {
                    ((kd.bos.form.control.EntryGrid) getControl(key)).bindData();
                }
            });
        }
    }

    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return param.getStatus();
    }

    private AbstractFormPlugin newPlugin(String name) {
        try {
            AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            p.setView(this);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + name, e);
        }
    }

    /** Orders the plug-in chain as the form's configuration stands after preOpenForm; plug-ins added there join. */
    private void arrangePlugins() {
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        for (kd.bos.entity.plugin.Plugin cfg : param.getFormConfig().getPlugins()) {
            AbstractFormPlugin p = old.stream().filter(o -> o.getClass().getName().equals(cfg.getClassName())).findFirst().orElse(null);
            if (p != null) {
                old.remove(p);
            } else {
                p = newPlugin(cfg.getClassName());
                p.initialize();
                p.registerListener(new EventObject(this));
            }
            plugins.add(p);
        }
    }

    public void showOperationResult(OperationResult result) {
        getMessages().add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
    }

    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    /** Loads another stored record into the open form, as the platform's reload does. */
    public void load(Object pk) {
        if (model.load(pk)) {
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
    }

    /**
     * Shows the embedded forms the metadata lists under form.embeds ({key: {"form", "name", "model", "join",
     * "pk": the field of this form whose id the child bill opens}}), telling the plug-ins first. Without "pk", the
     * page gets the value of the "join" field of this form.
     */
    protected void showEmbedForms() {
        JSONObject embeds = Meta.form(metaId(), part).getJSONObject("embeds");
        if (embeds == null) {
            return;
        }
        for (String key : embeds.keySet()) {
            JSONObject spec = embeds.getJSONObject(key);
            kd.bos.form.control.embedform.EmbedForm embed = getControl(key);
            embed.setSpec(spec);
            // an embedded list page ("model": "ListModel") is the list of the form's entity
            FormShowParameter p = "ListModel".equals(spec.getString("model")) ? new ListShowParameter() : new BillShowParameter();
            p.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
            p.setFormId(p instanceof ListShowParameter ? "bos_list" : spec.getString("form"));
            if (p instanceof ListShowParameter) {
                ((ListShowParameter) p).setBillFormId(spec.getString("form"));
            }
            if (spec.containsKey("pk")) {
                ((BillShowParameter) p).setPkId(model.getDataEntity().getLong(spec.getString("pk") + ".id"));
                p.setStatus(kd.bos.bill.OperationStatus.VIEW);
            } else if (spec.containsKey("join")) {
                // a page joined by a field of this form gets that field's value, by its name and as the join value
                p.setCustomParam(spec.getString("join"), model.getDataEntity().get(spec.getString("join")));
                p.setCustomParam("embedform_joinfieldvalue", model.getDataEntity().get(spec.getString("join")));
            }
            kd.bos.form.control.embedform.BeforeShowEmbedFormEvent e = new kd.bos.form.control.embedform.BeforeShowEmbedFormEvent(embed, p);
            fire(pl -> {
                if (pl instanceof kd.bos.form.control.embedform.EmbedFormListener) {
                    ((kd.bos.form.control.embedform.EmbedFormListener) pl).beforeShowEmbedForm(e);
                }
            });
            showForm(p);
        }
    }

    private final Map<ConfirmCallBackListener, String> customValues = new HashMap<>();

    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(pageCache);
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return type.cast(new kd.bos.form.IClientViewProxy() {
                public void invokeControlMethod(String key, String method, Object... args) {
                    if ("setCellLock".equals(method)) {
                        state(key).put("lock " + String.join(",", (String[]) args[1]), Boolean.TRUE.equals(args[2]) ? args[0] : new int[0]);
                    } else {
                        state(key).put(method, args);
                    }
                }

                /** The client's focus row of an entry grid is the model's current row. */
                public kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) {
                    Control grid = controls.get(key);
                    if (grid instanceof kd.bos.form.control.EntryGrid) {
                        kd.bos.form.control.EntryGrid g = (kd.bos.form.control.EntryGrid) grid;
                        return new kd.bos.form.control.AbstractGrid.GridState(model.getEntryCurrentRowIndex(key), g.getPageRow(), g.getCurrentPageIndex())
                            .withSelectedRows(g.getSelectRows());
                    }
                    return new kd.bos.form.control.AbstractGrid.GridState(model.getEntryCurrentRowIndex(key));
                }
            });
        }
        return null;
    }

    /** Whether a cell of an entry is locked by the last lock of each set of columns. */
    public boolean isCellLocked(String entry, String col, int row) {
        return state(entry).entrySet().stream().anyMatch(e -> e.getKey().startsWith("lock ")
            && java.util.Arrays.asList(e.getKey().substring(5).split(",")).contains(col)
            && java.util.Arrays.stream((int[]) e.getValue()).anyMatch(r -> r == row));
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? msg : msg + "\n" + detail, options, listener);
    }

    public void showSuccessNotification(String msg, int millis) {
        showSuccessNotification(msg);
    }

    public void addService(Class<?> type, Object service) {
        model.putService(type, service);
    }


    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(msg, detail, options, types, listener);
        if (listener != null) {
            customValues.put(listener, customValue);
        }
    }

    /** Opens a form embedded in this page: the embedded page knows this one as its parent. */
    public BaseView embed(FormShowParameter parameter) {
        parameter.setParentFormId(param.getFormId());
        showForm(parameter);
        return children.get(children.size() - 1);
    }

    /** A call back from the client side to this page's plug-ins. */
    public void clientCallBack(String name, Map<String, Object> param) {
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name, param);
        fire(p -> p.clientCallBack(e));
    }
    /** The operation running (or run last). */
    protected FormOperate current;

    /** The user's "view detail" on a basedata field: the listeners may show it their way, else the record opens read-only. */
    public void f7ViewDetail(String key) {
        BasedataEdit edit = getControl(key);
        kd.bos.form.field.events.BeforeF7ViewDetailEvent e = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(edit);
        edit.getBeforeF7ViewDetailListeners().forEach(l -> l.accept(e));
        if (!e.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(model.getProperty(key).getBaseEntityId());
            p.setPkId(model.getDataEntity().getLong(key + ".id"));
            p.setStatus(kd.bos.bill.OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** Urls the browser opens or downloads, recorded in the state of "urls". */
    @SuppressWarnings("unchecked")
    public void openUrl(String url) {
        ((List<Object>) state("urls").computeIfAbsent("opened", k -> new ArrayList<>())).add(url);
    }

    @SuppressWarnings("unchecked")
    public void download(String url) {
        ((List<Object>) state("urls").computeIfAbsent("downloaded", k -> new ArrayList<>())).add(url);
    }

    /** The loading mask shows its tip (state "loading" of the form) until hidden. */
    public void showLoading(kd.bos.dataentity.entity.LocaleString tip) {
        state("form").put("loading", tip.getLocaleValue());
    }

    public void hideLoading() {
        state("form").remove("loading");
    }

    /** The entity of the form's data model: the entity it edits. */
    protected String modelEntityOf() {
        return entityOf();
    }

    /** The form's root panel: its items are the containers the metadata lists under form.containers.root. */
    public Control getRootControl() {
        kd.bos.form.container.Container root = new kd.bos.form.container.Container();
        root.setKey("root");
        root.setView(this);
        return root;
    }

    /** Keys whose controls the plug-ins build at run time. */
    public void addCustomControls(String... keys) {
        state("form").put("customcontrols", java.util.Arrays.asList(keys));
    }

    /** The controls (a plug-in built) are the controls of their keys from now on. */
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey(), c);
        }
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null ? "" : " " + detail));
    }

    public void setReturnData(Object data) {
        returnToParentData = data;
    }

    public Object getReturnData() {
        return returnToParentData;
    }

    /** The message boxes shown and not yet answered. */
    public int openQuestions() {
        return confirms.size();
    }

    /** The controls' recorded states by key, in the order first set. */
    public Map<String, Map<String, Object>> states() {
        return states;
    }
}
