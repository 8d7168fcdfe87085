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
     * 档案详情页标题：员工姓名（档案编号），档案不存在时为空
     */
    public static String getAdjFileCaption(Long fileId) {
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalOne("number,employee.name", fileId);
        return file == null ? null : file.getString("employee.name") + "（" + file.getString("number") + "）";
    }
}
