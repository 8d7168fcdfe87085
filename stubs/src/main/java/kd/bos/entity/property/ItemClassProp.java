/* Stand-in for the platform: a basedata field whose entity is the value of its type field (named in the metadata
 * as "itemclass <type field>") in the same record. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    @Override
    public String getBaseEntityId() {
        return null;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        return owner == null ? null : owner.getString(super.getBaseEntityId());
    }
}
