/*
 * Catalogue of prompt texts for the module, each paired with a resource id. getMsg loads the
 * localized text from the swc-hcdm-common resource set and fills the numbered placeholders from
 * the arguments, in order.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪错误提示信息：每项带一段提示文本，{0} 处填入调用方给出的内容
 */
public enum HCDMErrInfoEnum {
    /**
     * This entry has three placeholders, {0} to {2}, so callers pass three arguments in that
     * order.
     */
    ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE("员工{0}（{1}）已在候选人定薪申请单{2}中。", "HCDMErrInfoEnum_3"),
    CANDIDATE_SET_SALARY_APPL_BILL_NO_NOT_EXISTS("候选人定薪申请单不存在。", "HCDMErrInfoEnum_4"),
    COMMON_ADJ_CFM_TMPL("定调薪确认模板：{0}", "HCDMErrInfoEnum_5"),
    COMMON_ADJ_DC_CFG("定调薪配置：{0}", "HCDMErrInfoEnum_6"),
    COMMON_AREA_TYPE_NOT_EXISTS("地区类型不存在。", "HCDMErrInfoEnum_7"),
    COMMON_CAND_ADJ_APPR_BILL("候选人定薪申请单", "HCDMErrInfoEnum_8"),
    /**
     * A line break comes before {0}, so the listed data starts on its own line. The test expects
     * item text such as 定调薪项目：基本工资、岗位工资 there.
     */
    COMMON_CLEAR_COUNTRY_CONFIRM("修改国家/地区后，以下数据与新的国家/地区不一致，将被清空，是否继续？\n{0}", "HCDMErrInfoEnum_0"),
    COMMON_COUNTRY_NOT_EXISTS("请先填写“国家/地区”。", "HCDMErrInfoEnum_1"),
    COMMON_DELETE_SUCCESSFULLY("删除成功。", "HCDMErrInfoEnum_9"),
    COMMON_LIST_DELETE_ENTITY_CONFIRM("确定删除选中的{0}条记录吗？", "HCDMErrInfoEnum_10"),
    COMMON_SAL_ADJ_ITEM("定调薪项目：{0}", "HCDMErrInfoEnum_2"),
    COMMON_SAL_STANDARD("薪酬标准表：{0}", "HCDMErrInfoEnum_11"),
    COMMON_SAL_STRUCTURE("薪酬结构：{0}", "HCDMErrInfoEnum_12"),
    COMMON_WITHOUT_VIEW_PERMISSION("无“{0}”的查看权限。", "HCDMErrInfoEnum_13"),
    SCM_ENTITY_CLEAR_CONFIRM("{0}下所有数据", "HCDMErrInfoEnum_14"),
    SCM_ENTITY_SET("体系设置：{0}", "HCDMErrInfoEnum_15");

    private final String msg;
    /**
     * The resource ids do not follow declaration order (_0 and _1 sit mid-list), so each
     * constant's id, not its position, ties it to its translation.
     */
    private final String resId;

    HCDMErrInfoEnum(String msg, String resId) {
        this.msg = msg;
        this.resId = resId;
    }

    public String getMsg(Object... args) {
        return ResManager.loadKDString(msg, resId, "swc-hcdm-common", args);
    }
}
