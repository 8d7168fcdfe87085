/* Stand-in for the platform: how a result is taken when a fetch finds several values, by data type ("0" numbers, "1" others). */
package kd.swc.hsbp.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ResultFetchStrategyEnum {
    SUM("sum", "求和", "0"), MAX("max", "最大值", "0"), MIN("min", "最小值", "0"), FIRST("first", "第一条", "0,1"), LAST("last", "最后一条", "0,1");

    private final String code;
    private final String desc;
    private final String dataTypes;

    ResultFetchStrategyEnum(String code, String desc, String dataTypes) {
        this.code = code;
        this.desc = desc;
        this.dataTypes = dataTypes;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static List<ResultFetchStrategyEnum> getByDataType(String dataType) {
        List<ResultFetchStrategyEnum> list = new ArrayList<>();
        for (ResultFetchStrategyEnum e : values()) {
            if (java.util.Arrays.asList(e.dataTypes.split(",")).contains(dataType)) {
                list.add(e);
            }
        }
        return list;
    }
}
