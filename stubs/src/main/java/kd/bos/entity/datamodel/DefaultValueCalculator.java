/* Stand-in for the platform: works out a default value given as text for a property. */
package kd.bos.entity.datamodel;


import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DefaultValueCalculator {
    public Object getValue(IDataEntityProperty property, Object value) {
        return Store.convert((DynamicProperty) property, value);
    }
}
