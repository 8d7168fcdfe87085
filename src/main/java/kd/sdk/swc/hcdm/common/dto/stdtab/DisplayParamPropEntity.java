/*
 * A single named int setting. The no-argument constructor leaves the name null and the value 0,
 * and the two-argument constructor sets both at once.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 显示参数的一项：属性名与取值
 */
public class DisplayParamPropEntity {
    private String propertyName;
    /**
     * Stored as an int, so it can hold codes such as -1 as well as positive values.
     */
    private int propertyValue;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public int getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(int propertyValue) {
        this.propertyValue = propertyValue;
    }

    public DisplayParamPropEntity() {
    }

    public DisplayParamPropEntity(String propertyName, int propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }
}
