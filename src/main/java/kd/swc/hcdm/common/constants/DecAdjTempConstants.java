package kd.swc.hcdm.common.constants;

/**
 * 定调薪模板常量
 */
public interface DecAdjTempConstants {
    /** 频度：按月（预置频度，同定调薪记录） */
    Long FREQUENCY_MONTHLY = DecAdjRecordConstants.FREQUENCY_MONTHLY;
}
