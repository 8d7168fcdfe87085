/* 定调薪确认变量的数据类型，按取数字段的数据类型编码对应 */
package kd.swc.hcdm.common.enums;

public enum AdjVarCfgDataTypeEnum {
    TEXT("String"), NUMBERIC("Decimal"), AMOUNT("Amount"), PERCENT("Percent"), DATE("Date"), LONG("Long"),
    INTEGER("Integer"), BOOLEAN("Boolean");

    private final String dataType;

    AdjVarCfgDataTypeEnum(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Linear scan that compares the field type case-sensitively with each dataType. It returns
     * null for an unknown or null type: "Decimal" gives NUMBERIC, but "decimal" gives null.
     */
    public static AdjVarCfgDataTypeEnum getAdjVarCfgDataTypeEnum(String fieldType) {
        for (AdjVarCfgDataTypeEnum e : values()) {
            if (e.dataType.equals(fieldType)) {
                return e;
            }
        }
        return null;
    }
}
