package kd.swc.hcdm.common.constants;

import java.math.RoundingMode;

/**
 * 定调薪模块公共常量
 */
public interface HCDMConstants {
    /** 金额舍入规则：四舍五入 */
    RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
}
