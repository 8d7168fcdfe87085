/* Stand-in for the platform: data access to one entity of the salary cloud. */
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {
    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }
}
