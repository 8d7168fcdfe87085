/*
 * Pairs each message with a level and a MessageFormat pattern. PersonAdjErrorEntity fills
 * placeholders such as {0} in ERROR_005 from its arguments. The numeric suffixes are not
 * contiguous and not in declaration order, so ordinal() does not match them.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪处理的业务消息
 */
public enum PersonAdjBizMsg {
    ERROR_001(PersonAdjMsgLevel.ERROR, "定调薪档案在开始日期无有效版本。"),
    ERROR_003(PersonAdjMsgLevel.WARNING, "未查询到上一次定调薪记录。"),
    ERROR_005(PersonAdjMsgLevel.ERROR, "不在薪酬结构“{0}”中，无法添加。"),
    ERROR_009(PersonAdjMsgLevel.ERROR, "不适用于当前薪酬体系版本，已删除。"),
    ERROR_012(PersonAdjMsgLevel.WARNING, "未匹配到薪等，请选择薪等。"),
    ERROR_013(PersonAdjMsgLevel.WARNING, "未匹配到薪档，请选择薪档。"),
    ERROR_014(PersonAdjMsgLevel.WARNING, "金额或薪酬标准为空，无法计算。"),
    ERROR_002(PersonAdjMsgLevel.WARNING, "定调薪档案版本未设置薪酬体系。"),
    ERROR_016(PersonAdjMsgLevel.ERROR, "该人员未匹配到定调薪档案，请调整。"),
    ERROR_010(PersonAdjMsgLevel.ERROR, "不在薪酬标准表中，无法进行标准表匹配。");

    /**
     * Also fixes how a message is classed; PersonAdjErrorEntity derives its level from here.
     */
    private final PersonAdjMsgLevel level;
    private final String msg;

    PersonAdjBizMsg(PersonAdjMsgLevel level, String msg) {
        this.level = level;
        this.msg = msg;
    }

    public PersonAdjMsgLevel getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }
}
