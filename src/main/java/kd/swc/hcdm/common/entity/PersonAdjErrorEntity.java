package kd.swc.hcdm.common.entity;

import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;

/**
 * 定调薪匹配、计算时一条明细的校验消息
 */
public class PersonAdjErrorEntity {
    private final String msg;
    private final PersonAdjMsgLevel msgLevel;
    private final PersonAdjMsgShowPriority showPriority;

    public PersonAdjErrorEntity(String msg, PersonAdjMsgLevel msgLevel, PersonAdjMsgShowPriority showPriority) {
        this.msg = msg;
        this.msgLevel = msgLevel;
        this.showPriority = showPriority;
    }

    public String getMsg() {
        return msg;
    }

    public PersonAdjMsgLevel getMsgLevel() {
        return msgLevel;
    }

    public PersonAdjMsgShowPriority getShowPriority() {
        return showPriority;
    }
}
