/*
 * Pairs an in-transit flag with bill numbers grouped by bill entity. The map starts null rather
 * than empty, so readers must null-check it. The setter keeps the caller's own map object.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.intransit;

import java.util.List;
import java.util.Map;

/**
 * 在途定调薪检查结果：按单据实体的在途单据编号
 */
public class DecAdjInTransitCheckResult {
    private boolean inTransit;
    private Map<String, List<String>> billEntityBillNoMap;

    public boolean isInTransit() {
        return inTransit;
    }

    public void setInTransit(boolean inTransit) {
        this.inTransit = inTransit;
    }

    public Map<String, List<String>> getBillEntityBillNoMap() {
        return billEntityBillNoMap;
    }

    public void setBillEntityBillNoMap(Map<String, List<String>> billEntityBillNoMap) {
        this.billEntityBillNoMap = billEntityBillNoMap;
    }
}
