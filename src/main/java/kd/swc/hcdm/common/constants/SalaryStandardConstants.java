package kd.swc.hcdm.common.constants;

/**
 * 薪酬标准表常量：系统预置的辅助档与合计类定调薪项目的 id
 */
public interface SalaryStandardConstants {
    /** 预置辅助档：中位值 */
    Long S_RANK_MEDIANVALUE = 1010L;
    /** 预置辅助档：幅宽 */
    Long S_RANK_WIDTH = 1020L;
    /** 预置辅助档：档差 */
    Long S_RANK_GEARDIFFERENCE = 1030L;
    /** 预置定调薪项目：固定薪酬合计 */
    long S_ITEM_FIXEDSALARYTOTAL = 1010L;
    /** 预置定调薪项目：薪酬合计 */
    long S_ITEM_TOTAL = 1020L;
}
