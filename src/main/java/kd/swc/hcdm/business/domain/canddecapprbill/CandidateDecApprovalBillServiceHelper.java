package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪申请单服务：取入职人员信息、组装匹配与计算参数
 */
public final class CandidateDecApprovalBillServiceHelper {

    /** 申请单人员字段 -> 名称；取自入职信息的同名（或对应）字段 */
    public static final Map<String, String> PERSON_FIELD_NAMES = ImmutableMap.<String, String>builder()
        .put("candidate", "候选人").put("empname", "姓名").put("empnumber", "工号").put("employee", "员工")
        .put("adminorg", "行政组织").put("manageadminorg", "管理行政组织").put("empgroup", "用工关系类型").build();
    /** 申请单人员字段 -> 入职信息字段 */
    private static final Map<String, String> ONBRD_FIELDS = ImmutableMap.<String, String>builder()
        .put("candidate", "candidate").put("empname", "name").put("empnumber", "number").put("employee", "employee")
        .put("adminorg", "ba_po_adminorg").put("manageadminorg", "ba_po_adminorg").put("empgroup", "empgroup").build();

    private CandidateDecApprovalBillServiceHelper() {
    }

    /**
     * 入职信息的人员字段：{"issuccess": "true", "data": {入职信息id: {申请单字段: 值（基础资料为id）}}}
     */
    public static Map<String, Object> getOnbrdInfoProperty(Collection<Long> onBrdInfoIds) {
        Map<String, Map<String, Object>> data = new HashMap<>(onBrdInfoIds.size());
        for (DynamicObject onBrd : new SWCDataServiceHelper("hom_onbrdinfo").loadDynamicObjectArray(new QFilter("id", "in", onBrdInfoIds).toArray())) {
            Map<String, Object> person = new LinkedHashMap<>();
            ONBRD_FIELDS.forEach((field, onBrdField) -> {
                Object v = onBrd.get(onBrdField);
                person.put(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            });
            data.put(String.valueOf(onBrd.getLong("id")), person);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("issuccess", "true");
        result.put("data", data);
        return result;
    }

    /**
     * 已入职候选人的任职：入职信息id -> {"assignment": id, "empposorgrel": id}
     */
    public static Map<Long, Map<String, Long>> getAssignmentAndEmpPosOrgRelIdIdByOnBrdBillId(Set<Long> onBrdBillIds) {
        Map<Long, Map<String, Long>> map = new HashMap<>(onBrdBillIds.size());
        for (DynamicObject onBrd : new SWCDataServiceHelper("hom_onbrdinfo").loadDynamicObjectArray(new QFilter("id", "in", onBrdBillIds).toArray())) {
            Map<String, Long> ids = new HashMap<>(2);
            ids.put("assignment", onBrd.getLong("assignment"));
            ids.put("empposorgrel", onBrd.getLong("empposorgrel"));
            map.put(onBrd.getLong("id"), ids);
        }
        return map;
    }
}
