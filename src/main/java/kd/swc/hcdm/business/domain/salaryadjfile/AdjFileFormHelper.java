/*
 * Builds the tab caption of an adjustment file by loading the file record.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案页面辅助
 */
public final class AdjFileFormHelper {

    private AdjFileFormHelper() {
    }

    /**
     * 档案页签标题：定调薪档案-人员姓名（档案编号），档案不存在时为空
     */
    public static String getAdjFileCaption(long adjFileId) {
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").loadSingle(adjFileId);
        if (file == null) {
            return null;
        }
        // Employee name N and file number F001 give "定调薪档案-N（F001）"; the prefix is a literal text,
        // not loaded from a resource.
        return "定调薪档案-" + file.getString("employee.name") + "（" + file.getString("number") + "）";
    }
}
