/* Stand-in for the platform: a field of a dynamic grid or panel: its identity, caption and referenced base data. */
package kd.swc.hsbp.common.dynamic.grid;

public class EntryParamContainer {
    private final FieldIdGenerationParam fieldIdGenerationParam;
    private final String caption;
    private final String baseEntityId;

    public EntryParamContainer(FieldIdGenerationParam fieldIdGenerationParam, String caption, String baseEntityId) {
        this.fieldIdGenerationParam = fieldIdGenerationParam;
        this.caption = caption;
        this.baseEntityId = baseEntityId;
    }

    public FieldIdGenerationParam getFieldIdGenerationParam() {
        return fieldIdGenerationParam;
    }

    public String getCaption() {
        return caption;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
