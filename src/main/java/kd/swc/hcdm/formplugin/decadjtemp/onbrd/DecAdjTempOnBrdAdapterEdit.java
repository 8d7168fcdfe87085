/*
 * Adapts the shared salary-adjustment sub-form to an onboarding parent page (hom_onbrdinfo). No
 * parent fields are mapped, parent person attributes pass through unchanged, and DB person
 * attributes come from DecAdjTempFetchDataHelper. After binding, if the parent shows salary and
 * the form is editable or unsaved, blank salary org, billbsed and entry start dates are defaulted
 * from the parent. Later parent changes to admin org or entry date flow down through
 * onParentFieldChange. Every item's match parameters are enriched with bill data.
 */
package kd.swc.hcdm.formplugin.decadjtemp.onbrd;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadjtemp.DecAdjTempFetchDataHelper;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.formplugin.decadjtemp.DecAdjTempAbstractEdit;

public class DecAdjTempOnBrdAdapterEdit extends DecAdjTempAbstractEdit implements DecAdjTempConstants, BeforeF7SelectListener {

    /**
     * Entity number of the onboarding parent page; it is used both as the parent id and as the
     * source for fetching person attributes.
     */
    private static final String PARENT_ENTITY_NUMBER = "hom_onbrdinfo";
    private static final String CUR_ENTITY_NUMBER = "hcdm_decadjtemp_onbrd";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        List<String> fields = Lists.newArrayList("salarystructure", "salaryadjrsn", "salarygrade", "salaryrank");
        for (String field : fields) {
            BasedataEdit control = (BasedataEdit) this.getControl(field);
            if (control != null) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * A salaryadjrsn change copies the first change set's new value into the entry rows. An org
     * change re-initialises scheme and item entries with true, a salarystructure change with
     * false.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "salaryadjrsn":
                fillEntrySalaryAdjRsn(evt.getChangeSet()[0].getNewValue());
                break;
            case "salarystructure":
                initStdScmAndItemEntry(false);
                break;
            case "org":
                initStdScmAndItemEntry(true);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the offer adapter, the reason list is only limited by the common base-data filter,
     * not by attribution type.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        if (name.equals("salaryadjrsn")) {
            QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilterByPayRollCdm("hsbs_salaryadjustrsn", this.getCurrentEntityNumber(), this.getCheckRightAppId("0VO5EV13=I9W"));
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
        }
    }

    /**
     * Runs only once data is loaded and a parent exists. Defaults are applied when the parent's
     * isshowsalary is true and the form is in EDIT or ADDNEW status, or the record is unsaved (id
     * 0). For example, an unsaved record opened in view status still gets defaults. Only blank
     * values are filled, so anything already entered is kept.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        if (!this.getModel().isDataLoaded()) {
            return;
        }
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity == null) {
            return;
        }
        Date parentPageDate = getParentPageDate();
        boolean isShowSalary = parentDataEntity.getBoolean("isshowsalary");
        long id = this.getModel().getDataEntity().getLong("id");
        if (isShowSalary && (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())
                        || OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                        || id == 0L)) {
            DynamicObject baPoAdminorgbo = parentDataEntity.getDynamicObject("ba_po_adminorgbo");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // With the adjustment file in use, a missing bill admin org is derived from the
            // parent's admin org, and a missing billbsed takes the parent effective date.
            if (isUseAdjFile()) {
                if (dataEntity.getDynamicObject("billadminorg") == null) {
                    updateSalaryOrgByPeAdminOrg(baPoAdminorgbo, "hom", CUR_ENTITY_NUMBER);
                }
                if (dataEntity.getDate("billbsed") == null) {
                    this.getModel().setValue("billbsed", this.getParentPageDate());
                }
            }
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("adjentry");
            // With no entry rows there is nothing to default, so the view refresh is skipped too.
            if (entries == null || entries.isEmpty()) {
                return;
            }
            // 未填写调薪日期的分录默认取父页面生效日期
            for (int i = 0; i < entries.size(); i++) {
                if (this.getModel().getValue("startdate", i) == null) {
                    this.getModel().setValue("startdate", parentPageDate, i);
                }
            }
            this.getView().updateView("adjentry");
        }
    }

    @Override
    protected List<String> getParentEntityId() {
        return Lists.newArrayList(PARENT_ENTITY_NUMBER);
    }

    @Override
    protected String getCurrentEntityNumber() {
        return CUR_ENTITY_NUMBER;
    }

    /**
     * The parent's b_effectivedate; null when there is no parent entity.
     */
    @Override
    protected Date getParentPageDate() {
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity != null) {
            return parentDataEntity.getDate("b_effectivedate");
        }
        return null;
    }

    /**
     * Returns the map untouched, so no person attributes are taken from the parent page along this
     * path.
     */
    @Override
    protected Map<String, Object> getParentPersonAttrs(Map<String, Object> result) {
        return result;
    }

    /**
     * An empty map: no parent fields are copied into sub-page fields for onboarding.
     */
    @Override
    protected Map<String, String> parentPage2SubPageFieldMap() {
        return Collections.emptyMap();
    }

    /**
     * Delegates to the fetch helper with this form's and the parent's entity numbers. The helper
     * fills the given map, and that same map is returned.
     */
    @Override
    protected Map<String, Object> fetchDbPersonAttrs(Map<String, Object> personAttrs) {
        DynamicObject parentData = getParentDataEntity();
        DecAdjTempFetchDataHelper.fetchAndFillPersonAttrs(CUR_ENTITY_NUMBER, PARENT_ENTITY_NUMBER, parentData, personAttrs, new HashMap<>(0));
        return personAttrs;
    }

    @Override
    protected String getAppScope() {
        return StdScmItemApplicationScopeEnum.APP_SCOPE_CANDDECAPPR_BILL.getCode();
    }

    /**
     * A parent admin org change maps to a salary org with the source app tag "hom"; a parent entry
     * date change becomes the entries' start date.
     */
    @Override
    protected void onParentFieldChange(String fieldKey, Object newValue, Map allParams) {
        super.onParentFieldChange(fieldKey, newValue, allParams);
        switch (fieldKey) {
            case "ba_po_adminorgbo":// 行政组织 -> 薪资组织
                updateSalaryOrgByPeAdminOrg((DynamicObject) newValue, "hom", CUR_ENTITY_NUMBER);
                break;
            case "ba_e_entrydate":// 入职日期 -> 调薪日期
                updateEntryStartDate(newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Merges the bill field values from collectBillDataWhenUseFile into every per-item parameter
     * map built by the parent. On a key clash the bill value overwrites the parent's.
     */
    @Override
    protected Map<String, Map<String, Object>> buildMatchParamByItemIds(List<Long> itemIds, Long stdScmVId, Long structId) {
        Map<String, Map<String, Object>> result = super.buildMatchParamByItemIds(itemIds, stdScmVId, structId);
        Map<String, Object> entityFieldValues = collectBillDataWhenUseFile();
        result.forEach((key, dataMap) -> dataMap.putAll(entityFieldValues));
        return result;
    }

}
