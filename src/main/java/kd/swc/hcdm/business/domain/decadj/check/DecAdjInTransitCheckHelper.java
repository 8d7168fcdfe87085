/*
 * Checks whether employees appear on unfinished salary bills, where "unfinished" means a bill
 * status listed in OPEN. Each helper runs one query per parameter and entity, and it returns the
 * results in parameter order. Each result holds an in-transit flag and a map from entity name to
 * the matching bill numbers. One method checks both bill types together, one checks application
 * bills while ignoring the current bill numbers, and one checks candidate bills.
 */
package kd.swc.hcdm.business.domain.decadj.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 在途定调薪检查：员工是否在未完成（未审核、未废弃）的定调薪申请单或候选人定薪审批单中
 */
public final class DecAdjInTransitCheckHelper {
    /**
     * Bill statuses that count as still in progress; bills in any other status are ignored by
     * every query here.
     */
    private static final String[] OPEN = {"A", "B", "D"};

    private DecAdjInTransitCheckHelper() {
    }

    /** 每个参数一个结果，顺序相同 */
    public static List<DecAdjInTransitCheckResult> inTransitCheckForDecAdjRecord(List<DecAdjInTransitCheckParam> params) {
        // Results line up with the parameters by index, one per parameter.
        List<DecAdjInTransitCheckResult> results = new ArrayList<>(params.size());
        for (DecAdjInTransitCheckParam param : params) {
            // An entity key appears only once it has at least one bill number, so an empty map
            // means the employee is not in transit.
            Map<String, List<String>> billNos = new HashMap<>(2);
            // Application bills keep the employee in their entry, so the filter goes through
            // applybillent; candidate bills hold it on the header.
            for (DynamicObject bill : new SWCDataServiceHelper("hcdm_applybill").queryOriginalArray("billno",
                new QFilter[] {new QFilter("applybillent.employee", "=", param.getEmployeeId()), new QFilter("billstatus", "in", OPEN)})) {
                billNos.computeIfAbsent("hcdm_applybill", k -> new ArrayList<>()).add(bill.getString("billno"));
            }
            for (DynamicObject bill : new SWCDataServiceHelper("hcdm_canddecapprbill").queryOriginalArray("billno",
                new QFilter[] {new QFilter("employee", "=", param.getEmployeeId()), new QFilter("billstatus", "in", OPEN)})) {
                billNos.computeIfAbsent("hcdm_canddecapprbill", k -> new ArrayList<>()).add(bill.getString("billno"));
            }
            DecAdjInTransitCheckResult result = new DecAdjInTransitCheckResult();
            // The employee is in transit if either entity returned a bill.
            result.setInTransit(!billNos.isEmpty());
            result.setBillEntityBillNoMap(billNos);
            results.add(result);
        }
        return results;
    }

    /** 在途的定调薪申请单（当前单据号除外），每个参数一个结果 */
    public static List<DecAdjInTransitCheckResult> inTransitCheckForApplyBill(List<DecAdjInTransitCheckParam> params, List<String> curBillNos) {
        return check(params, "hcdm_applybill", "applybillent.employee", curBillNos);
    }

    /** 在途的候选人定薪审批单，每个参数一个结果 */
    public static List<DecAdjInTransitCheckResult> inTransitCheckForCandyBill(List<DecAdjInTransitCheckParam> params) {
        return check(params, "hcdm_canddecapprbill", "employee", null);
    }

    /**
     * The shared form of the single-entity checks: employee is the path of the employee field on
     * that entity, and exclude lists bill numbers to skip (null skips none).
     */
    private static List<DecAdjInTransitCheckResult> check(List<DecAdjInTransitCheckParam> params, String entity, String employee, List<String> exclude) {
        List<DecAdjInTransitCheckResult> results = new ArrayList<>(params.size());
        for (DecAdjInTransitCheckParam param : params) {
            List<String> billNos = new ArrayList<>();
            for (DynamicObject bill : new SWCDataServiceHelper(entity).queryOriginalArray("billno",
                new QFilter[] {new QFilter(employee, "=", param.getEmployeeId()), new QFilter("billstatus", "in", OPEN)})) {
                // Skipping the caller's own bill numbers keeps a bill from being reported as in
                // transit against itself.
                if (exclude == null || !exclude.contains(bill.getString("billno"))) {
                    billNos.add(bill.getString("billno"));
                }
            }
            DecAdjInTransitCheckResult result = new DecAdjInTransitCheckResult();
            result.setInTransit(!billNos.isEmpty());
            // Results that are not in transit get an empty map. Others get a singleton map, which
            // is immutable and holds the single entity name.
            result.setBillEntityBillNoMap(billNos.isEmpty() ? new HashMap<>(0) : java.util.Collections.singletonMap(entity, billNos));
            results.add(result);
        }
        return results;
    }
}
