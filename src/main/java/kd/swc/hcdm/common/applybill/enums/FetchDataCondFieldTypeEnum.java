/* 取数字段的数据类型编码 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * Each code is the data type name that fieldType strings are compared against.
 */
public enum FetchDataCondFieldTypeEnum {
    TYPE_ID("Id"), TYPE_LONG("Long"), TYPE_TEXT("String"), TYPE_NUM("Decimal"), TYPE_ENUM("Enum"), TYPE_DATE("Date"),
    TYPE_BOOLEAN("Boolean"), TYPE_INTEGER("Integer");

    private final String code;

    FetchDataCondFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 字段类型可用的判断条件：数值和日期可比大小，其余只判断相等、包含和空值
     */
    public static java.util.List<kd.swc.hsbp.common.enums.RuleOperatorEnum> getJudgeConditionByType(String fieldType) {
        java.util.List<kd.swc.hsbp.common.enums.RuleOperatorEnum> list = new java.util.ArrayList<>();
        // Decimal, Date, Long and Integer can be compared by size. Every other code, including
        // null or an unknown one, takes the unordered branch.
        boolean ordered = java.util.Arrays.asList(TYPE_NUM.code, TYPE_DATE.code, TYPE_LONG.code, TYPE_INTEGER.code).contains(fieldType);
        for (kd.swc.hsbp.common.enums.RuleOperatorEnum op : kd.swc.hsbp.common.enums.RuleOperatorEnum.values()) {
            boolean compare = op.getValue().startsWith(">") || op.getValue().startsWith("<");
            boolean in = op.getValue().contains("in");
            // Decimal and Date get every operator except those whose value contains "in"; Long and
            // Integer get every operator. Unordered types such as String get every operator whose
            // value does not start with '>' or '<'.
            if (ordered ? !in || TYPE_LONG.code.equals(fieldType) || TYPE_INTEGER.code.equals(fieldType) : !compare) {
                list.add(op);
            }
        }
        return list;
    }

    /**
     * 判断条件与字段类型可用的比较值类型：为空/不为空无需比较值；主键字段可比人员，日期可比单据参数
     */
    public static java.util.List<FetchDataCondValueTypeEnum> getValueTypeByCondition(String compareType, String fieldType) {
        java.util.List<FetchDataCondValueTypeEnum> list = new java.util.ArrayList<>();
        if (kd.swc.hsbp.common.enums.RuleOperatorEnum.IS_NULL.getValue().equals(compareType)
            || kd.swc.hsbp.common.enums.RuleOperatorEnum.IS_NOT_NULL.getValue().equals(compareType)) {
            // Is-null and is-not-null need no comparison value, so no value type is offered.
            return list;
        }
        // A fixed value is always offered first. Id adds person and Date adds bill; all other
        // types get only the fixed value.
        list.add(FetchDataCondValueTypeEnum.TYPE_FIXED);
        if (TYPE_ID.code.equals(fieldType)) {
            list.add(FetchDataCondValueTypeEnum.TYPE_PERSON);
        } else if (TYPE_DATE.code.equals(fieldType)) {
            list.add(FetchDataCondValueTypeEnum.TYPE_BILL);
        }
        return list;
    }

    /**
     * 包含/不包含可多选
     */
    public static boolean getMultiSelectByCompareType(String compareType) {
        // Any operator value containing "in" counts as multi-select; null returns false.
        return compareType != null && compareType.contains("in");
    }
}
