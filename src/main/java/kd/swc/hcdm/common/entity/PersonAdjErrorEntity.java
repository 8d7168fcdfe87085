package kd.swc.hcdm.common.entity;

import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;

/**
 * 定调薪人员处理的一条消息：业务消息、级别和显示优先级
 */
public class PersonAdjErrorEntity {
    private final PersonAdjBizMsg errorMsg;
    private PersonAdjMsgLevel msgLevel;
    private int priority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();

    public PersonAdjErrorEntity(PersonAdjBizMsg errorMsg) {
        this.errorMsg = errorMsg;
        this.msgLevel = errorMsg.getLevel();
    }

    public PersonAdjBizMsg getErrorMsg() {
        return errorMsg;
    }

    public PersonAdjMsgLevel getMsgLevel() {
        return msgLevel;
    }

    public void setMsgLevel(PersonAdjMsgLevel msgLevel) {
        this.msgLevel = msgLevel;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
