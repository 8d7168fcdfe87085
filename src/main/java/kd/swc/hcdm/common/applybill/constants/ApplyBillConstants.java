/**
 * 定调薪申请单常量
 */
package kd.swc.hcdm.common.applybill.constants;

public final class ApplyBillConstants {
    private ApplyBillConstants() {
    }

    /**
     * 薪等薪档的匹配方式：按人员属性匹配、按标准表数据值（用户选择的薪等薪档）匹配
     */
    public static final class MatchType {
        public static final String PERSON_PROP = "1";
        public static final String STD_DATA_VALUE = "2";

        private MatchType() {
        }
    }
}
