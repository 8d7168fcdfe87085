/* Stand-in for the platform: the data model of an open form: one data entity with its entries; a value set outside
 * beginInit/endInit is reported to the plug-ins as a property change. */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final BaseView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(String entityId, BaseView view) {
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    /** A model of the given entity type (one a plug-in changed in getEntityType). */
    protected AbstractFormDataModel(MainEntityType type, BaseView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
    }

    /** Loads the stored record; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject o = Store.ref(type.getName(), pk);
        if (o != null) {
            dataEntity = o;
            o.getDataEntityState().setFromDatabase(true);
        }
        dataChanged = false;
        return o != null;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The argument is ignored here, and the whole entity is always returned with its entries,
     * while the platform may leave out entry rows that load lazily when it is false.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicProperty getProperty(String key) {
        DynamicProperty p = type.getProperty(key);
        String entry = entryOf(key);
        return p != null || entry == null ? p : type.getProperty(entry).getItemType().getProperty(key);
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getEntryRowEntity(entry, row).get(key);
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String key, Object value, int row) {
        DynamicProperty p = getProperty(key);
        String entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        Object nv = convert(p, value, target);
        Object old = target.get(key);
        if (old == nv || old != null && nv != null && !(nv instanceof Collection) && Store.compare(old, nv) == 0) {
            return;
        }
        if (initDepth == 0 && p != null) {
            PropertyChangedArgs before = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, target, old, nv)});
            view.fire(pl -> pl.beforePropertyChanged(before));
        }
        target.set(key, nv);
        // the primary key a plug-in writes is no change of the user's
        target.getDataEntityState().setBizChanged(p == null || "id".equals(key) ? -1 : p.getOrdinal(), true);
        dataChanged = true;
        if (initDepth == 0 && p != null) {
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, target, old, target.get(key))}));
        }
    }

    private Object convert(DynamicProperty p, Object value, DynamicObject target) {
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            Object id = Store.convert(p, value);
            return id == null ? null : Store.ref(p.getBaseEntityId(target), id);
        }
        if (p instanceof MulBasedataProp && value != null && !(value instanceof MulBasedataDynamicObjectCollection)) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getItemType(), null);
            for (Object v : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                Object id = v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")
                    ? ((DynamicObject) v).get("fbasedataid") : v;
                rows.addNew().set("fbasedataid", DynamicObject.toLong(id));
            }
            return rows;
        }
        return Store.convert(p, value);
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    public DynamicObject getEntryRowEntity(String key, int row) {
        return getEntryEntity(key).get(row);
    }

    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, 0);
    }

    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject row = rows.addNew();
        if (row.containsProperty("seq")) {
            row.set("seq", rows.size());
        }
        rowsChanged(key);
        view.fire(p -> p.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(key,
            new RowDataEntity[] {new RowDataEntity(rows.size() - 1, row)})));
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String key, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(key);
            for (String field : setter.getFields()) {
                setValue(field, setter.getValue(field, i), rows[i]);
            }
        }
        return rows;
    }

    public void deleteEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        rows.remove(row);
        for (int i = row; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        rowsChanged(key);
        if (initDepth == 0) {
            view.fire(p -> p.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(key, new int[] {row})));
        }
    }

    public void deleteEntryRows(String key, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(key, sorted[i]);
        }
    }

    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        rowsChanged(key);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /** False also drops the fields' change marks. */
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            marked(dataEntity, true);
        }
    }

    /** Whether the data is changed and a field of it or of its rows is still marked changed (as the close check sees it). */
    public boolean isChangedToSave() {
        return dataChanged && marked(dataEntity, false);
    }

    private static boolean marked(DynamicObject o, boolean clear) {
        boolean any = o.getDataEntityState().isBizChanged();
        if (clear) {
            o.getDataEntityState().clearBizChanged();
        }
        for (Object v : o.values().values()) {
            for (Object r : v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection()) {
                any |= marked((DynamicObject) r, clear);
            }
        }
        return any;
    }

    /** Rows added or removed: the data is changed and its entry marked so. */
    private void rowsChanged(String key) {
        dataChanged = true;
        dataEntity.getDataEntityState().setBizChanged(type.getProperty(key) == null ? -1 : type.getProperty(key).getOrdinal(), true);
    }

    private final Map<Class<?>, Object> services = new HashMap<>();

    public void putService(Class<?> type, Object service) {
        services.put(type, service);
    }

    /** Inserts a new row at the index; the rows after it move down. */
    public int insertEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        r.setParent(dataEntity);
        rows.add(Math.min(row, rows.size()), r);
        dataChanged = true;
        return Math.min(row, rows.size() - 1);
    }

    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        beginInit();
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        endInit();
        return rows;
    }

    /**
     * This has an empty body in this stub, which holds the rows only in memory, whereas the
     * platform writes the entry rows into the form's page cache.
     */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /**
     * This does nothing here because the model lives in memory, whereas the platform writes the
     * model's data to the page cache so that direct changes to the data entity outlast the
     * request.
     */
    public void updateCache() {
    }



    private final Map<String, Object> contextVariables = new HashMap<>();

    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    public <T> T getService(Class<T> type) {
        if (services.containsKey(type)) {
            return type.cast(services.get(type));
        }
        if (type == IDefValueProvider.class) {
            return type.cast((IDefValueProvider) key -> {
                DynamicProperty p = getProperty(key);
                return p == null ? null : p.getDefaultValue();
            });
        }
        return type == kd.bos.service.IBaseDataService.class ? type.cast(new kd.bos.service.IBaseDataService() { }) : null;
    }

    /** The data as a copy to be saved anew: no ids, entry rows renumbered. */
    public void copyData() {
        dataEntity = Store.copy(dataEntity);
        clearIds(dataEntity);
        dataChanged = true;
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", 0L);
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                ((DynamicObjectCollection) v).forEach(AbstractFormDataModel::clearIds);
            }
        }
    }

    public DynamicObject getEntryEntity(String key, int row) {
        return getEntryRowEntity(key, row);
    }

    /**
     * This is a fixed true in this stub, where the constructor already builds a data entity,
     * whereas the platform reports whether data has been created or loaded yet.
     */
    public boolean isDataLoaded() {
        return true;
    }

    /** Inserts the rows at the index, as they are. */
    public void batchInsertEntryRow(EntryProp entryProp, int index, DynamicObjectCollection rows) {
        DynamicObjectCollection entry = getEntryEntity(entryProp.getName());
        rows.forEach(r -> r.setParent(dataEntity));
        entry.addAll(index, rows);
        dataChanged = true;
    }

    /** Replaces the data (a plug-in's new data in createNewData). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The stored records of a type by id (those that exist). */
    public Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] ids) {
        Map<Object, DynamicObject> out = new java.util.LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject o = Store.ref(type.getName(), id);
            if (o != null) {
                out.put(id, o);
            }
        }
        return out;
    }

    /** Sets a field of the given row (or of the header). */
    public void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
        String entry = entryOf(property.getName());
        setValue(property.getName(), value, entry == null ? 0 : getEntryEntity(entry).indexOf(dataEntity));
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    public Map<String, Object> getContextVariables() {
        return contextVariables;
    }

    /** The rows of an entry (the name the plug-ins call it by). */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
