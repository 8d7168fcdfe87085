/*
 * Constant groups of field names for candidate salary entry rows: fields that matching keeps,
 * fields that are calculated and fields holding amounts. The sets are immutable, and the private
 * constructor prevents instances.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 候选人定薪明细的字段分组：匹配时保留的字段、计算得出的字段和金额字段
 */
public final class CandidateDecApprovalBillGatherService {

    /** 匹配不覆盖的字段 */
    public static final Set<String> NOT_OVERWRITTEN_FIELDS = ImmutableSet.of("standarditem", "startdate", "enddate", "isfromoffer", "issend");
    /** 计算得出的字段 */
    public static final Set<String> CALCULATE_FIELDS = ImmutableSet.of("salarypercent", "salaryseeprate", "overstandardtype");
    /**
     * Amount fields, kept apart from the calculated ones.
     */
    public static final Set<String> AMOUNT_FIELDS = ImmutableSet.of("amount");
    /** “选择薪等薪档，不匹配”时保留用户选择的薪等薪档 */
    public static final Set<String> SEL_GRADE_RANK_NO_MATCH_NOT_OVERWRITTEN_FIELDS = ImmutableSet.of("salarygrade", "salaryrank");

    private CandidateDecApprovalBillGatherService() {
    }
}
