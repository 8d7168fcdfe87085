package kd.swc.hcdm.business.domain.canddecapprbill;

/**
 * 候选人定薪申请公共方法
 */
public final class CandidateSetSalApplyHelper {
    private CandidateSetSalApplyHelper() {
    }

    /**
     * 千分位格式化，小数部分保持原样：12000.00 → 12,000.00
     */
    public static String fmtMicrometer(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        boolean negative = number.startsWith("-");
        String digits = negative ? number.substring(1) : number;
        int dot = digits.indexOf('.');
        String integer = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            if (i > 0 && (integer.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(integer.charAt(i));
        }
        return (negative ? "-" : "") + sb + (dot < 0 ? "" : digits.substring(dot));
    }
}
