/*
 * Adapts the shared salary-adjustment sub-form to an offer parent page (tsrsc_offer). For standard
 * matching, fetchDbPersonAttrs reads the parent's application file id. It uses that id to look up
 * the latest candidate record (nationality), that candidate's highest-degree education row
 * (diploma and school types) and the application file itself (admin org). Changes on the form
 * either re-initialise the standard scheme and item entries or push the default currency into
 * every offer entry row. A change of the parent's peradminorg updates the salary org.
 * registerListener must run first so that beforeF7Select can narrow the salary adjustment reason
 * list.
 */
package kd.swc.hcdm.formplugin.decadjtemp.offer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.formplugin.decadjtemp.DecAdjTempAbstractEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 薪酬调整单中间层单据插件
 */
public final class DecAdjTempOfferAdapterEdit extends DecAdjTempAbstractEdit implements DecAdjTempConstants, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(DecAdjTempOfferAdapterEdit.class);

    /**
     * Entity number of the parent page that embeds this form; getParentEntityId returns it as the
     * only element.
     */
    private static final String PARENT_ENTITY_NUMBER = "tsrsc_offer";
    /**
     * Entity number of this form, returned by getCurrentEntityNumber and passed to
     * updateSalaryOrgByPeAdminOrg when the parent admin org changes.
     */
    private static final String CUR_ENTITY_NUMBER = "hcdm_decadjtemp_offer";

    @Override
    public List<String> getParentEntityId() {
        return Lists.newArrayList(PARENT_ENTITY_NUMBER);
    }

    @Override
    protected String getCurrentEntityNumber() {
        return CUR_ENTITY_NUMBER;
    }

    /**
     * Fills nationality, diploma, schooltype and adminorg into the given map in place and returns
     * that same map. With no parent entity, or an appfile id of 0, the map comes back unchanged.
     * The candidate lookup must come before the education lookup because the education query is
     * keyed by the candidate's id.
     */
    @Override
    protected Map<String, Object> fetchDbPersonAttrs(Map<String, Object> personAttrs) {
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity == null) {
            return personAttrs;
        }
        // An id of 0 is treated as "no application file", so nothing is queried.
        Long appFileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(parentDataEntity, "appfile");
        if (appFileId == 0) {
            return personAttrs;
        }
        //国籍
        DynamicObject candidateDyObj = getCandidateDy(appFileId);
        // The education attributes are only looked up when a candidate exists, since they hang off
        // its id.
        if (candidateDyObj != null) {
            personAttrs.put("nationality", candidateDyObj.getLong("nationality.id"));
            getCanduexpDy(personAttrs, candidateDyObj);
        }

        // The admin org comes straight from the application file, whether or not a candidate was
        // found.
        DynamicObject appFileDy = getAppFileDy(appFileId);
        if (appFileDy != null) {
            personAttrs.put("adminorg", appFileDy.getLong("adminorg.id"));
        }
        return personAttrs;
    }

    /**
     * Subscribes this plugin to F7 selection on four base-data fields. A field missing from the
     * layout yields a null control and is skipped. Only salaryadjrsn gets extra filtering here;
     * the other fields rely on the parent's beforeF7Select.
     */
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

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    /**
     * For salaryadjrsn only, builds the common base-data filter for hsbs_salaryadjustrsn, scoped
     * by this entity number and a permission app id. It then also requires the DECATTRTYPE
     * attribution type and installs the filter on the F7 list, replacing any filter already set.
     * The cast assumes the F7 opens as a list form.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        if (name.equals("salaryadjrsn")) {
            QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilterByPayRollCdm("hsbs_salaryadjustrsn", this.getCurrentEntityNumber(), this.getCheckRightAppId("0VO5EV13=I9W"));
            commonBaseDataFilter.and(new QFilter("attributiontype", "=", AdjAttributionTypeEnum.DECATTRTYPE.getCode()));
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
        }
    }

    /**
     * The parent handles the change first. A defcurrency change then updates the shared entries
     * through super and also the offer entries. An org change re-initialises the standard scheme
     * and item entries with true, a salarystructure change with false.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        switch (name) {
            case "defcurrency":
                super.updateEntByDefCurrency();
                updateOfferEntByDefCurrency();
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
     * Only the parent's peradminorg is handled; the new admin org object is mapped to a salary org
     * using the source app tag "tsrsc". The cast assumes the new value is a DynamicObject.
     */
    @Override
    public void onParentFieldChange(String fieldKey, Object newValue, Map allParams) {
        super.onParentFieldChange(fieldKey, newValue, allParams);
        switch (fieldKey) {
            case "peradminorg":// 人员行政组织 -> 薪资组织
                updateSalaryOrgByPeAdminOrg((DynamicObject) newValue, "tsrsc", CUR_ENTITY_NUMBER);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * Copies the current defcurrency value into offercurrency on every offerentry row; an empty
     * currency writes null to each row. The writes sit between beginInit and endInit, so they are
     * applied as initialisation rather than user edits. updateView then repaints the grid.
     */
    private void updateOfferEntByDefCurrency() {
        Object defCurrencyId = this.getModel().getValue("defcurrency");
        this.getModel().beginInit();
        // Passing true to getDataEntity makes sure the entry rows are loaded before they are
        // iterated.
        List<DynamicObject> offerEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("offerentry");
        for (DynamicObject offerEntry : offerEntries) {
            offerEntry.set("offercurrency", defCurrencyId);
        }
        this.getModel().endInit();
        this.getView().updateView("offerentry");
    }

    /**
     * Keys are field names on the offer parent page and values are the sub-page fields they fill.
     * For example, the parent's workplace fills baselocation, pemploymenttime fills entrydate and
     * ajoblevel fills joblevel.
     */
    @Override
    protected Map<String, String> parentPage2SubPageFieldMap() {
        Map<String, String> fieldMap = new HashMap<>(16);
        fieldMap.put("percompany", "company");
        fieldMap.put("adminorg", "adminorg");
        fieldMap.put("jobseq", "jobseq");
        fieldMap.put("jobfamily", "jobfamily");
        fieldMap.put("jobclass", "jobclass");
        fieldMap.put("job", "job");
        fieldMap.put("ajoblevel", "joblevel");
        fieldMap.put("ajobgrade", "jobgrade");
        fieldMap.put("laborreltype", "laborreltype");
        fieldMap.put("laborrelstatus", "laborrelstatus");
        fieldMap.put("workplace", "baselocation");
        fieldMap.put("position", "position");
        fieldMap.put("pemploymenttime", "entrydate");
        fieldMap.put("postype", "postype");
        return fieldMap;
    }

    /**
     * Selects the offer application scope, which decides which standard scheme items apply to this
     * form.
     */
    @Override
    protected String getAppScope() {
        return StdScmItemApplicationScopeEnum.APP_SCOPE_DECADJTEMP_OFFER.getCode();
    }

    /**
     * The offer form always works with the adjustment file, whatever the record holds.
     */
    @Override
    protected boolean isUseAdjFile() {
        return true;
    }

    /**
     * Several candidates can point at one application file; sorting by modifytime descending puts
     * the most recently modified first. Only id and nationality id are read.
     */
    private DynamicObject getCandidateDy(Long appFileId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("tsrsc_candidate");
        QFilter filter = new QFilter("appfileid", "=", appFileId);
        return helper.queryOriginalOne("id,nationality.id", filter.toArray(), "modifytime desc");
    }

    /**
     * Looks the application file up by primary key and reads only its admin org id.
     */
    private DynamicObject getAppFileDy(Long appFileId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("tsrsc_appfile");
        QFilter filter = new QFilter("id", "=", appFileId);
        return helper.queryOriginalOne("id,adminorg.id", filter.toArray());
    }

    /**
     * Finds the candidate's highest-degree education row, the most recently modified one if there
     * are several. It puts its education id under diploma and every college characteristic of the
     * graduate school under schooltype. With no such row neither key is set. With no
     * characteristics, schooltype becomes an empty list.
     */
    private void getCanduexpDy(Map<String, Object> personAttrs, DynamicObject candidateDyObj) {
        long tsrscCandidateId = candidateDyObj.getLong("id");
        QFilter filter2 = new QFilter("candidate", "=", tsrscCandidateId);
        filter2.and("ishighestdegree", "=", Boolean.TRUE);
        DynamicObject caneDuexpDyObj = new SWCDataServiceHelper("tsrsc_caneduexp")
                .queryOne("graduateschool, graduateschool.collegecharact,education", filter2.toArray(),
                        "modifytime desc");
        if (caneDuexpDyObj != null) {
            personAttrs.put("diploma", caneDuexpDyObj.getLong("education.id"));
            DynamicObjectCollection dyColl = caneDuexpDyObj.getDynamicObjectCollection("graduateschool.collegecharact");
            List<Long> schoolTypeIds = new ArrayList<>(2);
            if (dyColl != null) {
                for (DynamicObject dynamicObject : dyColl) {
                    // fbasedataid_id holds the base-data id of each row in the multi-select
                    // college characteristic collection.
                    schoolTypeIds.add(dynamicObject.getLong("fbasedataid_id"));
                }
            }
            personAttrs.put("schooltype", schoolTypeIds);
        }
    }

}
