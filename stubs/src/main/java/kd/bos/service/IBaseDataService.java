/* Stand-in for the platform: the base-data service of a form's model. */
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public interface IBaseDataService {
    default QFilter getBaseDataFilter(String entityName, Long orgId) {
        return SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
    }
}
