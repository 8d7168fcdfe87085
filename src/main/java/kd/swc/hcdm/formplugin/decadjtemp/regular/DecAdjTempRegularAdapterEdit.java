/*
 * Embeds the regularization (转正) salary-adjustment sub-form in its parent bill and supplies the
 * parent-specific settings that the inherited base class reads: the parent admin-org field key,
 * the log tag, the accepted parent entity ids and this form's entity number. It reloads person
 * attributes from the database through DecAdjTempFetchDataHelper. It reacts to changes in parent
 * fields by syncing the salary org, entry start dates, assignment or a full refresh. The parent
 * effective date is looked up by the parent's entity type, so only some parent bills supply one.
 */
package kd.swc.hcdm.formplugin.decadjtemp.regular;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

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
 * 定调薪 - [转正]定调薪单-适配器-动态表单
 *
 * 「转正」 定调薪单 单据容器
 *
 */
public final class DecAdjTempRegularAdapterEdit extends DecAdjTempRegTransAbstractEdit implements DecAdjTempConstants {

    private static final Log logger = LogFactory.getLog(DecAdjTempRegularAdapterEdit.class);
    /**
     * Used both as the key of ENTITY_DATE_FIELD_MAP and as the source entity passed to the fetch
     * helper, so renaming it changes both at once.
     */
    private static final String HDM_REGBASEBILL = "hdm_regbasebill";
    /**
     * Shared by getCurrentEntityNumber, the fetch helper call and the salary-org update, so all
     * three always name the same entity.
     */
    private static final String CUR_ENTITY_NUMBER = "hcdm_decadjtemp_reg";

    /** 父单据实体编码 -> 父单据上的生效日期字段标识 MAP */
    private static final Map<String, String> ENTITY_DATE_FIELD_MAP = ImmutableMap.<String, String>builder()
        .put(HDM_REGBASEBILL, "b_effectivedate")
        .build();

    // region 标准模板 监听事件

    /**
     * 注册事件
     *
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        // The base registration runs first, and the F7 listeners below are then added on top of
        // it.
        super.registerListener(evt);

        // 为定调薪相关基础资料字段注册F7选择前监听
        List<String> fields = Lists
            .newArrayList("salarystructure", "salaryadjrsn", "salarygrade", "salaryrank");
        // The null check skips any of these field keys that the loaded form layout lacks, instead
        // of failing on the cast's result.
        for (String field : fields) {
            BasedataEdit control = (BasedataEdit) this.getControl(field);
            if (control != null) {
                // Passing this compiles only because the inherited type is already a
                // before-F7-select listener, so the selection filtering comes from the base class.
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    // endregion

    // region [转正]定调薪单-适配器-动态表单 属性

    @Override
    protected String getParentAdminOrgField() {
        // The same key is handled as a case in onParentFieldChange, so both places must change
        // together.
        return "ba_po_adminorgbo";
    }

    @Override
    protected String getLogTag() {
        return "regular_decadj"; // 转正类
    }

    @Override
    protected List<String> getParentEntityId() {
        // Only the third id has an entry in ENTITY_DATE_FIELD_MAP. For the other three parents
        // getParentPageDate returns null.
        return Lists.newArrayList(
            "hdm_regquickv2_ly",
            "hdm_regbasebillv2_ly",
            "hdm_regbasebill",
            "hdm_regselfhelpbill");
    }

    @Override
    protected String getCurrentEntityNumber() {
        return CUR_ENTITY_NUMBER;
    }

    @Override
    protected Map<String, Object> getParentPersonAttrs(Map<String, Object> result) {
        // Returns the map it receives unchanged, adding no attributes from the parent page.
        return result;
    }

    @Override
    protected Map<String, String> parentPage2SubPageFieldMap() {
        // An empty map means no parent field is mirrored into the sub-page.
        return new HashMap<>(0);
    }

    @Override
    protected Map<String, Object> fetchDbPersonAttrs(Map<String, Object> personAttrs) {
        DynamicObject parentData = this.getParentDataEntity();
        // The helper fills personAttrs in place with an empty extra map. The same map object is
        // then logged and returned.
        DecAdjTempFetchDataHelper.fetchAndFillPersonAttrs(CUR_ENTITY_NUMBER, HDM_REGBASEBILL, parentData, personAttrs,
            new HashMap<>(0));
        logger.info("fetchDbPersonAttrs: 填充结果 personAttrs={}", personAttrs);
        return personAttrs;
    }
    // endregion

    // region 业务逻辑 -> 父页面字段值变更时的处理

    @Override
    protected void onParentFieldChange(String fieldKey, Object newValue, Map allParams) {
        // The base handling runs before the type-specific cases below.
        super.onParentFieldChange(fieldKey, newValue, allParams);

        switch (fieldKey) {
            // 人事组织
            case "ba_po_adminorgbo":
                // The cast requires the parent to send a DynamicObject or null for this field.
                this.updateSalaryOrgByPeAdminOrg((DynamicObject) newValue, "hdm",
                    CUR_ENTITY_NUMBER);
                break;

            // 有效期开始时间
            case "b_effectivedate":
                updateEntryStartDate(newValue);
                break;

            // 任职经历
            case "bb_em_tid":
                this.getView().invokeOperation("refresh");
                break;

            // 变动类型
            case "ba_a_chgtype":
                // A cleared change type stops here, so updateAssignmentFromParentData only ever
                // receives a non-null string.
                if (newValue == null) {
                    break;
                }
                updateAssignmentFromParentData((String)newValue);
                break;

            default:
                break;

        }
    }

    // endregion

    // region 复写 实现 模板父类 待子类选择的 方法
    @Override
    protected Date getParentPageDate() {
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity != null) {
            // Example: a parent of type hdm_regbasebill maps to b_effectivedate and returns that
            // date, while a parent of type hdm_regquickv2_ly maps to null and the method returns
            // null.
            String dateFieldKey = ENTITY_DATE_FIELD_MAP.get(parentDataEntity.getDataEntityType().getName());
            if (dateFieldKey != null) {
                return parentDataEntity.getDate(dateFieldKey);
            }
        }
        return null;
    }
    // endregion
}
