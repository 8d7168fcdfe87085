package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪错误提示信息：每项带一段提示文本，{0} 处填入调用方给出的内容
 */
public enum HCDMErrInfoEnum {
    COMMON_CLEAR_COUNTRY_CONFIRM("修改国家/地区后，以下数据与新的国家/地区不一致，将被清空，是否继续？\n{0}", "HCDMErrInfoEnum_0"),
    COMMON_COUNTRY_NOT_EXISTS("请先填写“国家/地区”。", "HCDMErrInfoEnum_1"),
    COMMON_SAL_ADJ_ITEM("定调薪项目：{0}", "HCDMErrInfoEnum_2");

    private final String msg;
    private final String resId;

    HCDMErrInfoEnum(String msg, String resId) {
        this.msg = msg;
        this.resId = resId;
    }

    public String getMsg(Object... args) {
        return ResManager.loadKDString(msg, resId, "swc-hcdm-common", args);
    }
}
