package kd.swc.hcdm.common.constants;

/**
 * 定调薪记录常量
 */
public interface DecAdjRecordConstants {
    /** 预置定调薪原因：入转调定薪（未使用定调薪档案时的默认原因） */
    Long RSN_1070_S = 1070L;
}
