/* Stand-in for the platform: an open list of an entity: its plug-ins come from the "list" part of the entity's
 * metadata, which also gives the columns and fast filters; the rows are queried from the store.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Export;
import kd.bos.standin.Meta;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.standin.Store;

public class ListView extends BaseView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> fastFilters = new ArrayList<>();

    public ListView(ListShowParameter param) {
        super(param, "list");
    }

    @Override
    protected String metaId() {
        return getBillFormId();
    }

    @Override
    protected String entityOf() {
        return Meta.entityOf(getBillFormId());
    }

    public String getBillFormId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    @Override
    protected void openData() {
        JSONArray filters = Meta.form(metaId(), part).getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            fastFilters.add(new kd.bos.filter.CommonFilterColumn(filters.getString(i), comboItems(filters.getString(i))));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(fastFilters);
        fireList(p -> p.filterContainerInit(init));
        JSONArray cols = Meta.form(metaId(), part).getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            columns.add(new ListColumn(cols.getString(i)));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(args));
        ((ListShowParameter) param).getSelectedRows().forEach(pk -> selected.add(new ListSelectedRow(pk)));
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).initializeTree(new java.util.EventObject(this));
            }
        });
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<FilterColumn> getFastFilters() {
        return fastFilters;
    }

    /** The rows the user sees: the list's filters and the fast filters' values applied. */
    public DynamicObjectCollection getRows() {
        List<QFilter> filters = filters();
        StringBuilder fields = new StringBuilder("id");
        columns.forEach(c -> fields.append(',').append(c.getListFieldKey().split(" ")[0]));
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.setOrderBy(((ListShowParameter) param).getListFilterParameter().getOrderBy());
        presets(setFilter.getQFilters());
        fireList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getCustomQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        for (String o : setFilter.getOrderBy() == null ? new String[0] : setFilter.getOrderBy().split(",")) {
            fields.append(',').append(o.trim().split("\\s+")[0]);
        }
        provider.init(entityOf(), fields.toString(), filters.toArray(new QFilter[0]));
        provider.setOrderBy(setFilter.getOrderBy());
        DynamicObjectCollection rows = provider.getData(0, -1);
        if (((ListShowParameter) param).isLookUp()) {
            // a lookup lists each record once
            java.util.Set<Object> seen = new java.util.HashSet<>();
            rows.removeIf(r -> !seen.add(r.get("id")));
        }
        return packageData(rows);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void select(Object... pks) {
        selected.clear();
        List<Object> shown = new ArrayList<>();
        getRows().forEach(r -> shown.add(r.get("id")));
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setRowKey(shown.indexOf(pk));
            selected.add(row);
        }
        // a list with a detail panel (metadata list.detail: the entry it shows) shows the entry rows of the row selected first
        if (Meta.form(metaId(), part).getString("detail") != null && pks.length > 0) {
            model.load(pks[0]);
        }
    }

    public void refresh() {
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected void doOperation(String[] type, OperationResult result) {
        if ("new".equals(type[0])) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(current.getViewBillFormId() == null ? getBillFormId() : current.getViewBillFormId());
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
            fireList(p -> p.beforeShowBill(e));
            showForm(bill);
        }
        if ("donothing".equals(type[0])) {
            // an operation on the list's rows succeeds for each selected row
            selected.forEach(row -> result.getSuccessPkIds().add(row.getPrimaryKeyValue()));
        }
        if ("delete".equals(type[0])) {
            for (ListSelectedRow row : selected) {
                Store.delete(entityOf(), new QFilter("id", "=", row.getPrimaryKeyValue()));
            }
        }
        if ("modify".equals(type[0]) || "copy".equals(type[0])) {
            openBill(type[0]);
        }
        if ("export".equals(type[0])) {
            Export.run(this);
        }
        if ("submit".equals(type[0]) || "audit".equals(type[0])) {
            // the selected rows' bills move on in their status
            for (ListSelectedRow row : selected) {
                kd.bos.dataentity.entity.DynamicObject o = Store.ref(entityOf(), row.getPrimaryKeyValue());
                o.set(statusKey(o), "submit".equals(type[0]) ? "B" : "C");
                result.getSuccessPkIds().add(Store.save(o));
            }
            result.setMessage("submit".equals(type[0]) ? "提交成功。" : "审核成功。");
        }
    }

    private ListSelectedRow focusRow;

    public Object getFocusRowPkId() {
        return getCurrentSelectedRowInfo() == null ? null : getCurrentSelectedRowInfo().getPrimaryKeyValue();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow != null ? focusRow : selected.isEmpty() ? null : selected.get(0);
    }

    /** A click on a hyperlink cell of the row with this key (and entry row key, if the list shows entry rows). */
    public void hyperLinkClick(String fieldName, Object pk, Object entryPk) {
        focusRow = new ListSelectedRow(pk, entryPk);
        BillList grid = new BillList();
        grid.setKey("billlistap");
        grid.setView(this);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new kd.bos.form.events.BillListHyperLinkClickEvent(grid, fieldName, focusRow));
        fireList(p -> p.billListHyperLinkClick(args));
    }

    /** Opens the lookup of a filter-panel field: the filters the plug-ins give it. */
    public List<QFilter> filterF7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return e.getQfilters();
    }

    /** The list's filters: those it was opened with, the fast filters' values and the tree's. */
    public List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        for (FilterColumn f : fastFilters) {
            if (!f.getDefaultValues().isEmpty()) {
                List<Object> values = new ArrayList<>();
                f.getDefaultValues().forEach(v -> values.addAll(v instanceof java.util.Collection ? (java.util.Collection<?>) v : List.of(v)));
                filters.add(new QFilter(f.getFieldName(), "in", values));
            }
        }
        filters.addAll(treeFilter);
        return filters;
    }

    private final List<QFilter> treeFilter = new ArrayList<>();

    /** The filter of the tree node clicked last. */
    public void setTreeFilter(List<QFilter> filters) {
        treeFilter.clear();
        treeFilter.addAll(filters);
    }

    /** The items of a combo field ("items" of its metadata) a filter offers. */
    private List<kd.bos.form.field.ComboItem> comboItems(String field) {
        com.alibaba.fastjson.JSONObject spec = Meta.raw(entityOf()).getJSONObject("fields");
        Object def = spec == null ? null : spec.get(field);
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        if (def instanceof com.alibaba.fastjson.JSONObject && ((com.alibaba.fastjson.JSONObject) def).containsKey("items")) {
            ((com.alibaba.fastjson.JSONObject) def).getJSONObject("items").forEach((v, c) -> items.add(
                new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString((String) c), v)));
        }
        return items;
    }

    public void clearSelection() {
        selected.clear();
    }

    /** Filters a column from its header, as the user does: the filters the plug-ins give it. */
    public List<QFilter> columnFilter(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this);
        e.setFieldName(fieldName);
        fireList(p -> p.filterColumnSetFilter(e));
        return e.getQFilters();
    }

    /** A double-click on the row with this key. */
    public void rowDoubleClick(Object pk) {
        Object grid = getControl("billlistap");
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(grid == null ? this : grid, new ListSelectedRow(pk));
        fireList(p -> p.listRowDoubleClick(e));
    }

    /** The list's preset filters (metadata list.presets: [field, cp, value]). */
    private void presets(List<QFilter> filters) {
        schemeFilters.forEach(f -> filters.add(f.copy()));
        JSONArray presets = Meta.form(metaId(), part).getJSONArray("presets");
        for (int i = 0; presets != null && i < presets.size(); i++) {
            JSONArray f = presets.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
        }
    }

    /** Each cell through packageData: a column "key ops a,b" is an operation column of items a and b. */
    private DynamicObjectCollection packageData(DynamicObjectCollection rows) {
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            for (IListColumn c : columns) {
                String[] spec = c.getListFieldKey().split(" ");
                Object value = row.get(spec[0]);
                AbstractColumnDesc desc = new AbstractColumnDesc(spec[0]);
                if (spec.length > 2) {
                    desc = new ListOperationColumnDesc(spec[0], java.util.Arrays.asList(spec[2].split(",")));
                    List<OperationColItem> items = new ArrayList<>();
                    ((ListOperationColumnDesc) desc).getItems().forEach(k -> items.add(new OperationColItem(k)));
                    value = items;
                }
                PackageDataEvent e = new PackageDataEvent(desc, row, value);
                fireList(p -> p.packageData(e));
                Object shown = e.getFormatValue();
                if (spec.length > 2) {
                    List<String> keys = new ArrayList<>();
                    ((List<?>) shown).forEach(i -> {
                        if (((OperationColItem) i).isVisible()) {
                            keys.add(((OperationColItem) i).getOperationKey());
                        }
                    });
                    shown = keys;
                }
                row.set(spec[0], shown);
            }
        }
        return rows;
    }

    /** The rows of a filter column's lookup: the referenced entity filtered by filterColumnSetFilter. */
    public DynamicObjectCollection filterColumnLookup(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, fieldName);
        fireList(p -> p.filterColumnSetFilter(e));
        return lookupRows(fieldName, e.getQFilters());
    }

    /** The rows of a filter panel's lookup: the referenced entity filtered by filterContainerBeforeF7Select. */
    public DynamicObjectCollection filterPanelLookup(String fieldName) {
        return lookupRows(fieldName, filterF7(fieldName));
    }

    private DynamicObjectCollection lookupRows(String fieldName, List<QFilter> filters) {
        // the lookup lists the entity the field's path ends at (empposorgrel.company.name: the company's), through
        // entry fields; a path the metadata does not know lists nothing
        String entity = entityOf();
        String[] keys = fieldName.toLowerCase().split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = Meta.type(entity).getProperty(keys[i]);
            for (kd.bos.dataentity.metadata.IDataEntityProperty e : Meta.type(entity).getProperties()) {
                p = p == null && e instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) e).getItemType().getProperty(keys[i]) : p;
            }
            if (p == null || p.getBaseEntityId() == null) {
                return new DynamicObjectCollection();
            }
            entity = p.getBaseEntityId();
        }
        return Store.query(entity, "id", filters.toArray(new QFilter[0]), null);
    }

    /** modify and copy open the bill (the operation may name another form) of the focused row. */
    private void openBill(String kind) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(current.getViewBillFormId() == null ? getBillFormId() : current.getViewBillFormId());
        p.setPkId(getFocusRowPkId());
        p.setStatus("modify".equals(kind) ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
        showForm(p);
        if ("copy".equals(kind)) {
            getChildren().get(getChildren().size() - 1).getModel().getDataEntity().set("id", 0L);
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** A click on list rows as the user makes it: they become the selection, and the plug-ins hear it. */
    public void rowClick(Object... pks) {
        select(pks);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, getSelectedRows().get(pks.length - 1));
        e.setListSelectedRowCollection(getSelectedRows());
        fireList(p -> p.listRowClick(e));
    }

    /** A list form that lists another entity and has fields of its own (such as a date above the grid) keeps them in its model. */
    @Override
    protected String modelEntityOf() {
        return !entityOf().equals(getBillFormId()) && Meta.raw(getBillFormId()).containsKey("fields") ? getBillFormId() : entityOf();
    }

    /** The conditions of the filter panel, handed to the plug-ins' setFilter with the presets. */
    private final List<QFilter> schemeFilters = new ArrayList<>();

    public void addSchemeFilter(QFilter filter) {
        schemeFilters.add(filter);
    }
}
