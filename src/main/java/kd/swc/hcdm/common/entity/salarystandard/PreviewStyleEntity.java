/*
 * Pairs the preview styles offered in one scenario with the style shown by default. Both are set
 * once in the constructor, and the list reference is kept as given, without a copy.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import java.util.List;

import kd.sdk.swc.hcdm.common.enums.PreviewStyleEnum;

/**
 * 一个场景下可用的预览方式与默认预览方式
 */
public class PreviewStyleEntity {
    private final List<PreviewStyleEnum> privewStyles;
    private final PreviewStyleEnum defaultPrivewStyle;

    public PreviewStyleEntity(List<PreviewStyleEnum> privewStyles, PreviewStyleEnum defaultPrivewStyle) {
        this.privewStyles = privewStyles;
        this.defaultPrivewStyle = defaultPrivewStyle;
    }

    public List<PreviewStyleEnum> getPrivewStyles() {
        return privewStyles;
    }

    public PreviewStyleEnum getDefaultPrivewStyle() {
        return defaultPrivewStyle;
    }
}
