/*
 * BIZ_TIPS and RZD_BIZ_TIPS share level 1, so comparing by getLevel cannot tell them apart.
 * PersonAdjErrorEntity defaults to BACKEND's 10.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 消息显示优先级：不低于页面要求级别的消息才显示
 */
public enum PersonAdjMsgShowPriority {
    HIDDEN(0), BIZ_TIPS(1), RZD_BIZ_TIPS(1), BACKEND(10);

    private final int level;

    PersonAdjMsgShowPriority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
