/*
 * Returns true only when the attribution type equals the adjustment code; null or any other code
 * returns false.
 */
package kd.swc.hcdm.business.domain.decadj.last;

import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;

/**
 * 是否需要上一次定调薪的薪酬：调薪按上一次的金额算调整幅度，定薪不需要
 */
public final class DecAdjIsNeedLastSalaryHelper {
    private DecAdjIsNeedLastSalaryHelper() {
    }

    public static boolean isNeedQueryLastSalary(String attributionType) {
        return AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType);
    }
}
