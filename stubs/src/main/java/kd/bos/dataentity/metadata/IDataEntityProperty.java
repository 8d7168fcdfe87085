/* Stand-in for the platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    default int getOrdinal() {
        return -1;
    }

    default Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }

    /** The property's name in the database. */
    default String getAlias() {
        return getName();
    }
}
