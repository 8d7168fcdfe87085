/*
 * Declares the IGNORE validator role and leaves validate empty, so it never writes a row error to
 * the import log.
 */
package kd.swc.hcdm.formplugin.applybill.validator;

import java.util.List;

import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class ApplyBillEntryImportPermIgnoreValidator  extends AbstractEntryValidateHandler {
    private static final long serialVersionUID = -8102697390313437646L;

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // The role is the only behaviour this class supplies.
        return ValidatorOrderEnum.IGNORE;
    }

    @Override
    public void validate(List<EntryImptBillData> list, ImportLog importLog) {
    }
}
