/* Stand-in for the platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    int getOrdinal();

    Object getValue(Object dataEntity);
}
