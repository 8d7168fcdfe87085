/* Stand-in for the platform: the base of a list plug-in. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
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

    public void listRowClick(kd.bos.list.events.ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }

    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }
}
