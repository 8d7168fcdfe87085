/*
 * Import validator registered with the IGNORE role and an empty validate, so adding it to an
 * import contributes no checks of its own.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * 校验角色设置为IGNORE，不做任何校验
 */
public class DecAdjInfoHRImportPermIgnoreValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // IGNORE is returned instead of BEFORE or AFTER, the roles the other validators here use.
        return ValidatorOrderEnum.IGNORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {

    }
}
