/*
 * Stand-in for the platform: a property bag typed by its DynamicObjectType. A dotted key reads
 * through references, a flat key holding a dot (as query rows carry them) is read as it is, and a
 * basedata value kept as an id is loaded from the store when it is first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Store;

public class DynamicObject implements java.io.Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : this.type.getProperties()) {
            Object def = ((DynamicProperty) p).getDefaultValue();
            if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values as they are held (ids for unread references), for the store. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null || values.containsKey(key)) {
            return own(key, p);
        }
        String flat = key.endsWith(".id") ? key.substring(0, key.length() - 3) : "";
        if (flat.contains(".") && values.containsKey(flat)) {
            // a flat key with a dot, as query rows carry a reference, answers its id under "key.id"
            Object v = values.get(flat);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            // a reference kept as a bare id (an entity with no metadata) still answers its id
            return "id".equals(rest) && !(v instanceof DynamicObjectCollection) ? v : null;
        }
        // "f_id" is the id of the reference f
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            return toLong(values.get(key.substring(0, key.length() - 3)));
        }
        // An unknown key gives null here; the platform's DynamicObject throws for a property its
        // type lacks.
        return null;
    }

    private Object own(String key, DynamicProperty p) {
        Object v = values.get(key);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            v = Store.ref(p.getBaseEntityId(this), v);
            values.put(key, v);
        } else if (v == null && (p instanceof EntryProp || p instanceof MulBasedataProp)) {
            v = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                : new DynamicObjectCollection(p.getItemType(), this);
            values.put(key, v);
        }
        return v;
    }

    /**
     * Any key is kept here, even one the type lacks, where the platform throws.
     */
    public void set(String key, Object value) {
        if (type.getProperty(key) instanceof MulBasedataProp && value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection)) {
            // ids given for a multi-basedata field become its rows
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(type.getProperty(key).getItemType(), this);
            ((java.util.Collection<?>) value).forEach(id -> rows.addNew().set("fbasedataid", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
            value = rows;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null || values.containsKey(key);
    }

    public Object getPkValue() {
        Object id = get("id");
        return id == null ? 0L : id;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String key) {
        return Store.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private transient DataEntityState dataEntityState;

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public DynamicObjectCollection getDynamicObjectCollection(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** An object of the type that carries its primary key only. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }

    public DynamicObject getDynamicObject(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }
}
