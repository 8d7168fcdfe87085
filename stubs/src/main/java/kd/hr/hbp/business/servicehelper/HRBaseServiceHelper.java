/* Stand-in for the platform: data access to one entity, handing on to the store. */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** The stored record with this primary key, references read through (the selected fields are all there). */
    public DynamicObject queryOne(String fields, Object pk) {
        return pk instanceof QFilter[] ? queryOne((QFilter[]) pk) : Store.ref(entityName, pk);
    }

    /** The records that pass the filters, ordered by "f [desc], ...". */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        String sortFields = orderBy == null ? "" : orderBy.replaceAll("(?i)\\s+(asc|desc)", "");
        DynamicObjectCollection order = Store.query(entityName, "id" + (sortFields.trim().isEmpty() ? "" : "," + sortFields), filters, orderBy);
        return order.stream().map(r -> Store.ref(entityName, r.get("id"))).toArray(DynamicObject[]::new);
    }

    /** Flat rows of the selected fields (dotted fields read through references). */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, Object pkOrFilters) {
        QFilter[] filters = pkOrFilters instanceof QFilter[] ? (QFilter[]) pkOrFilters : new QFilter[] {new QFilter("id", "=", pkOrFilters)};
        DynamicObject[] rows = queryOriginalArray(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public int count(QFilter[] filters) {
        return Store.load(entityName, filters).size();
    }
}
