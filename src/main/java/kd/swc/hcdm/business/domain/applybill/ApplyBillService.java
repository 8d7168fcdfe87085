/*
 * Reads the non-deleted position-organisation relations in hsbs_empposorgrel for a set of
 * employees, with their ids, numbers and linked employee, assignment and admin org ids.
 */
package kd.swc.hcdm.business.domain.applybill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请的业务服务
 */
public class ApplyBillService {
    /** 员工未删除的任职经历 */
    public DynamicObjectCollection getEmpPosOrgRelInfoByEmployeeId(Set<Long> employeeIds) {
        return new SWCDataServiceHelper("hsbs_empposorgrel").queryOriginalCollection("id,number,employee.id,assignment.id,adminorg.id",
            new QFilter[] {new QFilter("employee", "in", employeeIds), new QFilter("isdeleted", "=", "0")});
    }
}
