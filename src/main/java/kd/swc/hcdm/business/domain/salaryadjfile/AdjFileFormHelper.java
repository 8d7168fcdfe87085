package kd.swc.hcdm.business.domain.salaryadjfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案页面帮助类
 */
public final class AdjFileFormHelper {
    private AdjFileFormHelper() {
    }

    /**
     * 档案页签标题：员工姓名（档案编号），档案不存在时为空
     */
    public static String getAdjFileCaption(long fileId) {
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalOne("number,employee.name", fileId);
        if (file == null) {
            return null;
        }
        String name = file.getString("employee.name");
        return name == null || name.isEmpty() ? file.getString("number") : name + "（" + file.getString("number") + "）";
    }
}
