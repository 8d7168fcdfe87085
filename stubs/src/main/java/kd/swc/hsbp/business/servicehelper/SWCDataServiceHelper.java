/* Stand-in for the platform: data access to one entity of the salary cloud. */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.standin.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {
    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return Store.load(getEntityName(), filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return Store.ref(getEntityName(), pk);
    }
}
