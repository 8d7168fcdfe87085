/* Stand-in for the platform: the type of a data entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getName();

    DataEntityPropertyCollection getProperties();
}
