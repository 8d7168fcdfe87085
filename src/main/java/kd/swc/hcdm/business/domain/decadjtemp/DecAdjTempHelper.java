/*
 * Two shared helpers for decision and adjustment templates: a row key used when matching and
 * calculating, and a lookup of whether a business type uses adjustment files.
 */
package kd.swc.hcdm.business.domain.decadjtemp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.common.enums.HrDecSalaryBizType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪模板公共方法
 */
public final class DecAdjTempHelper {
    private DecAdjTempHelper() {
    }

    /** 匹配与计算时一行的标识：文件、项目、行号 */
    public static String genMatchKey(Long fileId, Long itemId, int index) {
        // File 5, item 7 and row 0 give "5_7_0"; a null id prints as "null".
        return fileId + "_" + itemId + "_" + index;
    }

    /**
     * 该人事业务是否使用定调薪档案：按业务的定调薪模板设置（hcdm_decadjtempset），没有设置时不使用
     */
    public static boolean isUseAdjFile(HrDecSalaryBizType type) {
        DynamicObject setting = new SWCDataServiceHelper("hcdm_decadjtempset").queryOne("id,biztype,isuseadjfile",
            new QFilter("biztype", "=", type.getCode()).toArray());
        // When no setting row exists for the business type, the result is false.
        return setting != null && setting.getBoolean("isuseadjfile");
    }
}
