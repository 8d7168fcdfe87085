/**
 * 定调薪人员处理消息级别：错误的行不回写结果
 */
package kd.swc.hcdm.common.applybill.enums;

public enum PersonAdjMsgLevel {
    ERROR, WARNING, INFO
}
