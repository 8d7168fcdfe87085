/*
 * Holds a static table of the detail fields each AdjStep writes. Each instance gathers fields from
 * chosen steps, plus single names, into one ordered set without duplicates. Callers chain
 * outputsOf and include, then take a copy with toList or toSet.
 */
package kd.swc.hcdm.common.applybill.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hcdm.common.applybill.enums.AdjStep;

/**
 * 定调薪明细字段：每个处理步骤写出的字段
 */
public class DecAdjFieldManager {

    /**
     * Filled once by the static block below and never exposed, so the fixed-size lists inside it
     * are not modified.
     */
    private static final Map<AdjStep, List<String>> OUTPUTS = new EnumMap<>(AdjStep.class);

    static {
        // The two sub-steps must be registered before THREE_MATCH, which reads their lists back;
        // otherwise addAll would receive null.
        OUTPUTS.put(AdjStep.THREE_SUB_MATCH_STD_AMOUNT, Arrays.asList("stdmiddlevalue", "intervalmin", "intervalmax", "amount"));
        OUTPUTS.put(AdjStep.THREE_SUB_MATCH_GRADE_RANK, Arrays.asList("salarygrade", "salaryrank", "graderankshow"));
        List<String> match = new ArrayList<>(Arrays.asList("salarystdv", "matchtype", "excesscontrol", "graderankrange",
            "isusesalaryrank", "currency", "frequency"));
        match.addAll(OUTPUTS.get(AdjStep.THREE_SUB_MATCH_GRADE_RANK));
        match.addAll(OUTPUTS.get(AdjStep.THREE_SUB_MATCH_STD_AMOUNT));
        // THREE_MATCH ends up with 14 fields: its own 7, then the 3 grade/rank fields, then the 4
        // amount fields.
        OUTPUTS.put(AdjStep.THREE_MATCH, match);
        OUTPUTS.put(AdjStep.ONE_QUERY_PERSON, Arrays.asList("adjfilev", "employee", "adminorg", "stdscmv", "salarystructure"));
        OUTPUTS.put(AdjStep.TWO_QUERY_LAST_SALARY, Arrays.asList("presalarystdv", "presalarygrade", "presalaryrank",
            "prefrequency", "precurrency", "preamount"));
        // "amount" also belongs to THREE_SUB_MATCH_STD_AMOUNT. The set keeps it once, at its first
        // position, so outputsOf(THREE_MATCH, FOUR_RECALC_AMOUNT) yields 16 fields.
        OUTPUTS.put(AdjStep.FOUR_RECALC_AMOUNT, Arrays.asList("amount", "actualamount", "actualrange"));
        OUTPUTS.put(AdjStep.FIVE_CALCULATE, Arrays.asList("salarypercent", "salaryseeprate", "overstandardtype",
            "actualamount", "actualrange", "exratevalue"));
    }

    /**
     * Per instance and insertion-ordered, so the output keeps the order of the steps and calls.
     */
    private final Set<String> fields = new LinkedHashSet<>();

    public DecAdjFieldManager outputsOf(AdjStep... steps) {
        for (AdjStep step : steps) {
            // Every AdjStep has an entry, so the default only guards against a step with no entry.
            // Calling with no steps adds nothing.
            fields.addAll(OUTPUTS.getOrDefault(step, new ArrayList<>()));
        }
        return this;
    }

    public DecAdjFieldManager include(String field) {
        fields.add(field);
        return this;
    }

    public List<String> toList() {
        // Returns a copy, so later include calls do not change lists already handed out.
        return new ArrayList<>(fields);
    }

    public Set<String> toSet() {
        // Also a copy, so it is independent of this builder.
        return new LinkedHashSet<>(fields);
    }
}
