/* Stand-in for the platform: the event before the import's validators start. */
package kd.hr.impt.common.plugin;

public class BeforeInitValidatorEventArgs {
    private final String entityId;

    public BeforeInitValidatorEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    private final java.util.Map<kd.hr.impt.common.enu.ValidatorEnum, java.util.List<kd.hr.impt.core.validate.AbstractValidateHandler>> validators
        = new java.util.EnumMap<>(kd.hr.impt.common.enu.ValidatorEnum.class);

    /** Sets a handler around one of the import's validators (when it runs is the handler's role). */
    public void setValidator(kd.hr.impt.common.enu.ValidatorEnum validator, kd.hr.impt.core.validate.AbstractValidateHandler handler) {
        validators.computeIfAbsent(validator, k -> new java.util.ArrayList<>()).add(handler);
    }

    public java.util.List<kd.hr.impt.core.validate.AbstractValidateHandler> getValidators(kd.hr.impt.common.enu.ValidatorEnum validator) {
        return validators.getOrDefault(validator, new java.util.ArrayList<>());
    }
}
