/*
 * Holds preset ids for auxiliary ranks and total items, plus caption methods. The methods call
 * loadKDString with a Chinese default text, a unique resource key and the "swc-hcdm-common"
 * project. The rank ids are boxed Long; 1010 and above fall outside the Integer cache, so compare
 * them with equals, not ==. S_RANK_MEDIANVALUE and S_ITEM_FIXEDSALARYTOTAL are both 1010, so an id
 * only has meaning within its own kind.
 */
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

    /** 薪等 */
    static String FORM_STATIC_GRADE_FIELD_NAME() {
        // Each caption is a method, so the text is looked up again on every call.
        return kd.bos.dataentity.resource.ResManager.loadKDString("薪等", "SalaryStandardConstants_0", "swc-hcdm-common");
    }

    /** 薪等薪档 */
    static String FORM_STATIC_GRADE_RANK_FIELD_NAME() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("薪等薪档", "SalaryStandardConstants_1", "swc-hcdm-common");
    }

    /**
     * Caption for amount. The keys run from _0 to _9 across these methods, and a new caption needs
     * a key not yet used.
     */
    static String SALARY_STD_AMOUNT() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("金额", "SalaryStandardConstants_2", "swc-hcdm-common");
    }

    /**
     * Caption for the adjustment item column.
     */
    static String SALARY_STD_ITEM() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("定调薪项目", "SalaryStandardConstants_3", "swc-hcdm-common");
    }

    /**
     * Caption for range.
     */
    static String SALARY_STD_RANGE() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("范围", "SalaryStandardConstants_4", "swc-hcdm-common");
    }

    /**
     * Caption for the salary standard table.
     */
    static String SALARY_STD_TABLE() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("薪酬标准表", "SalaryStandardConstants_5", "swc-hcdm-common");
    }

    /**
     * Caption for unit.
     */
    static String UNIT() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("单位", "SalaryStandardConstants_6", "swc-hcdm-common");
    }

    /** The text of a contrast row without a grade/rank range. */
    static String EMPTY_GR_DISPLAY() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("请设置", "SalaryStandardConstants_7", "swc-hcdm-common");
    }

    /** The caption of the salary-count-only box. */
    static String ONLY_SALARYCOUNT() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("仅显示薪点", "SalaryStandardConstants_8", "swc-hcdm-common");
    }

    /** 薪档 */
    static String FORM_STATIC_RANK_FIELD_NAME() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("薪档", "SalaryStandardConstants_9", "swc-hcdm-common");
    }
}
