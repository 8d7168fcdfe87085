/*
 * Holds one calculation method of a broadband table as a code and a name, both plain strings with
 * no checks.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 宽带表的薪酬计算方式
 */
public class StdCalculationMethodEntity {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
