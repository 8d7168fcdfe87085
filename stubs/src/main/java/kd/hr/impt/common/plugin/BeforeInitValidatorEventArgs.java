/* Stand-in for the platform: the event before the import's validators start. */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs extends HRImportEventArgs {
    private final String entityId;

    public BeforeInitValidatorEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    private final Handlers handlers = new Handlers();
    private String extParams;

    /** Adds a validator to a slot; the first one set in a slot takes the place of the platform's own check there. */
    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        handlers.add(slot, handler);
    }

    public Handlers getAbstractValidateHandler() {
        return handlers;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    /** The validators set, by slot. */
    public static class Handlers {
        private final Map<ValidatorEnum, List<AbstractValidateHandler>> slots = new EnumMap<>(ValidatorEnum.class);

        public void add(ValidatorEnum slot, AbstractValidateHandler handler) {
            slots.computeIfAbsent(slot, k -> new ArrayList<>()).add(handler);
        }

        public Map<ValidatorEnum, List<AbstractValidateHandler>> getSlots() {
            return slots;
        }
    }
}
