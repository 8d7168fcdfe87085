/* Stand-in for the platform: the entry operations of a data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEntryOperate {
    DynamicObjectCollection getEntryEntity(String key);
}
