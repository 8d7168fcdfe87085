/* Stand-in for the platform: lets a list plug-in supply its data provider. */
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;


public class BeforeCreateListDataProviderArgs {
    private ListDataProvider listDataProvider;

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
