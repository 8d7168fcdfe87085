package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪消息的展示优先级：级别不高于页面日志级别的消息才展示给用户
 */
public enum PersonAdjMsgShowPriority {
    BIZ_TIPS(1), RZD_BIZ_TIPS(2), BACKEND(3);

    private final int level;

    PersonAdjMsgShowPriority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
