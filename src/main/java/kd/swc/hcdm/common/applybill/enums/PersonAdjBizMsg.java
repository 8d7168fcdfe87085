package kd.swc.hcdm.common.applybill.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪人员处理的业务消息
 */
public enum PersonAdjBizMsg {
    ERROR_003("未查询到上一次定调薪记录。", PersonAdjMsgLevel.WARNING),
    ERROR_005("定调薪档案在生效日期无有效版本。", PersonAdjMsgLevel.ERROR),
    ERROR_009("薪酬体系未包含该定调薪项目。", PersonAdjMsgLevel.ERROR),
    ERROR_012("未匹配到薪酬标准表。", PersonAdjMsgLevel.ERROR),
    ERROR_013("未匹配到薪等薪档。", PersonAdjMsgLevel.ERROR),
    ERROR_014("未找到币种换算的汇率，无法计算。", PersonAdjMsgLevel.ERROR);

    private final String msg;
    private final PersonAdjMsgLevel level;

    PersonAdjBizMsg(String msg, PersonAdjMsgLevel level) {
        this.msg = msg;
        this.level = level;
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, "PersonAdjBizMsg_" + name(), "swc-hcdm-common");
    }

    public PersonAdjMsgLevel getLevel() {
        return level;
    }
}
