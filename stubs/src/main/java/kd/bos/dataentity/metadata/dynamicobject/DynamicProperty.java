/* Stand-in for the platform: a property read from the entity metadata (kind, referenced entity, rows). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable, Cloneable {
    private String name;
    /** text, long, integer, decimal, date, boolean, combo, billstatus, basedata, mulbasedata, entry */
    private String kind;
    /** the referenced entity of a basedata or multi-basedata property */
    private String baseEntityId;
    /** the row type of an entry or multi-basedata property */
    private DynamicObjectType itemType;
    private String column;
    private Object defaultValue;
    private DynamicObjectType parent;

    public String getName() {
        return name;
    }

    public void init(String name, String kind, String baseEntityId, String column, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.baseEntityId = baseEntityId;
        this.column = column;
        this.defaultValue = defaultValue;
    }

    public String getKind() {
        return kind;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getColumn() {
        return column;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The position of the property in its type. */
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    /** The property's own metadata (caption, combo items, controlling currency ...), if any. */
    private com.alibaba.fastjson.JSONObject spec;

    public com.alibaba.fastjson.JSONObject getSpec() {
        return spec;
    }

    public void setSpec(com.alibaba.fastjson.JSONObject spec) {
        this.spec = spec;
    }


    public void setName(String name) {
        this.name = name;
    }

    /** The entity a reference in the owner record points to: the referenced entity, unless the kind says otherwise. */
    public String getBaseEntityId(kd.bos.dataentity.entity.DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The caption from the metadata, else the key. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(spec != null && spec.getString("caption") != null ? spec.getString("caption") : name);
    }
}
