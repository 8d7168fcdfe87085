/*
 * Holds one message instance: a PersonAdjBizMsg, its format arguments and a display priority that
 * starts at BACKEND's 10. The level comes from the message, and getMessage builds the text on each
 * call.
 */
package kd.swc.hcdm.common.entity;

import java.text.MessageFormat;

import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;

/**
 * 一条定调薪处理消息：业务消息、级别、显示优先级和消息参数
 */
public class PersonAdjErrorEntity {

    private final PersonAdjBizMsg errorMsg;
    private final Object[] args;
    private int showPriority = PersonAdjMsgShowPriority.BACKEND.getLevel();

    public PersonAdjErrorEntity(PersonAdjBizMsg errorMsg, Object... args) {
        this.errorMsg = errorMsg;
        // The varargs array is kept as passed; with no arguments it is empty.
        this.args = args;
    }

    public PersonAdjBizMsg getErrorMsg() {
        return errorMsg;
    }

    public PersonAdjMsgLevel getMsgLevel() {
        return errorMsg.getLevel();
    }

    public int getShowPriority() {
        return showPriority;
    }

    public void setShowPriority(int showPriority) {
        this.showPriority = showPriority;
    }

    public String getMessage() {
        // MessageFormat fills {0} and onward, so ERROR_005 with "X" reads 不在薪酬结构“X”中，无法添加。 Numeric
        // arguments get locale grouping, for example 1234 becomes "1,234".
        return MessageFormat.format(errorMsg.getMsg(), args);
    }
}
