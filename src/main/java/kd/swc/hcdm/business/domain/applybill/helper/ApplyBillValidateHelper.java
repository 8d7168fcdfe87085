package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单校验的公共方法
 */
public final class ApplyBillValidateHelper {
    private ApplyBillValidateHelper() {
    }

    /**
     * 薪酬体系包含的薪酬结构和项目，按体系 id 给出 "结构id#项目id"
     */
    public static Map<Long, Set<String>> queryScmItemMap(Set<Long> stdScmIds, String appScope, Object ext) {
        Map<Long, Set<String>> out = new HashMap<>(16);
        if (stdScmIds == null || stdScmIds.isEmpty()) {
            return out;
        }
        for (DynamicObject scm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", stdScmIds)})) {
            Set<String> items = out.computeIfAbsent(scm.getLong("id"), k -> new HashSet<>());
            for (DynamicObject s : scm.getDynamicObjectCollection("salaystructure")) {
                DynamicObject structure = s.getDynamicObject("fbasedataid");
                if (structure == null) {
                    continue;
                }
                for (DynamicObject e : structure.getDynamicObjectCollection("entryentity")) {
                    items.add(structure.getLong("id") + "#" + e.getLong("standarditem.id"));
                }
            }
        }
        return out;
    }

    /** 以 "&" 连接的联合键 */
    public static String combineStrings(String... parts) {
        return String.join("&", parts);
    }

    /** 员工（工号）的当前版本、未废弃的定调薪档案，带工号、姓名、员工 id */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAdjFileInfoByEmpnumbers(Set<String> empNumbers) {
        return new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalCollection(
            "id,boid,number,filestatus,employee.id,employee.empnumber,employee.name",
            new QFilter[] {new QFilter("employee.empnumber", "in", empNumbers), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                new QFilter("filestatus", "!=", "E")});
    }

    /** 按某个字段（如工号）的取值查询员工 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getEmployeeByEmpnumber(String field, Set<String> values) {
        return new SWCDataServiceHelper("hrpi_employee").queryOriginalCollection("id,empnumber,name",
            new QFilter[] {new QFilter(field, "in", values)});
    }

    /** 员工的当前版本定调薪档案（可再按档案状态限定） */
    public static DynamicObject[] getAdjFileList(Set<Long> employeeIds, Set<String> fileStatus) {
        QFilter filter = new QFilter("employee", "in", employeeIds).and("iscurrentversion", "=", Boolean.TRUE);
        if (fileStatus != null) {
            filter.and("filestatus", "in", fileStatus);
        }
        return new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray(
            "id,boid,number,filestatus,employee.id,employee.empnumber,employee.name,empposorgrel.id", new QFilter[] {filter});
    }
}
