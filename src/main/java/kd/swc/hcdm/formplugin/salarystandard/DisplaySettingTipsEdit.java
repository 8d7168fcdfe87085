/*
 * Shows or hides the flexpanelap22 panel of a tips page, depending on the salary standard type the
 * caller passes in the salary_std_type_to_tips custom parameter, and then expands it. This runs
 * after the parent class's own beforeBindData handling.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.formplugin.salarystandard.tips.HCDMSetTipsEdit;

/**
 *  功能描述:薪酬标准查看表单中，标签页显示设置
 *
 */
public final class DisplaySettingTipsEdit extends HCDMSetTipsEdit implements SalaryStandardConstants {
    private static final String AP_TIPS_CONTENT = "tipscontentap";
    private static final String LAB_VISIBLE = "labvisible";
    private static final String KEY_TIPS_VISIBLE = "rediskey_tips_visible";

    /**
     * @Description  功能描述: [形态]标签页显示设置
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        initTipsPanel();
    }

    private void initTipsPanel(){
        String stdTypeStr = (String) this.getView().getFormShowParameter().getCustomParam("salary_std_type_to_tips");
        // Without a type parameter, the panel keeps its designed visibility and expand is not
        // called.
        if(StringUtils.isEmpty(stdTypeStr)){
            return;
        }
        // The panel is visible only when the type code equals the BROADBAND code; any other
        // non-empty code hides it.
        this.getView().setVisible(SalaryStandardTypeEnum.BROADBAND.getCode().equals(stdTypeStr),new String[]{"flexpanelap22"});
        expand();
    }


    
}
