/*
 * Embeds the transfer (调动) salary-adjustment sub-form in one of six transfer parent bills and
 * supplies the settings the inherited base class reads. Person attributes are refetched through
 * DecAdjTempFetchDataHelper, always using hdm_transferapply as the source entity. Changes to
 * parent fields are routed to a salary-org update, entry start-date updates, assignment updates or
 * a refresh. The start date always comes from the parent's transferdate field, whatever the parent
 * type.
 */
package kd.swc.hcdm.formplugin.decadjtemp.transfer;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.business.domain.decadjtemp.DecAdjTempFetchDataHelper;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.formplugin.decadjtemp.DecAdjTempRegTransAbstractEdit;

/**
 * 定调薪 - [调动]定调薪单-适配器-动态表单
 *
 * 「调动」 定调薪单 单据容器
 *
 */
public final class DecAdjTempTransferAdapterEdit extends DecAdjTempRegTransAbstractEdit implements DecAdjTempConstants {

    private static final Log logger = LogFactory.getLog(DecAdjTempTransferAdapterEdit.class);

    // region 调动 监听
    /**
     * 注册事件
     *
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // 为定调薪相关基础资料字段注册F7选择前监听
        List<String> fields = Lists.newArrayList("salarystructure", "salaryadjrsn", "salarygrade", "salaryrank");
        // Field keys missing from the layout return null and are skipped.
        for (String field : fields) {
            BasedataEdit control = (BasedataEdit)this.getControl(field);
            if (control != null) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }
    // endregion

    // region 调动 定制化 公共参数

    @Override
    protected String getParentAdminOrgField() {
        return "ba_po_adminorgbo";
    }

    @Override
    protected String getCurrentEntityNumber() {
        // This literal is repeated in onParentFieldChange and fetchDbPersonAttrs, and all copies
        // must stay identical.
        return "hcdm_decadjtemp_transfer";
    }

    @Override
    protected String getLogTag() {
        return "transfer_decadj"; // 调动
    }

    @Override
    protected List<String> getParentEntityId() {
        // All six parents are treated the same. Each must expose transferdate, which
        // getParentPageDate reads without checking the entity type.
        return Lists.newArrayList(
            "hdm_mytrans_hr_wf",
            "hdm_mytrans_leader_v2",
            "hdm_transferapply_auditv2",
            "hdm_transferapplyquick",
            "hdm_transferapply_v2",
            "hdm_transferapply");
    }

    @Override
    protected Date getParentPageDate() {
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity != null) {
            return parentDataEntity.getDate("transferdate");
        }
        return null;
    }

    @Override
    protected void onParentFieldChange(String fieldKey, Object newValue, Map allParams) {
        super.onParentFieldChange(fieldKey, newValue, allParams);
        // Debug logging only.
        logger.debug("[transfer] onParentFieldChange: fieldKey= {}", fieldKey);
        switch (fieldKey) {

            // 人事组织
            case "ba_po_adminorgbo":
                // The cast requires the parent to send a DynamicObject or null for the admin org.
                super.updateSalaryOrgByPeAdminOrg((DynamicObject)newValue, "hdm",
                    "hcdm_decadjtemp_transfer");
                break;

            // 调岗日期
            case "transferdate":
                // The transfer date becomes the new start date of the adjustment entries.
                Object useDate = newValue;
                updateEntryStartDate(useDate);
                break;

            // 任职经历
            case "bb_em_tid":
                // A new employment record triggers a full reload through the refresh operation.
                this.getView().invokeOperation("refresh");
                break;

            // 变动类型
            case "ba_a_chgtype":
                // A null change type is ignored, so the assignment update always gets a string.
                if (newValue == null) {
                    break;
                }
                updateAssignmentFromParentData((String)newValue);
                break;

            default:
                break;

        }
    }

    @Override
    protected Map<String, Object> getParentPersonAttrs(Map<String, Object> personAttrs) {
        // Returns the input map unchanged.
        return personAttrs;
    }

    @Override
    protected Map<String, Object> fetchDbPersonAttrs(Map<String, Object> personAttrs) {
        DynamicObject parentData = this.getParentDataEntity();
        if (parentData == null) {
            // With no parent, this returns an immutable empty map instead of the caller's map. Any
            // later write to the result would throw UnsupportedOperationException.
            return Collections.emptyMap();
        }
        // The source entity is fixed to hdm_transferapply even when the parent is one of the other
        // five types.
        DecAdjTempFetchDataHelper.fetchAndFillPersonAttrs("hcdm_decadjtemp_transfer",
            "hdm_transferapply", parentData, personAttrs, new HashMap<>(0));
        return personAttrs;
    }

    @Override
    protected Map<String, String> parentPage2SubPageFieldMap() {
        // An empty map means no parent fields are copied to the sub-page.
        return new HashMap<>();
    }
    // endregion
}
