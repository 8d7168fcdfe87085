/* Stand-in for the platform: data access to one entity, handing on to the store. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject queryOne(QFilter[] filters) {
        List<DynamicObject> list = Store.load(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public Object saveOne(DynamicObject data) {
        return Store.save(data);
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return queryOriginalOne(select, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return queryOriginalOne(select, filters, null);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entityName, select, filters, orderBy);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return Store.query(entityName, select, filters, null).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    public boolean isExists(Object pk) {
        return Store.ref(entityName, pk) != null;
    }
}
