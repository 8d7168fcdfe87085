package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪校验消息级别：错误的明细不写入，提示的明细照常写入
 */
public enum PersonAdjMsgLevel {
    ERROR, WARNING
}
