/* Stand-in for the platform: a property read from the entity metadata (kind, referenced entity, rows). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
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

    private kd.bos.dataentity.entity.LocaleString displayName;

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The position of the property in its type. */
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }
}
