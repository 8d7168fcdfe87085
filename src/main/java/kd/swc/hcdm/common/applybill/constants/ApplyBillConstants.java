/*
 * Holds the codes an apply-bill detail uses for how its salary standard is matched.
 */
package kd.swc.hcdm.common.applybill.constants;

/**
 * 定调薪申请单常量
 */
public interface ApplyBillConstants {
    /** 明细的薪酬标准匹配方式，与薪酬体系的匹配方式编码一致 */
    interface MatchType {
        String STD_DATA_VALUE = "1";
        String PERSON_PROP = "2";
    }
}
