/* Stand-in for the platform: the base of a list plug-in. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public IListView getView() {
        return (IListView) super.getView();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent evt) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public Object getFocusRowPkId() {
        return getView().getFocusRowPkId();
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return getView().getSelectedRows();
    }

    public void listRowClick(kd.bos.list.events.ListRowClickEvent evt) {
    }
}
