/*
 * Puts the four display settings of a display parameter into a two-column table setter, one row
 * per setting holding its property name and its value, and returns the setter for the caller to
 * apply.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;

/**
 * 标准表分录的批量赋值
 */
public final class StdTabValSetHelper {

    private StdTabValSetHelper() {
    }

    /** The displayset rows of a display parameter: one row per property with its value. */
    public static TableValueSetter getDisplayParamTableValueSetter(DisplayParamEntity param, String prefix) {
        // Columns are displayproperty then displaypropertyval, so each addRow below gives a name
        // first and its value second.
        TableValueSetter setter = new TableValueSetter("displayproperty", "displaypropertyval");
        setter.addRow("displaySalaryRankSort", param.getDisplaySalaryRankSort());
        setter.addRow("displaySalaryGradeSort", param.getDisplaySalaryGradeSort());
        setter.addRow("displayOnlySalaryCount", param.getDisplayOnlySalaryCount());
        setter.addRow("displayGradeStyle", param.getDisplayGradeStyle());
        return setter;
    }
}
