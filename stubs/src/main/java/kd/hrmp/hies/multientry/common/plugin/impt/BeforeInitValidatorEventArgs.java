/* Stand-in for the platform: the validators of the entry import are set up, by slot; the bill's model is at hand. */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final IDataModel dataModel;
    private final Map<EntryValidatorEnum, List<AbstractEntryValidateHandler>> validators = new LinkedHashMap<>();

    public BeforeInitValidatorEventArgs(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    /** The custom slot takes any number of validators; another slot's validator replaces the framework's one. */
    public void setValidator(EntryValidatorEnum slot, AbstractEntryValidateHandler handler) {
        List<AbstractEntryValidateHandler> list = validators.computeIfAbsent(slot, k -> new ArrayList<>());
        if (slot != EntryValidatorEnum.CUSTOM_VALIDATOR) {
            list.clear();
        }
        list.add(handler);
    }

    public Map<EntryValidatorEnum, List<AbstractEntryValidateHandler>> getValidators() {
        return validators;
    }
}
