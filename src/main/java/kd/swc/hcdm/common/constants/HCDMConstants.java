package kd.swc.hcdm.common.constants;

import java.math.RoundingMode;

/**
 * 定调薪公共常量
 */
public final class HCDMConstants {
    public static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;

    private HCDMConstants() {
    }
}
