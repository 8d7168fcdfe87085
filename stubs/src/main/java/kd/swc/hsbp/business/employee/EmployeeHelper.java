/* Stand-in for the platform: employee data rules. */
package kd.swc.hsbp.business.employee;

import java.util.Date;

import kd.bos.orm.query.QFilter;

public class EmployeeHelper {
    /** Postings in force today and not abandoned. */
    public static QFilter getEmpposValidateFilter() {
        Date today = new Date();
        return new QFilter("isdeleted", "!=", "1").and("startdate", "<=", today)
            .and(new QFilter("enddate", ">=", today).or(new QFilter("enddate", "is null", null)));
    }
}
