/*
 * In DecAdjFieldManager, the outputs of THREE_MATCH include the outputs of both THREE_SUB_ steps.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪明细行的处理步骤，按序执行
 */
public enum AdjStep {
    ONE_QUERY_PERSON, TWO_QUERY_LAST_SALARY, THREE_MATCH, THREE_SUB_MATCH_GRADE_RANK, THREE_SUB_MATCH_STD_AMOUNT,
    FOUR_RECALC_AMOUNT, FIVE_CALCULATE
}
