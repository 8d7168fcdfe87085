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
        columns.forEach(c -> fields.append(',').append(c.getListFieldKey()));
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.setOrderBy(((ListShowParameter) param).getListFilterParameter().getOrderBy());
        fire(p -> ((AbstractListPlugin) p).setFilter(setFilter));
        filters.addAll(setFilter.getCustomQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(p -> ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        for (String o : setFilter.getOrderBy() == null ? new String[0] : setFilter.getOrderBy().split(",")) {
            fields.append(',').append(o.trim().split("\\s+")[0]);
        }
        provider.init(entityOf(), fields.toString(), filters.toArray(new QFilter[0]));
        provider.setOrderBy(setFilter.getOrderBy());
        return provider.getData(0, -1);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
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
            bill.setFormId(getBillFormId());
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
            fire(p -> ((AbstractListPlugin) p).beforeShowBill(e));
            showForm(bill);
        }
        if ("delete".equals(type[0])) {
            for (ListSelectedRow row : selected) {
                Store.delete(entityOf(), new QFilter("id", "=", row.getPrimaryKeyValue()));
            }
        }
    }

    private ListSelectedRow focusRow;

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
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
        fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
    }

    /** Opens the lookup of a filter-panel field: the filters the plug-ins give it. */
    public List<QFilter> filterF7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(e));
        return e.getQfilters();
    }

    /** The list's filters: those it was opened with, the fast filters' values and the tree's. */
    public List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        for (FilterColumn f : fastFilters) {
            if (!f.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(f.getFieldName(), "in", f.getDefaultValues()));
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
}
