/* Stand-in for the platform: an open list of an entity: its plug-ins come from the "list" part of the entity's
 * metadata, which also gives the columns and fast filters; the rows are queried from the store.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Export;
import kd.bos.standin.Meta;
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
            fastFilters.add(new FilterColumn(filters.getString(i)));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(fastFilters);
        fire(p -> ((AbstractListPlugin) p).filterContainerInit(init));
        JSONArray cols = Meta.form(metaId(), part).getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            columns.add(new ListColumn(cols.getString(i)));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(args));
        ((ListShowParameter) param).getSelectedRows().forEach(pk -> selected.add(new ListSelectedRow(pk)));
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<FilterColumn> getFastFilters() {
        return fastFilters;
    }

    /** The rows the user sees: the list's filters and the fast filters' values applied. */
    public DynamicObjectCollection getRows() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        for (FilterColumn f : fastFilters) {
            if (!f.getDefaultValues().isEmpty()) {
                List<Object> values = new ArrayList<>();
                f.getDefaultValues().forEach(v -> values.addAll(v instanceof java.util.Collection ? (java.util.Collection<?>) v : List.of(v)));
                filters.add(new QFilter(f.getFieldName(), "in", values));
            }
        }
        setFilter(filters);
        StringBuilder fields = new StringBuilder("id");
        columns.forEach(c -> fields.append(',').append(c.getListFieldKey().split(" ")[0]));
        return packageData(Store.query(entityOf(), fields.toString(), filters.toArray(new QFilter[0]), null));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void select(Object... pks) {
        selected.clear();
        List<Object> shown = new ArrayList<>();
        getRows().forEach(r -> shown.add(r.get("id")));
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk, shown.indexOf(pk)));
        }
        billList().setFocusRowPkId(pks.length == 0 ? null : pks[0]);
    }

    public void refresh() {
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected void doOperation(String[] type, OperationResult result) {
        if ("delete".equals(type[0])) {
            for (ListSelectedRow row : selected) {
                Store.delete(entityOf(), new QFilter("id", "=", row.getPrimaryKeyValue()));
            }
        }
        if ("export".equals(type[0])) {
            Export.run(this);
        }
        openBill(type[0]);
    }

    private BillList billList;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList() : super.getControl(key);
    }

    private BillList billList() {
        if (billList == null) {
            billList = new BillList();
            billList.setKey("billlistap");
            billList.setView(this);
        }
        return billList;
    }

    /** The list's preset filters (metadata list.presets: [field, cp, value]), then the plug-ins' setFilter. */
    private void setFilter(List<QFilter> filters) {
        JSONArray presets = Meta.form(metaId(), part).getJSONArray("presets");
        for (int i = 0; presets != null && i < presets.size(); i++) {
            JSONArray f = presets.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
        }
        SetFilterEvent e = new SetFilterEvent(null, filters);
        fireList(p -> p.setFilter(e));
    }

    /** Each cell through packageData: a column "key ops a,b" is an operation column of items a and b. */
    private DynamicObjectCollection packageData(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            for (IListColumn c : columns) {
                String[] spec = c.getListFieldKey().split(" ");
                Object value = row.get(spec[0]);
                AbstractColumnDesc desc = new AbstractColumnDesc(spec[0]);
                if (spec.length > 2) {
                    desc = new ListOperationColumnDesc(spec[0], Arrays.asList(spec[2].split(",")));
                    List<OperationColItem> items = new ArrayList<>();
                    ((ListOperationColumnDesc) desc).getItems().forEach(k -> items.add(new OperationColItem(k)));
                    value = items;
                }
                PackageDataEvent e = new PackageDataEvent(desc, row, value);
                fireList(p -> p.packageData(e));
                Object shown = e.getFormatValue();
                if (shown instanceof List && spec.length > 2) {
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

    /** A click on a hyperlink cell of the row with this key: the row gets the focus, the plug-ins hear it. */
    public void hyperLink(String fieldName, Object pk) {
        billList().setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList(), fieldName));
        fireList(p -> p.billListHyperLinkClick(args));
    }

    /** The rows of a filter column's lookup: the referenced entity filtered by filterColumnSetFilter. */
    public DynamicObjectCollection filterColumnLookup(String fieldName) {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent e = new SetFilterEvent(fieldName, filters);
        fireList(p -> p.filterColumnSetFilter(e));
        return lookupRows(fieldName, filters);
    }

    /** The rows of a filter panel's lookup: the referenced entity filtered by filterContainerBeforeF7Select. */
    public DynamicObjectCollection filterPanelLookup(String fieldName) {
        List<QFilter> filters = new ArrayList<>();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName, filters);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return lookupRows(fieldName, filters);
    }

    private DynamicObjectCollection lookupRows(String fieldName, List<QFilter> filters) {
        DynamicProperty p = Meta.type(entityOf()).getProperty(fieldName.split("\\.")[0].toLowerCase());
        return Store.query(p.getBaseEntityId(), "id", filters.toArray(new QFilter[0]), null);
    }

    /** new, copy and modify open the bill (the operation may name another form) on the focused row. */
    private void openBill(String kind) {
        if (!"new".equals(kind) && !"modify".equals(kind) && !"copy".equals(kind)) {
            return;
        }
        String formId = current.getViewBillFormId() == null ? getBillFormId() : current.getViewBillFormId();
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (!"new".equals(kind)) {
            p.setPkId(billList().getFocusRowPkId());
        }
        p.setStatus("modify".equals(kind) ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        showForm(p);
        if ("copy".equals(kind)) {
            BaseView bill = getChildren().get(getChildren().size() - 1);
            bill.getModel().getDataEntity().set("id", 0L);
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }
}
