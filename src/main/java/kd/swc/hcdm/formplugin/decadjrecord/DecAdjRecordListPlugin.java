/*
 * Runs the pay adjustment record list. Initialization stores permission settings as custom params,
 * and setFilter drops the first default isdeleted=false filter so deleted records also show. Rows
 * whose datasource is the INIT code show a localized label instead of their business number. A
 * business number link checks view permission, then opens either the history list or the source
 * bill in view mode. An adjustment file link opens the file view. Filter columns and
 * filter-container F7 lookups both take their extra permission filters from getControlFilters.
 * Every permission lookup uses getCheckRightEntity, which maps the layout form to
 * hcdm_decadjrecord.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>薪酬调整档案
 */
public final class DecAdjRecordListPlugin extends SWCDataBaseList {
    /**
     * Localized label loaded once per plugin instance. packageData shows it in the biznumber
     * column of INIT rows.
     */
    private String initNameStr = DecAdjRecordDataSourceEnum.INIT.getI18nName().loadKDString();;

    @Override
    public void initialize() {
        // The permission entity comes from getCheckRightEntity, so the layout form
        // hcdm_decadjrecord_adj_lay is checked as hcdm_decadjrecord. The same permission item id
        // is used again by hasPerm and getControlFilters.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", this.getCheckRightEntity());
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }

    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // super.setFilter runs first, so its filters are already in the list when the removal
        // walks it. The list is changed in place.
        List<QFilter> qFilters = evt.getQFilters();
        // 移除默认的isdeleted过滤条件
        this.removeDefaultHRQFilter(qFilters);
    }

    /**
     * 业务编号字段格式化
     * @param e PackageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Only the biznumber column is reformatted, and only for rows whose datasource equals the
        // INIT code. For any other row or column the format value is left untouched, so the stored
        // value shows.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = e.getRowData();
        String dataSource = rowData.getString("datasource");
        switch (fieldKey) {
            case "biznumber":
                if (DecAdjRecordDataSourceEnum.INIT.getCode().equals(dataSource)) {
                    e.setFormatValue(initNameStr);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles two link columns, biznumber and adjfile_number. Each cancels the default link
     * handling and reads the focused row's primary key, cast to Long, from the bill list that
     * raised the event.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (SWCStringUtils.isNotEmpty(fieldName) && fieldName.equals("biznumber")) {
            // 指定超级链接点击事件不继续处理后续逻辑
            args.setCancel(true);
            Long pkId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
            SWCDataServiceHelper adjRecordHelper =
                new SWCDataServiceHelper("hcdm_decadjrecord");
            // If no row comes back for the key, the click does nothing and shows no message.
            DynamicObject adjRecord = adjRecordHelper.queryOriginalOne("id,datasource,bizentity,bussinessid,employee.id,employee.empnumber", pkId);
            if (ObjectUtils.isEmpty(adjRecord)) {
                return;
            }
            String dataSource = adjRecord.getString("datasource");
            // 业务实体id
            String bizEntity = adjRecord.getString("bizentity");
            Long businessId = adjRecord.getLong("bussinessid");
            // INIT records are checked against hcdm_decadjrecord_his instead of their stored
            // bizentity, for both the app id lookup and the permission check.
            if (DecAdjRecordDataSourceEnum.INIT.getCode().equals(dataSource)) {
                bizEntity = "hcdm_decadjrecord_his";
            }
            // When the custom system parameter is true, permission is checked in this list's own
            // app. Otherwise it is checked in the app that owns bizEntity.
            String appId = this.isCheckCurrentAppRight() ? this.getCheckRightAppId("0VO5EV13=I9W") :
                    SWCPermissionServiceHelper.getOriginalAppIdByEntity(bizEntity);

            // 权限判断
            if (!hasPerm(appId, bizEntity)) {
                // hasPerm has already shown an error notification when it returns false.
                return;
            }

            // INIT rows open the history list filtered by employee number. All other rows open the
            // source bill found by bussinessid. The three remaps only change the form that is
            // opened: for example, a stored bizentity of hom_onbrdinfo opens as
            // hom_onbrdinfov2_ly, while permission was checked against hom_onbrdinfo.
            if (DecAdjRecordDataSourceEnum.INIT.getCode().equals(dataSource)) {
                // 初始化数据跳转至下发历史视图
                showDecAdjRecordHisListForm(appId, adjRecord.getString("employee.empnumber"));
            } else {
                // 正常数据直接跳转至单据详情视图
                if ("hom_onbrdinfo".equalsIgnoreCase(bizEntity)) {
                    bizEntity = "hom_onbrdinfov2_ly";
                }
                if ("hdm_regbasebill".equalsIgnoreCase(bizEntity)) {
                    bizEntity = "hdm_regbasebillv2_ly";
                }
                if ("hdm_transferapply".equalsIgnoreCase(bizEntity)) {
                    bizEntity = "hdm_transferapply_v2";
                }
                showBillForm(appId, pkId, bizEntity, businessId);
            }
        }
        if (SWCStringUtils.isNotEmpty(fieldName) && fieldName.equals("adjfile_number")) {
            // 指定超级链接点击事件不继续处理后续逻辑
            args.setCancel(true);
            // 获取调薪档案id，并单击跳转调薪档案
            Long pkId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
            // Passes the focused record id, which showAdjFileDetailPage resolves to the adjustment
            // file.
            showAdjFileDetailPage(pkId);
        }
    }

    /**
     * @description : 调薪档案跳转
     */
    private void showAdjFileDetailPage(Long recordId) {
        // Zero is treated like null, so a row without a key opens nothing.
        if (recordId == null || recordId == 0) {
            return;
        }

        SWCDataServiceHelper adjRecordHelper =
                new SWCDataServiceHelper("hcdm_decadjrecord");
        // Loads only the linked file's id and status. A missing record ends the click without a
        // message.
        DynamicObject adjRecord = adjRecordHelper.queryOriginalOne("id,adjfile.id,adjfile.filestatus", recordId);
        if (ObjectUtils.isEmpty(adjRecord)) {
            return;
        }
        // 获取调薪档案id
        long pkId = adjRecord.getLong("adjfile.id");
        // 跳转调薪档案
        FormShowParameter showParameter = new FormShowParameter();
        // The file id is passed twice, as key_custom_param_fileid and as mainDataId, both times as
        // a string. status carries the file's filestatus.
        showParameter.setFormId("hcdm_adjsalaryfileview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(pkId));
        this.getView().getFormShowParameter().getCustomParams();
        showParameter.setCustomParam("status", adjRecord.getString("adjfile.filestatus"));
        showParameter.setCustomParam("isFromAdjFIle", "true");
        showParameter.setCustomParam("mainEntityNumber", "hcdm_adjfileinfo");
        showParameter.setCustomParam("mainDataId", String.valueOf(pkId));
        // The page id is this list's page id with the file id appended, so page p1 and file 88
        // give p188, and each file gets its own page id.
        showParameter.setPageId(this.getView().getPageId() + pkId);
        // 获取调薪档案单据头
        String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(pkId);
        // Without a caption from AdjFileFormHelper, the form keeps its default caption.
        if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
            showParameter.setCaption(adjFileCaption);
        }
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转至单据详情视图
     */
    private void showBillForm(String appId, Long pkId, String bizEntity, Long businessId) {
        // Opens read-only in a new main tab as a child of this list page. The page id suffix is
        // the record id, while the bill itself is loaded by businessId.
        BillShowParameter formShow = new BillShowParameter();
        formShow.setStatus(OperationStatus.VIEW);
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setPageId(this.getView().getPageId() + pkId);
        formShow.setFormId(bizEntity);
        formShow.setPkId(businessId);
        formShow.setCustomParam("datasource", "adjrecordview");
        // Permission was already checked by hasPerm in the caller. The form is marked as having
        // right and is told to skip the salary info check.
        formShow.setCustomParam("skipCheckSalaryInfoPerm", "true");
        formShow.setHasRight(true);
        CalStepHelper.setPageDrawer(this.getView(), formShow);
        this.getView().showForm(formShow);
    }

    /**
     * 跳转至下发历史视图
     * @param appId 应用id
     * @param empNumber 员工编号
     */
    private void showDecAdjRecordHisListForm(String appId, String empNumber) {
        // Opens the generic bos_list form bound to hcdm_decadjrecord_his and passes the employee
        // number as selEmpNumber.
        ListShowParameter listShow = new ListShowParameter();
        listShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShow.setFormId("bos_list");
        listShow.setBillFormId("hcdm_decadjrecord_his");
        listShow.setCustomParam("selEmpNumber", empNumber);
        this.getView().showForm(listShow);
    }

    /**
     * 页面权限校验
     * @param appId 应用id
     * @param entity 实体
     * @return true/false
     */
    private boolean hasPerm(String appId, String entity) {
        // Returns true only when the user holds the view permission item on entity in appId. A
        // KDException from the lookup is rethrown as a KDBizException whose message names the
        // entity. A false result shows a no-view-permission notification with the entity's display
        // name and returns false.
        boolean hasViewPermission = false;
        try {
            hasViewPermission = SWCPermissionServiceHelper.hasPerm(appId, entity, "47150e89000000ac");
        } catch (KDException exc) {
            String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("number为%1$s的元数据不存在，请检查bizentity。", "DecAdjRecordListPlugin_1", "swc-hcdm-formplugin")
                    , entity);
            throw new KDBizException(exc, new ErrorCode("", errorMsg));
        }

        // 如果没有查看单据权限抛出错误提示
        if (!hasViewPermission) {
            String entityDescName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(HCDMErrInfoEnum.COMMON_WITHOUT_VIEW_PERMISSION
                .getMsg(entityDescName));
            return false;
        }
        return true;
    }

    private void removeDefaultHRQFilter(List<QFilter> qFilters) {
        // A filter is removed only when it is isdeleted = with value null, 0 or false, and
        // removedFields.add succeeds. Because add returns false for a repeat, only the first such
        // filter goes: with two isdeleted=false filters, the first is removed and the second
        // stays. Removing through the iterator keeps the walk valid while the list shrinks.
        Iterator<QFilter> it = qFilters.iterator();
        Set<String> removedFields = new HashSet(16);

        while(it.hasNext()) {
            QFilter filter = it.next();
            if (filter != null) {
                String property = filter.getProperty();
                if ("isdeleted".equals(property) && "=".equals(filter.getCP()) && (null == filter.getValue() || "0".equals(String.valueOf(filter.getValue())) || "false".equals(String.valueOf(filter.getValue()))) && removedFields.add(property)) {
                    it.remove();
                }
            }
        }

    }

    private boolean isCheckCurrentAppRight() {
        // Reads the custom system parameter from cache. A missing key or a null map gives false,
        // and a string value counts as true when it reads true.
        String systemParamKey = "SWC_HCDM_DECADJRECORD_SOURCE_BILL_CHECK_RIGHT_TYPE";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return MapUtils.getBoolean(systemParam, systemParamKey, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // viewadjlog_donothing opens the operation log for the first selected row. modify only
        // records the key in the page cache under opertaionKey.
        if (StringUtils.equals("viewadjlog_donothing", operateKey)) {
            // 取得选焦焦点行主键
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Assumes at least one selected row. The first row's key is unboxed, so a null key
            // would throw.
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            String entityId = this.getView().getEntityId();
            this.viewLog(entityId, primaryKeyValue);
        }
        else if(StringUtils.equals("modify", operateKey)){
            IFormView view = this.getView();
            view.getPageCache().put("opertaionKey", "modify");
        }
    }

    /**
     * 操作日志
     * @param billFormId billFormId
     * @param primaryKeyValue primaryKeyValue
     */
    private void viewLog(String billFormId, Long primaryKeyValue) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("hbp_timelinelog", false, 0, false);
        FormShowParameter listShowParameter = this.getView().getFormShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 操作日志过滤
        QFilter qFilter = new QFilter("entitynumber", "in", new String[]{"hcdm_decadjrecord", "hcdm_decadjrecord_pay", "hcdm_decadjrecord_his"});
        // Logs are limited to the three record entities. The object id condition is added only for
        // a nonzero key, so key 0 lists logs of all records of those entities.
        if (primaryKeyValue != 0) {
            qFilter.and(new QFilter("opobjid", "=", primaryKeyValue));
        }
        listFilterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParam("caption", listShowParameter.getCaption());
        lsp.setCustomParam("appId", listShowParameter.getAppId());
        lsp.setCustomParam("formId", billFormId);
        lsp.setCustomParam("pkId", primaryKeyValue);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // String concatenation: page p1 and key 42 give p1_42.
        lsp.setPageId(this.getView().getPageId() + '_' + primaryKeyValue);
        CalStepHelper.setPageDrawer(this.getView(), lsp);
        this.getView().showForm(lsp);
    }

    /**
     * 过滤列过滤数据
     * @param args args 参数对象
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Field-specific permission filters are appended after super's. An empty Optional or an
        // empty list adds nothing.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // 调薪档案获取控件过滤信息
        Optional<List<QFilter>> controlFilters = this.getControlFilters(fieldName);
        if (!controlFilters.isPresent()) {
            return;
        }
        List<QFilter> qFilters = controlFilters.get();
        if (!CollectionUtils.isEmpty(qFilters)) {
            args.getQFilters().addAll(qFilters);
        }
    }

    /**
     * 过滤单据视图过滤数据
     * @param args BeforeFilterF7SelectEvent
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Works the same as filterColumnSetFilter, for the F7 lookups of the filter container.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 调薪档案获取控件过滤信息
        Optional<List<QFilter>> controlFilters = this.getControlFilters(fieldName);
        if (!controlFilters.isPresent()) {
            return;
        }
        List<QFilter> qFilters = controlFilters.get();
        if (!CollectionUtils.isEmpty(qFilters)) {
            args.getQfilters().addAll(qFilters);
        }
    }

    /**
     * 设置下拉数据
     * @param fieldName 属性id
     */
    private Optional<List<QFilter>> getControlFilters(String fieldName) {
        // fieldName must be non-null, because a switch on a null string throws. An empty result
        // means no extra filter. Employee group fields get bussinessfield =
        // SWCConstants.BUSINESSTYPE_CDM. Adjustment file fields get the data rule on
        // adjfilev.number. Standard item fields need a biztype containing ,1,. Salary structure
        // fields get base data of the authorized admin orgs. Org fields get the authorized admin
        // org ids.
        switch (fieldName) {
            case "empgroup.id":
            case "empgroup.name":
            case "empgroup.number":
                return Optional.of(Collections.singletonList(
                        new QFilter("bussinessfield", "=", SWCConstants.BUSINESSTYPE_CDM)));
            case "adjfile.id":
            case "adjfile.name":
            case "adjfile.number":
                // 调薪档案，控制基础资料权限--取调薪档案权限，控制调薪档案控件权限
                final QFilter adjfilev = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        this.getCheckRightAppId("0VO5EV13=I9W"),
                        this.getCheckRightEntity(),
                        "adjfilev.number");
                // A null data rule yields no filter.
                if (adjfilev == null) {
                    return Optional.empty();
                }
                return Optional.of(Collections.singletonList(adjfilev));
            case "standarditem.id":
            case "standarditem.name":
            case "standarditem.number":
                return Optional.of(Collections.singletonList(new QFilter("biztype",
                        "like", "%,1,%")));
            case "salarystructure.id":
            case "salarystructure.name":
            case "salarystructure.number":
                // 薪酬结构控制基础资料权限，控制薪酬结构控件权限
                Set<Long> adminorg = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
                        this.getCheckRightAppId("0VO5EV13=I9W"),
                        this.getCheckRightEntity(),
                        "47150e89000000ac",
                        "adminorg");
                // A null admin org set yields no filter. Otherwise the set is passed as a list to
                // build the hcdm_salaystructure base data filter.
                if (adminorg != null) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper
                            .getBaseDataFilter("hcdm_salaystructure",
                                    new ArrayList(adminorg),
                                    true);
                    return Optional.of(Collections.singletonList(baseDataFilter));
                }
                return Optional.empty();
            default:
                Set<String> orgFileds = ImmutableSet.of("adminorg.id",
                        "adminorg.name",
                        "adminorg.number",
                        "hcdmorg.id",
                        "hcdmorg.name",
                        "hcdmorg.number",
                        "manageadminorg.id",
                        "manageadminorg.name",
                        "manageadminorg.number",
                        "company.id",
                        "company.name",
                        "company.number");
                // Only this default branch matches without regard to case, by lowering fieldName.
                // For example, AdminOrg.Name matches here, while the switch cases above need exact
                // text.
                if (orgFileds.contains(fieldName.toLowerCase())) {
                    AuthorizedOrgResult adminOrgResult = SWCPermissionServiceHelper.getAuthorizedAdminOrgs(
                            this.getCheckRightAppId("0VO5EV13=I9W"),
                            this.getCheckRightEntity(),
                            "47150e89000000ac",
                            "adminorg");
                    // Full org permission adds no filter. Otherwise the filter keeps only rows
                    // whose id is in the permitted org list.
                    if (adminOrgResult.isHasAllOrgPerm()) {
                        return Optional.empty();
                    }
                    List<Long> hasPermOrgs = adminOrgResult.getHasPermOrgs();
                    return Optional.of(Collections.singletonList(new QFilter("id", "in", hasPermOrgs)));
                }

                return Optional.empty();
        }
    }

    private String getCheckRightEntity() {
        // Assumes the view is a ListView. The layout form hcdm_decadjrecord_adj_lay maps to
        // hcdm_decadjrecord, and any other bill form id is used as is.
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        if ("hcdm_decadjrecord_adj_lay".equals(billFormId)) {
            return "hcdm_decadjrecord";
        } else {
            return billFormId;
        }
    }

}
