/* Stand-in for the platform: gives a list its rows, a page at a time, from the store. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;
    private String selectFields;
    private QFilter[] filters;

    public void init(String entityId, String selectFields, QFilter[] filters) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Store.query(entityId, selectFields, filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && (limit < 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private String orderBy;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
