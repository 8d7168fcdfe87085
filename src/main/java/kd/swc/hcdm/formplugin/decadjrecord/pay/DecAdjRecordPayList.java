/*
 * Drives the list of pay adjustment records. When a user opens a lookup on a filter column or in
 * the filter container, it adds filters for the user's permitted organisations, and for some
 * fields a business or type filter. A modify operation goes to a shared form utility first. A
 * click on the usage-count link opens a modal list of related records. The list refreshes when a
 * child form closes with the create-success action id. Both permission helpers ask for the same
 * app, entity and permission item, so every restricted lookup uses the same set of organisations.
 */
package kd.swc.hcdm.formplugin.decadjrecord.pay;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hcdm.formplugin.decadjrecord.DecAdjRecordFormUtil;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬调整记录 列表动态表单插件
 */
public final class DecAdjRecordPayList extends HCDMBaseFixedFieldListPlugin implements DecAdjRecordConstants {

    /**
     * Action id that closedCallBack checks for; only a closed form that reports this id makes the
     * list refresh.
     */
    private static final String ACTION_CREATE_SUCCESS = "action_create_success";

    /**
     * Runs the base class first, then adds the organisation filter for both payroll group columns
     * to the event's own filter list, so the lookup changes in place; other columns keep what the
     * base set.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();

        switch (fieldName) {
            case "payrollgroup.name":
            case "payrollgroup.id":
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * Adds to the list returned by getQfilters, so each case only adds restrictions on top of what
     * the base class set; fields not listed here are left alone.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();

        switch (fieldName) {
            case "payrollgroup.name":
            case "payrollgroup.id":
                setOrgAuthorFilter(filters);
                break;
            case "company.id":
            case "company.name":
                // Company lookups show only admin orgs whose type standard number equals the
                // literal "1020_S".
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            case "standarditem.name":
            case "standarditem.id":
                // Standard items get both the permission filter and the salary-item business
                // filter, so an item must pass both checks to appear.
                setBaseDataOrgAuthorFilter(filters, "hsbs_standarditem");
                filters.add(CommonHcdmBizHelper.getSalaryItemBizFilter());
                break;
            case "salarygrade.name":
            case "salarygrade.id":
                setBaseDataOrgAuthorFilter(filters, "hsbs_salarygrade");
                break;
            case "salaryrank.name":
            case "salaryrank.id":
                setBaseDataOrgAuthorFilter(filters, "hsbs_salaryrank");
                break;
            default:
                break;
        }
    }

    /**
     * 列表插件操作按钮点击前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        // 修改按钮
        if ("modify".equals(opKey)) {
            // Only the modify operation goes to the shared utility, together with this plugin;
            // every other operation passes through after the base class.
            DecAdjRecordFormUtil.disableOpForDeleteData(args, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
    }

    /**
     * Handles only the usagecount column. It cancels the default link handling so that the usage
     * list opens instead of the record.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (SWCStringUtils.isNotEmpty(fieldName) && fieldName.equals("usagecount")) {
            args.setCancel(true);
            // The cast requires the focused row's primary key to be a Long.
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            openCalTaskAndCalPeriodRel(focusRowPkId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();

        // 列表页列次新增成功回调刷新
        if (ACTION_CREATE_SUCCESS.equals(actionId)) {
            // Runs the list's refresh operation so a newly created record shows without a manual
            // reload.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    protected List<String> getFixFieldList() {
        // Employee number and name are the fixed columns; a new list is built on every call.
        return Lists.newArrayList("employee.empnumber", "employee.name");
    }

    /**
     * Opens hsas_caldecadjrel through the bos_listf7 lookup form as a 960x580 modal, single-select
     * and without a title. It shows only rows whose decadjrecordid equals the clicked record's
     * key.
     */
    private void openCalTaskAndCalPeriodRel(Long primaryKeyValue) {
        QFilter filter = new QFilter("decadjrecordid", "=", primaryKeyValue);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_caldecadjrel");
        showParameter.setHasRight(true);
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("使用详情", "DecAdjRecordPayList_0", "swc-hcdm-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");

        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    /**
     * If the service returns null or the user has permission on all organisations, nothing is
     * added and the lookup is not limited. Otherwise rows must have org in the permitted id list.
     */
    private void setOrgAuthorFilter(List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                "hcdm_decadjrecord_pay", "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * Uses the same permission lookup as setOrgAuthorFilter, but turns the permitted organisations
     * into a base-data filter for the given entity; if the helper returns null, no filter is
     * added.
     */
    private void setBaseDataOrgAuthorFilter(List<QFilter> qFilters, String entityName) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                "hcdm_decadjrecord_pay", "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, hasPermOrgs, true);
            if (baseDataFilter != null) {
                qFilters.add(baseDataFilter);
            }
        }
    }
}
