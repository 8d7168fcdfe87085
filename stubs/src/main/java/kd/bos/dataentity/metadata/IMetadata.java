/* Stand-in for the platform: anything described by metadata (a type or a property). */
package kd.bos.dataentity.metadata;


public interface IMetadata {
    String getName();
}
