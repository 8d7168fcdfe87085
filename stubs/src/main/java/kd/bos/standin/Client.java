/*
 * Stand-in for the platform's browser client: opens forms, bills and lists as a user does, sets
 * fields, clicks, runs operations, answers confirms, picks rows in lookups and closes child forms,
 * and reads back what the user would see.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public final class Client {
    private final BaseView view;

    private Client(BaseView view) {
        this.view = view;
    }

    /** Opens a form or a new bill. */
    public static Client open(String formId) {
        return open(formId, null);
    }

    /** Opens a bill on a stored record (a new one when pk is null). */
    public static Client open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the list of an entity. */
    public static Client openList(String entityId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entityId);
        return open(p);
    }

    public static Client open(FormShowParameter p) {
        BaseView v = BaseView.create(p);
        v.open();
        return new Client(v);
    }

    public BaseView view() {
        return view;
    }

    public ListView list() {
        return (ListView) view;
    }

    public Client set(String key, Object value) {
        view.getModel().setValue(key, value);
        return this;
    }

    public Client set(String key, int row, Object value) {
        view.focusRow(key, row);
        view.getModel().setValue(key, value, row);
        return this;
    }

    public Client addRow(String entry) {
        view.getModel().createNewEntryRow(entry);
        return this;
    }

    public Client deleteRow(String entry, int row) {
        view.getModel().deleteEntryRow(entry, row);
        return this;
    }

    public Client click(String key) {
        view.click(key);
        return this;
    }

    public OperationResult op(String operateKey) {
        return view.invokeOperation(operateKey);
    }

    public Client answer(MessageBoxResult result) {
        view.answer(result);
        return this;
    }

    public Client select(Object... pks) {
        list().select(longs(pks));
        return this;
    }

    /** Picks rows in a lookup list: they go back to the parent and the lookup closes. */
    public Client pick(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : longs(pks)) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject rec = view instanceof ListView ? Store.ref(list().getBillFormId(), pk) : null;
            if (rec != null) {
                row.setNumber(rec.getString("number"));
                row.setName(rec.getString("name"));
            }
            rows.add(row);
        }
        return close(rows);
    }

    /** Closes this form with the data it returns; the parent form is handed back (this one while it asks before closing). */
    public Client close(Object returnData) {
        view.returnDataToParent(returnData);
        return view.closeByUser() ? this : view.getParentView() == null ? null : new Client(view.getParentView());
    }

    /** The child form opened last and still open, or null. */
    public Client child() {
        List<BaseView> children = view.getChildren();
        return children.isEmpty() ? null : new Client(children.get(children.size() - 1));
    }

    /** Opens a basedata field's lookup (F7); null when a plug-in cancels it. */
    public Client f7(String key, int row) {
        BaseView lookup = view.f7(key, row);
        return lookup == null ? null : new Client(lookup);
    }

    public Object value(String key) {
        return view.getModel().getValue(key);
    }

    public Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    public DynamicObjectCollection rows(String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    /** The rows of a list as the user sees them. */
    public DynamicObjectCollection listRows() {
        return list().getRows();
    }

    public List<String> messages() {
        return view.getMessages();
    }

    public String lastMessage() {
        List<String> m = view.getMessages();
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    public Object state(String key, String name) {
        return view.state(key).get(name);
    }

    public boolean visible(String key) {
        return !Boolean.FALSE.equals(state(key, "visible"));
    }

    public boolean enabled(String key) {
        return !Boolean.FALSE.equals(state(key, "enable"));
    }

    private static Object[] longs(Object[] pks) {
        Object[] out = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            out[i] = pks[i] instanceof Number ? (Object) ((Number) pks[i]).longValue() : pks[i];
        }
        return out;
    }

    /** What the user sees, as text: the form, its fields and rows or list rows, states, new messages, child forms. */
    public String show() {
        StringBuilder sb = new StringBuilder("[" + view.getFormShowParameter().getFormId()
            + (view instanceof ListView ? " list of " + list().getBillFormId() : "")
            + (view.getFormShowParameter().getStatus() == OperationStatus.VIEW ? ", read-only" : "") + "]\n");
        if (view instanceof ListView) {
            List<String> cols = new ArrayList<>();
            list().getColumns().forEach(c -> cols.add(c.getListFieldKey().split(" ")[0] + (c.isFixed() ? " (fixed)" : "") + (c.getVisible() == 0 ? " (hidden)" : "")));
            sb.append("  columns ").append(cols).append('\n');
            try {
                list().getRows().forEach(r -> sb.append("  row ").append(r.values()).append('\n'));
            } catch (kd.bos.exception.KDBizException e) {
                view.getMessages().add("error: " + e.getMessage());
            }
            if (view.getPlugins().stream().anyMatch(p -> p instanceof kd.bos.list.plugin.StandardTreeListPlugin)) {
                kd.bos.form.control.TreeView tree = view.getControl("treeview");
                sb.append("  tree ").append(nodes(tree.getNodes())).append(", focused ").append(tree.getTreeState().getFocusNodeId()).append('\n');
            }
            List<Object> selected = new ArrayList<>();
            list().getSelectedRows().forEach(r -> selected.add(r.getNumber() == null ? r.getPrimaryKeyValue() : r.getPrimaryKeyValue() + " " + r.getNumber()));
            sb.append("  selected ").append(selected).append('\n');
        } else {
            for (Map.Entry<String, Object> e : view.getModel().getDataEntity().values().entrySet()) {
                Object v = view.getModel().getDataEntity().get(e.getKey());
                if (v instanceof DynamicObjectCollection) {
                    List<Object> rows = new ArrayList<>();
                    ((DynamicObjectCollection) v).forEach(r -> rows.add(brief(r)));
                    sb.append("  ").append(e.getKey()).append(" = ").append(rows).append('\n');
                    comboOptions(sb, e.getKey(), (DynamicObjectCollection) v);
                } else {
                    sb.append("  ").append(e.getKey()).append(" = ").append(brief(v)).append('\n');
                }
            }
        }
        if (!(view instanceof ListView) && !view.getModel().getContextVariables().isEmpty()) {
            sb.append("  model variables: ").append(view.getModel().getContextVariables()).append('\n');
        }
        if (view.getPlugins().isEmpty()) {
            // a platform dialog: its page shows what it was opened with
            view.getFormShowParameter().getCustomParams().forEach((k, v) -> sb.append("  param ").append(k).append(" = ").append(text(v)).append('\n'));
        }
        if (view.getFormShowParameter().getCaption() != null) {
            sb.append("  caption: ").append(view.getFormShowParameter().getCaption()).append('\n');
        }
        // one line per control whose state a plug-in set (the grid's paging, which the platform sets, left out)
        view.states().forEach((key, st) -> {
            StringBuilder line = new StringBuilder();
            st.forEach((k, v) -> line.append(GRID_PAGING.contains(k) ? "" : (line.length() == 0 ? "" : ", ") + k + "=" + text(v)));
            if (line.length() > 0) {
                sb.append("  [").append(key).append("] ").append(line.toString().replace('\n', ' ')).append('\n');
            }
            if (st.get("pagedata") instanceof List) {
                // a paged grid that serves its own rows: its row count and first page
                sb.append("  [").append(key).append("] rows served: ").append(st.get("rowcount")).append('\n');
                ((List<?>) st.get("pagedata")).forEach(r -> sb.append("    ").append(((DynamicObject) r).values()).append('\n'));
            }
        });
        // each message or question once, after the action that raised it
        List<String> messages = view.getMessages();
        messages.subList(Math.min(PRINTED.getOrDefault(view, 0), messages.size()), messages.size()).forEach(m -> sb.append("  > ").append(m).append('\n'));
        PRINTED.put(view, messages.size());
        List<BaseView> children = view.getChildren();
        children.forEach(c -> sb.append("  opened: ").append(c.getFormShowParameter().getFormId())
            .append(c instanceof ListView ? " of " + ((ListView) c).getBillFormId() : "").append('\n'));
        return sb.toString();
    }

    /** The options a plug-in gives a combo cell of an entry row as the grid packs the row, one line per cell. */
    private void comboOptions(StringBuilder sb, String entry, DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            for (Object p : rows.get(i).getDataEntityType().getProperties()) {
                String key = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
                if (p instanceof kd.bos.entity.property.ComboProp && view.getControl(entry) instanceof kd.bos.form.control.EntryGrid && comboItems(entry, key, i) != null) {
                    sb.append("  [").append(entry).append('/').append(key).append('#').append(i).append("] options=").append(comboItems(entry, key, i)).append('\n');
                }
            }
        }
    }

    /** How many of a page's messages show() has printed. */
    private static final Map<BaseView, Integer> PRINTED = new java.util.WeakHashMap<>();

    private static final List<String> GRID_PAGING = List.of("pagedata", "pagerow", "rowcount", "columns");

    private static Object text(Object v) {
        return v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : v instanceof int[] ? java.util.Arrays.toString((int[]) v) : brief(v);
    }

    private static Object brief(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType().getProperty("seq") != null || o.containsProperty("fbasedataid")) {
                Map<String, Object> row = new java.util.LinkedHashMap<>();
                o.values().keySet().forEach(k -> row.put(k, brief(o.get(k))));
                return row;
            }
            return o.getPkValue() + (o.containsProperty("name") ? " " + o.get("name") : "");
        }
        return v;
    }

    /** Clicks a toolbar item bound to an operation (with none given, the one the metadata's "items" binds it to). */
    public Client item(String toolbarKey, String itemKey, String operationKey) {
        com.alibaba.fastjson.JSONObject items = (view instanceof ListView ? Meta.form(list().getBillFormId(), "list")
            : Meta.form(view.getFormShowParameter().getFormId(), "form")).getJSONObject("items");
        view.itemClick(toolbarKey, itemKey, operationKey != null || items == null ? operationKey : items.getString(itemKey));
        return this;
    }

    /** Clicks a hyperlink cell of a list row (and entry row, when the list shows entry rows). */
    public Client link(String fieldName, Object pk, Object entryPk) {
        list().hyperLinkClick(fieldName, pk, entryPk);
        return this;
    }

    /** A custom event sent by a client control. */
    public Client event(String key, String eventName, String eventArgs) {
        view.customEvent(key, eventName, eventArgs);
        return this;
    }

    /** Opens a form embedded in this page (a new one when pk is null, in this page's status); the embedded page is handed back. */
    public Client embed(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : view.getFormShowParameter().getStatus());
        return new Client(view.embed(p));
    }

    /** The user changes a field of the host page this page is embedded in; the host tells this page, as host pages do. */
    public Client hostSet(String key, Object value) {
        BaseView host = view.getParentView();
        host.getModel().setValue(key, value);
        Map<String, Object> param = new java.util.HashMap<>();
        param.put("entityId", host.getEntityId());
        param.put("fieldKey", key);
        param.put("newValue", host.getModel().getValue(key));
        view.clientCallBack("parentpagechanged", param);
        return this;
    }

    /** A call back from the client side to this page. */
    public Client callBack(String name, Map<String, Object> param) {
        view.clientCallBack(name, param);
        return this;
    }

    /** Imports an .xlsx in a list as the user does: the import operation, then the import plug-ins; the errors by row. */
    public java.util.Map<Integer, List<kd.bos.entity.plugin.ImportLogger.ImportLog>> importFile(java.nio.file.Path file) {
        op("importdata");
        return Import.run(list().getEntityId(), file).getLogCache();
    }

    /** Exports the rows of a list to an .xlsx. */
    public java.nio.file.Path export(java.nio.file.Path file) throws java.io.IOException {
        return Export.run(list(), file);
    }

    public boolean locked(String entry, String col, int row) {
        return view.isCellLocked(entry, col, row);
    }

    /** Whether a cell of the entry that holds the field is locked. */
    public boolean locked(String col, int row) {
        String entry = view.getModel().entryOf(col);
        return entry != null && locked(entry, col, row);
    }

    /** The options a combo cell of an entry row offers. */
    public List<Object> comboItems(String entry, String field, int row) {
        return ((kd.bos.form.control.EntryGrid) view.getControl(entry)).packageData(view.getControl(field), row);
    }

    /** The nodes of a tree as the user sees them: id and text, the children in braces. */
    private static String nodes(List<kd.bos.entity.tree.TreeNode> nodes) {
        List<String> out = new ArrayList<>();
        nodes.forEach(n -> out.add(n.getId() + " " + n.getText() + (n.getChildren() == null || n.getChildren().isEmpty() ? "" : " {" + nodes(n.getChildren()) + "}")));
        return String.join(", ", out);
    }

    /** A click on a node of the tree "treeview", which focuses it; null when the tree has no such node. */
    public Client treeClick(String nodeId) {
        kd.bos.form.control.TreeView tree = view.getControl("treeview");
        kd.bos.entity.tree.TreeNode node = tree.getNodes().isEmpty() ? null : tree.getNodes().get(0).getTreeNode(nodeId);
        if (node == null) {
            return null;
        }
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), nodeId);
        return this;
    }

    /** A search in the tree "treeview". */
    public Client search(String text) {
        ((kd.bos.form.control.TreeView) view.getControl("treeview")).search(text);
        return this;
    }

    /** An HR import of an .xlsx from a list ("import" or "delete", with a template number or null); what was saved and the errors by row. */
    public kd.hr.impt.common.dto.ImportLog importHr(java.nio.file.Path file, String importType, String tplNumber) {
        op("importdata");
        return Import.runHr(list().getBillFormId(), file, importType, tplNumber, view.getPageId());
    }

    /** The child form of the form id opened last and still open, or null. */
    public Client child(String formId) {
        List<BaseView> children = view.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (formId.equals(children.get(i).getFormShowParameter().getFormId())) {
                return new Client(children.get(i));
            }
        }
        return null;
    }

    /** Clicks a hyperlink cell of an entry grid. */
    public Client hyperlink(String entry, String field, int row) {
        ((kd.bos.form.control.EntryGrid) view.getControl(entry)).hyperLinkClick(field, row);
        return this;
    }

    /** Clicks an item of a listbox. */
    public Client listbox(String key, String itemId) {
        ((kd.bos.ext.form.control.Listbox) view.getControl(key)).itemClick(itemId);
        return this;
    }

    /** A condition the user sets in the list's filter panel; on a fast filter's field it replaces the filter's default. */
    public Client filter(String field, String cp, Object value) {
        list().getFastFilters().stream().filter(f -> field.equals(f.getFieldName())).forEach(f -> f.setDefaultValues());
        list().addSchemeFilter(new kd.bos.orm.query.QFilter(field, cp, value));
        return this;
    }

    /** The user types text into a code editor or a rich text editor. */
    public Client text(String key, String text) {
        if (view.getControl(key) instanceof kd.bos.form.control.RichTextEditor editor) {
            editor.setText(text);
        } else {
            ((kd.bos.form.control.CodeEdit) view.getControl(key)).setText(text);
        }
        return this;
    }

    /** The text a code editor shows. */
    public String text(String key) {
        return ((kd.bos.form.control.CodeEdit) view.getControl(key)).getText();
    }

    /** The page that opened this one, or null. */
    public Client parent() {
        return view.getParentView() == null ? null : new Client(view.getParentView());
    }

    /** A double-click on a list row: it becomes the current row and the plug-ins hear it; unless one takes the click over,
     * a lookup picks the row and closes (the parent is handed back). */
    public Client doubleClick(Object pk) {
        select(pk);
        Object grid = view.getControl("billlistap");
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(grid == null ? view : grid, new ListSelectedRow(pk));
        view.fire(p -> {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).listRowDoubleClick(e);
            }
        });
        return e.isCancel() || !((ListShowParameter) view.getFormShowParameter()).isLookUp() ? this : pick(pk);
    }

    /** The user uploads files into an attachment panel of this page. */
    @SuppressWarnings("unchecked")
    public Client attach(String panel, java.nio.file.Path... files) throws java.io.IOException {
        Map<String, Object>[] uploaded = new Map[files.length];
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> f = new java.util.HashMap<>();
            f.put("name", files[i].getFileName().toString());
            f.put("uid", java.util.UUID.randomUUID().toString());
            f.put("size", java.nio.file.Files.size(files[i]));
            f.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(f.get("name").toString(),
                java.nio.file.Files.newInputStream(files[i]), 3600));
            f.put("entityNum", view.getFormShowParameter().getFormId());
            f.put("billPkId", view.getModel().getDataEntity().getPkValue());
            uploaded[i] = f;
        }
        ((kd.bos.form.control.AttachmentPanel) view.getControl(panel)).upload(uploaded);
        return this;
    }

    /** The user removes the file of that name from an attachment panel of this page. */
    public Client detach(String panel, String name) {
        kd.bos.form.control.AttachmentPanel p = view.getControl(panel);
        p.getAttachmentData().stream().filter(f -> name.equals(f.get("name"))).findFirst().ifPresent(p::removeByUser);
        return this;
    }

    /** The names of the files an attachment panel of this page shows. */
    public List<Object> attachments(String panel) {
        List<Object> names = new ArrayList<>();
        ((kd.bos.form.control.AttachmentPanel) view.getControl(panel)).getAttachmentData().forEach(f -> names.add(f.get("name")));
        return names;
    }
}
