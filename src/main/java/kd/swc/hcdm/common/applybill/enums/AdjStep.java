package kd.swc.hcdm.common.applybill.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 定调薪明细的处理步骤及各步骤输出的字段
 */
public enum AdjStep {
    ONE_QUERY_PERSON("adjfilev", "employee", "adminorg", "stdscmv"),
    TWO_QUERY_LAST_SALARY("presalarystdv", "presalarygrade", "presalaryrank", "prefrequency", "precurrency", "preamount"),
    THREE_SUB_MATCH_GRADE_RANK("salarystdv", "matchtype", "isusesalaryrank", "salarygrade", "salaryrank", "frequency"),
    THREE_SUB_MATCH_STD_AMOUNT("stdamount", "amount", "intervalmin", "intervalmax", "stdmiddlevalue"),
    THREE_MATCH("salarystdv", "matchtype", "isusesalaryrank", "salarygrade", "salaryrank", "frequency", "stdamount",
        "amount", "intervalmin", "intervalmax", "stdmiddlevalue"),
    FOUR_RECALC_AMOUNT("amount", "actualamount", "actualrange"),
    FIVE_CALCULATE("salarypercent", "salaryseeprate", "overstandardtype", "actualamount", "actualrange", "exratevalue");

    private final List<String> outputs;

    AdjStep(String... outputs) {
        this.outputs = Arrays.asList(outputs);
    }

    public List<String> getOutputs() {
        return outputs;
    }
}
