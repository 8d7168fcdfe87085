/*
 * The two severity levels that PersonAdjBizMsg assigns to each message.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪处理消息级别
 */
public enum PersonAdjMsgLevel {
    ERROR, WARNING
}
