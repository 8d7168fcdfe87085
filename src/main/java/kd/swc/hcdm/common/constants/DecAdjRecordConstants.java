package kd.swc.hcdm.common.constants;

/**
 * 定调薪记录常量：新增工资记录的默认发放频率、币种与定调薪类型（基础资料 id）
 */
public interface DecAdjRecordConstants {
    /** 发放频率：月 */
    Long FREQUENCY_MONTHLY = 1010L;
    /** 币种：人民币 */
    Long CURRENCY_CNY = 1L;
    /** 定调薪类型：工资调整 */
    Long RSN_1070_S = 1070L;

    /** 薪酬体系中项目的匹配方式（StdScmMatchTypeEnum 的编码） */
    interface MatchType {
        /** 按薪酬标准数据匹配 */
        String STD_DATA_VALUE = "1";
        /** 按比较属性（人员属性）匹配 */
        String PERSON_PROP = "2";
        /** 选择薪等薪档，不匹配 */
        String GRADE_RANK = "3";
    }
}
