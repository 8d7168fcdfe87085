/*
 * Maps each preview style value to the key of its button and to the key of the panel that shows
 * it.
 */
package kd.sdk.swc.hcdm.common.enums;

/**
 * 标准表对比数据的预览方式：列表、第二列表（交叉表）与图形预览，各有其按钮与所在面板
 */
public enum PreviewStyleEnum {
    /**
     * LIST and LISTSECOND share one panel key and differ only in their value and button key.
     */
    LIST("1", "vectorap", "contrastgridflex"), LISTSECOND("2", "vectorap2", "contrastgridflex"),
    PREVIEW("3", "previewap", "previewchartflex");

    private final String value;
    private final String vectorKey;
    private final String flexKey;

    PreviewStyleEnum(String value, String vectorKey, String flexKey) {
        this.value = value;
        this.vectorKey = vectorKey;
        this.flexKey = flexKey;
    }

    public String getValue() {
        return value;
    }

    public String getVectorKey() {
        return vectorKey;
    }

    public String getFlexKey() {
        return flexKey;
    }

    public static PreviewStyleEnum getFromValue(String value) {
        for (PreviewStyleEnum e : values()) {
            // Matching from the constant side returns null for a null or unknown value, for
            // example "4", instead of throwing.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
