/*
 * Registers a validator in the IGNORE order slot whose validate method is empty, so imported rows
 * pass through it without checks and no errors are logged.
 */
package kd.swc.hcdm.formplugin.decadjrecord.pay.impt.validator;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class DecAdjInfoPayHRImportPermIgnoreValidator extends AbstractValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置校验顺位
        return  ValidatorOrderEnum.IGNORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {

    }
}
