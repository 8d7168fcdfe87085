/* Stand-in for the platform: data access to one entity of the salary cloud. */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {
    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.query(getEntityName(), selectFields, filters, null).toArray(new DynamicObject[0]);
    }
}
