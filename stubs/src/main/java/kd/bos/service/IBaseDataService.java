/* Stand-in for the platform: the base data service of a data model. */
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public interface IBaseDataService {
    default QFilter getBaseDataFilter(String entityName, long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
    }
}
