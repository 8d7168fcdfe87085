/* Stand-in for the platform: one row of a grid filter. */
package kd.bos.entity.filter;


import java.util.List;

public class SimpleFilterRow {
    private final String compareType;
    private final String fieldName;
    private final List<FilterValue> value;

    /**
     * The brackets and logic are dropped in this stub; the platform's row keeps them.
     */
    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
        List<FilterValue> value) {
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<FilterValue> getValue() {
        return value;
    }
}
