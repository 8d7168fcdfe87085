/* 取数字段的数据类型编码 */
package kd.swc.hcdm.common.applybill.enums;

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
}
