/**
 * 消息显示优先级：优先级数值不大于显示级别的消息才显示；被降级的消息只在后台显示
 */
package kd.swc.hcdm.common.applybill.enums;

public enum PersonAdjMsgShowPriority {
    BIZ_TIPS(1), RZD_BIZ_TIPS(2), LOWERED(5), BACKEND(9);

    private final int level;

    PersonAdjMsgShowPriority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
