/* Stand-in for the platform: a validator of the entry import; it writes row errors into the import log. */
package kd.hrmp.hies.multientry.core.validate;

import java.io.Serializable;
import java.util.List;

import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

public abstract class AbstractEntryValidateHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<EntryImptBillData> dataList, ImportLog importLog);
}
