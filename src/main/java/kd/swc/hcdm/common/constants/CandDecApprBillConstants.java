package kd.swc.hcdm.common.constants;

/**
 * 候选人定薪申请单常量
 */
public interface CandDecApprBillConstants {
}
