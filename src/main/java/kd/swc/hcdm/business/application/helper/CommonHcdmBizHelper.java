package kd.swc.hcdm.business.application.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
 * 定调薪公共业务方法
 */
public final class CommonHcdmBizHelper {
    private CommonHcdmBizHelper() {
    }

    /**
     * 是否从工作流审批页面打开（审批页面打开单据时带上 fromWfPage 参数）
     */
    public static boolean isFromWfPage(FormShowParameter parameter) {
        return parameter != null && Boolean.parseBoolean(String.valueOf(parameter.getCustomParam("fromWfPage")));
    }

    /**
     * 行上字段的值：基础资料取其 id，其余取值本身
     */
    public static Object getFieldValue(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
