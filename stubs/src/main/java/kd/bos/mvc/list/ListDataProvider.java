/* Stand-in for the platform: gives a list its rows page by page. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;


public class ListDataProvider {
    private ListView view;

    public void setView(ListView view) {
        this.view = view;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = view.getRows();
        int end = limit < 0 ? all.size() : Math.min(all.size(), start + limit);
        return new DynamicObjectCollection(all.getDynamicObjectType(), null, all.subList(Math.min(start, end), end));
    }
}
