/* Stand-in for the platform: data access to one entity, handing on to the store. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Reads and writes the records of one entity, named at construction or through setEntityName, by
 * way of the in-memory Store: whole-record calls go through Store.load or Store.ref, and flat-row
 * calls go through Store.query. The ordered query first selects only the ids plus the sort fields,
 * with asc and desc removed, so that "name desc, number" selects "id,name, number". It then keeps
 * that order and fetches each full record by its id.
 */
public class HRBaseServiceHelper {
    private String entityName;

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

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.ref(entityName, pk);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        // fields only through an entry ("entry.field", the entry not selected itself) give one flat row per entry row,
        // as the platform's query does
        List<String> selected = java.util.Arrays.stream(fields.split(",")).map(String::trim).collect(java.util.stream.Collectors.toList());
        boolean throughEntry = selected.stream().anyMatch(f -> f.contains(".") && !selected.contains(f.split("\\.")[0])
            && EntityMetadataCache.getDataEntityType(entityName).getProperty(f.split("\\.")[0]) instanceof kd.bos.entity.property.EntryProp);
        return throughEntry ? query(fields, filters) : loadDynamicObjectArray(filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null).toArray(new DynamicObject[0]);
    }

    /** Whole records (the store holds every field), filtered and ordered by "f [desc], ...". */
    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] list = load(selectFields, filters, orderBy);
        return list.length == 0 ? null : list[0];
    }

    /** The stored record with this primary key (or the first passing the filters), references read through. */
    public DynamicObject queryOne(String fields, Object pk) {
        return pk instanceof QFilter[] ? queryOne((QFilter[]) pk) : Store.ref(entityName, pk);
    }

    /** The records that pass the filters, ordered by "f [desc], ...". */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        String sortFields = orderBy == null ? "" : orderBy.replaceAll("(?i)\\s+(asc|desc)", "");
        return Store.query(entityName, "id" + (sortFields.trim().isEmpty() ? "" : "," + sortFields), filters, orderBy).stream()
            .map(r -> Store.ref(entityName, r.get("id"))).toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOriginalOne(String fields, Object pkOrFilters) {
        QFilter[] filters = pkOrFilters instanceof QFilter[] ? (QFilter[]) pkOrFilters : new QFilter[] {new QFilter("id", "=", pkOrFilters)};
        DynamicObject[] rows = queryOriginalArray(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public int count(QFilter[] filters) {
        return Store.load(entityName, filters).size();
    }

    /** The first record (with all its data) that matches. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(filters);
    }

    /** Flat rows of the selected fields. */
    public kd.bos.dataentity.entity.DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy);
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        return queryOne(filters);
    }

    /** Flat rows of the selected fields (dotted fields read through references). */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, orderBy);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    public boolean isExists(Object pk) {
        return Store.ref(entityName, pk) != null;
    }
}
