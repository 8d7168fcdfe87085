/*
 * Drives a list of salary-adjustment file records (entity hcdm_adjfileinfo) and changes its
 * columns, toolbars, filters and operations for four cases: the normal current list, a
 * history-version list, a history page (custom param isHistoryPage), and the add-person mode used
 * from an approval bill (custom param addPersonFlag). Column and toolbar shaping happen in
 * beforeCreateListColumns. Query conditions are built in setFilter and the filter-container hooks
 * from custom params and permission helpers. For the expire and re-effect operations,
 * beforeDoOperation cancels the first call and shows a date dialog, and closedCallBack then
 * re-invokes the same operation with an option flag. A per-operation unique key set before audit,
 * abandon and expire is read after the operation to clear an application cache.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ListVisible;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 定调薪信息列表插件
 */
public final class AdjFileList extends SWCDataBaseList {
    private static final Log logger = LogFactory.getLog(AdjFileList.class);
    public static final String ADJFILEIDLIST_KEY = "adjFileIdList";
    /**
     * Close-callback id of the expiry-date dialog opened by beforeUnable; closedCallBack routes it
     * to confirmToInvokeOp, which re-invokes "unable".
     */
    private static final String ACTION_ID_BSLEDCONFIRM = "actionId_bsledconfirm";
    /**
     * Close-callback id of the effective-date dialog opened by beforeAgainEffect;
     * confirmToInvokeOp uses it to re-invoke "donothing_effect".
     */
    private static final String ACTION_ID_AGAIN_EFFECTCONFIRM = "actionId_againeffectconfirm";

    /**
     * 增加closecallback的标志
     */
    private static final String CLOSECALLBACKID_ADDNEW = "closecallbackid_addnew";
    /**
     * Callback id of the file view tab opened by openSalaryAdjFile; closedCallBack matches it and
     * takes no action.
     */
    private static final String CLOSECALLBACKID_VIEW = "closecallbackid_view";
    /**
     * opParam标志这个op是否是从afterConfirm那里传过来的。
     */
    private static final String OPPARAM_AFTERCONFIRM = AdjFileList.class.getSimpleName() + "afterconfirm";
    /**
     * Marks a re-invoked "donothing_effect" call; beforeAgainEffect only lets the operation run
     * when this variable exists on the option.
     */
    private static final String OPPARAM_AGAIN_EFFECT_AFTERCONFIRM =
        AdjFileList.class.getSimpleName() + "again_effect_afterconfirm";

    private AdjFileApplicationService adjFileApplicationService =
        (AdjFileApplicationService) DomainFactory.getInstance(AdjFileApplicationService.class);

    /**
     * These are the only properties handleQFilterForApprBill may drop. Filters on any other
     * property pass through unchanged.
     */
    private static final Set<String> NEED_REMOVE_FILTER_FIELDS = ImmutableSetUtil.of("iscurrentversion", "status",
        "datastatus");
    
    @Override
    public void initialize() {
        // Base setup runs first. The three custom params below are then written into this view's
        // show parameter map, so they stay with the view for its lifetime.
        super.initialize();

        // 注册HR实体属性
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_adjfileinfo");
        // The same permission item id is passed to the permission helper calls in
        // filterColumnSetFilter and filterContainerBeforeF7Select, so all of them check one
        // permission item.
        getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        // manageadminorg is also the list permission property set in preOpenForm and the data-rule
        // property used for the company F7 filter.
        getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "manageadminorg");
    }
   
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // Without this registration beforeClick would not receive btnok clicks, and the
        // duplicate-file check for the apply bill would not run.
        addClickListeners("btnok");
      
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);

        FormShowParameter formShowParameter = args.getFormShowParameter();
        // This is set on the parameter of the form being opened, so the value exists before the
        // list loads its data.
        formShowParameter.setCustomParam("listPermProKey", "manageadminorg");// 管理行政组织

    }
    
    /**
     * Runs before the columns are built. Outside the current list it hides editing and operation
     * controls. A normal list drops the history columns; a history list drops the first-effective
     * and file-status columns and hides the modifier columns. The toolbar is rebuilt on every
     * call.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        if (!isCurrList) { // 当前不是当前列表
            getView().setVisible(false, "deletehisbtn", "confirmchange", "listoperatecol", "hisoperation");
            getView().setVisible(false, "baritemfile", "tblsubmit", "tblaudit", "baritemap", "recordimport", "tblmore");
        }
        if (!isHisListView()) { // 当前列表不是历史版本列表
            Set<String> hisListCols = Sets.newHashSet("hisversion", "bsed", "datastatus", "bsled");
            // The isNotEmpty guard means a column without a field key is never removed, whatever
            // the set holds.
            args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                && hisListCols.contains(item.getListFieldKey()));
        } else { // 当前列表是历史列表
            Set<String> hisListCols = Sets.newHashSet("firstbsed", "filestatus");
            args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                && hisListCols.contains(item.getListFieldKey()));
            // 设置修改人和修改时间列为不可见
            Set<String> unVisibleColumns = Sets.newHashSet("modifytime", "modifier.name");
            // These two columns stay in the list and are only marked not visible, unlike the
            // columns removed above, which are no longer in args at all.
            for (IListColumn listColumn : args.getListColumns()) {
                String listFieldKey = listColumn.getListFieldKey();
                if (unVisibleColumns.contains(listFieldKey)) {
                    listColumn.setVisible(ListVisible.NOT.getVisible());
                }
            }
        }
        // The toolbar rebuild depends on isHisListView, so it must run after the history check,
        // not before.
        createBillListHisBtnBar();
    }
    
    /**
     * Runs the base filter first so its default conditions are already in the list when they are
     * pruned below. The branches then add conditions depending on the page mode and set an
     * order-by only when none is set yet.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        if (qFilters == null) {
            // A null list leaves nothing to adjust, so the default order-by at the end is skipped
            // as well.
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String addPersonFlag = (String)getView().getFormShowParameter().getCustomParam("addPersonFlag");
        // The default HR version filter is removed only on the plain list. History pages and
        // add-person mode keep or replace it in the branches below.
        if (ObjectUtils.isEmpty(customParams.get("isHistoryPage")) && ObjectUtils.isEmpty(addPersonFlag)) {
            BaseDataHisHelper.removeDefaultHRQFilter(getView(), qFilters);
        }
        // In add-person mode, handleQFilterForApprBill swaps the current-version and data-status
        // filters for conditions built by the application service.
        if (ObjectUtils.isNotEmpty(addPersonFlag)) {
            handleQFilterForApprBill(qFilters, customParams);
        }
        logger.info("AdjFileList qFilters is: {}", qFilters);
        // History page, not add-person mode: any current-version filter is dropped and replaced
        // with its opposite, so only non-current versions with status A, B or C that are enabled
        // are listed, sorted by employee number.
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))
            && ObjectUtils.isEmpty(addPersonFlag)) { // 显示删除，作废，失效的过滤
            // 只要是isCurrentVersion的去掉其过滤
            qFilters.removeIf(item -> item.getProperty() != null && "iscurrentversion".equals(item.getProperty()));
            QFilter qFilterStatus = new QFilter("status", "in", Lists.newArrayList("A", "B", "C"));
            QFilter qFilterCurrentVersion = new QFilter("iscurrentversion", "!=", "1");
            qFilters.add(qFilterStatus);
            qFilters.add(qFilterCurrentVersion);
            qFilters.add(new QFilter("enable", "=", "1"));
            event.setOrderBy("employee.empnumber asc,number desc,hisversion desc");
        }

        // A history-version list that was not opened with option "hisversioninfo" lists only
        // enabled rows, newest effective date first, with modify time as a tie-breaker.
        if (isHisListView() && !isFromHisList()) {
            qFilters.add(new QFilter("enable", "=", "1"));
            event.setOrderBy("bsed desc,modifytime desc");
        }

        // 从员工信息核对列表打开时，只显示C、D状态的档案
        if (null != getView().getParentViewNoPlugin() && getView().getParentViewNoPlugin().getEntityId().equals("hbp_empcoordveriflist")) {
            qFilters.add(new QFilter("filestatus", "in", Lists.newArrayList("C", "D")));
        }

        // This fallback applies only when no branch above set an ordering. On the plain list, for
        // example, rows are sorted by the org relation sort code, then by number and version
        // descending.
        if (SWCStringUtils.isEmpty(event.getOrderBy())) {
            event.setOrderBy("empposorgrel.sortcode asc, number desc, hisversion desc");
        }
    }
    
    /**
     * Removes at most one current-version filter and at most one data-status filter.
     * removedFields.add is the last test in each condition, so a property is recorded only after
     * its other checks match; a second matching filter then fails add and stays. Afterwards it
     * appends the service filters for the bill's effective date and org.
     */
    private void handleQFilterForApprBill(List<QFilter> qFilters, Map<String, Object> customParams) {
        Iterator<QFilter> it = qFilters.iterator();
        Set<String> removedFields = new HashSet<>(16);
        while (it.hasNext()) {
            QFilter filter = it.next();
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            if (!NEED_REMOVE_FILTER_FIELDS.contains(property)) {
                continue;
            }
            // Matches only "iscurrentversion = x" where x is null, 1 or true, whether stored as a
            // number, string or boolean, since the value is compared through String.valueOf.
            if ("iscurrentversion".equals(property) && "=".equals(filter.getCP())
                && (null == filter.getValue() || "1".equals(String.valueOf(filter.getValue()))
                    || "true".equals(String.valueOf(filter.getValue())))
                && removedFields.add(property)) {
                it.remove();
            }
            // Matches only an "in" filter whose value is a Set of exactly {"0","1"}. A List value,
            // or a set with a third status, is kept.
            if ("datastatus".equals(property) && "in".equals(filter.getCP()) && (filter.getValue() instanceof Set<?>)
                && ((Set<?>)filter.getValue()).contains("0") && ((Set<?>)filter.getValue()).contains("1")
                && ((Set<?>)filter.getValue()).size() == 2 && removedFields.add(property)) {
                it.remove();
            }
        }
        Object obj = customParams.get("effectiveDate");
        // When no effectiveDate param is given, the current time is used as the effective date.
        Date effectiveDate = new Date();
        if (null != obj) {
            try {
                // The param must be a String in yyyy-MM-dd form; any other type fails the cast
                // before parsing.
                effectiveDate = new SimpleDateFormat("yyyy-MM-dd").parse((String)obj);
            } catch (ParseException exc) {
                logger.error("effectiveDate parse error.", exc);
                // A bad date aborts the whole list query with a business exception instead of
                // quietly using today.
                throw new KDBizException(exc, new ErrorCode("", "effectiveDate parse error."));
            }
        }
        Object apprBillOrgIdStr = customParams.get("apprBillOrgId");
        // A missing org id becomes 0. A present value must be a numeric String, or parseLong
        // throws NumberFormatException.
        long orgId = (apprBillOrgIdStr == null) ? 0L : Long.parseLong((String)apprBillOrgIdStr);
        AdjFileApplicationService service =
            (AdjFileApplicationService) DomainFactory.getInstance(AdjFileApplicationService.class);
        List<QFilter> filterList = service.getAdjFileF7FilterForAdjBillAddPerson(effectiveDate, orgId,
            getCheckRightAppId("0VO5EV13=I9W"));
        // The service filters are appended after the pruning, so they replace the removed version
        // and status conditions rather than sitting beside them.
        qFilters.addAll(filterList);
    }
    
    /**
     * Shapes the common filter panel: on a history page only the data-status column is left, and
     * on a normal list the data-status column is removed. F7 lookup lists are left untouched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // f7弹出列表不处理
        if (listShowParameter.isLookUp()) {
            // F7 lookup lists keep their common filter columns exactly as configured.
            return;
        }
        // 获取到所有的filterColum
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // History page, not add-person mode: every common filter column except data status is
        // removed through the iterator, and the remaining data-status column is trimmed and
        // defaulted.
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage")) && ObjectUtils.isEmpty(customParams.get("addPersonFlag"))) {// 显示删除，作废，失效的列表
            if (commonFilterColumnList != null) {
                Iterator<FilterColumn> iterator = commonFilterColumnList.iterator();
                while (iterator.hasNext()) {
                    FilterColumn filterColumn = iterator.next();
                    if (filterColumn != null && !"datastatus".equals(filterColumn.getFieldName())) {
                        iterator.remove();
                    }
                    if (filterColumn != null && "datastatus".equals(filterColumn.getFieldName())) {
                        List<ComboItem> comboItems = ((CommonFilterColumn)filterColumn).getComboItems();
                        // 数据状态的非修改状态去掉
                        comboItems.removeIf(item -> item.getValue().equals("-3"));
                        List<ComboItem> newComboItems = new ArrayList<>();
                        List<String> dataStatusList = Lists.newArrayList("0", "1", "-2");
                        // Rebuilds the options in the order of dataStatusList, not the original
                        // order. For example, options [-2, 0, 1, -3] become [0, 1, -2], and any
                        // value outside those three is dropped.
                        for (String dataStatus : dataStatusList) {
                            for (ComboItem comboItem : comboItems) {
                                if (dataStatus.equals(comboItem.getValue())) {
                                    newComboItems.add(comboItem);
                                }
                            }
                        }
                        ((CommonFilterColumn)filterColumn).setComboItems(newComboItems);
                        // 默认勾选为原始
                        filterColumn.setDefaultValues(new Object[] {"0", "1"});
                    }
                }
            }
        } else {
            // Off the history page, a history-version list keeps its data-status filter, and every
            // other list drops it.
            if (!isHisListView()) {
                if (commonFilterColumnList != null) {
                    commonFilterColumnList.removeIf(
                        filterColumn -> filterColumn != null && "datastatus".equals(
                            filterColumn.getFieldName()));
                }
            }
        }
    }
    
    /**
     * Adds query conditions when a common filter column is applied. Unlike the F7 hook, it returns
     * before calling super on lookup lists, so the base handling is skipped there too.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // f7弹出列表不处理
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();// 字段名
        List<QFilter> filters = args.getQFilters();// 查询条件集合
        switch (fieldName) {
            case "empgroup.name":// 人员组
                // empGroupId 根据当前人员组权限过滤的
                QFilter empGroupFilter = new QFilter("id", "in",
                    SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm"));
                // Limits the person-group filter to ids returned by the helper for app "hcdm".
                filters.add(empGroupFilter);
                break;
            case "stdscm.name":// 调薪方案
                // Permission orgs are fetched here only for the scheme column; addBaseOrgFilter
                // skips adding filters when the user has all-org permission.
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                    getCheckRightAppId("0VO5EV13=I9W"), "hcdm_adjfileinfo",
                    "47150e89000000ac");
                // 过滤调薪方案
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            default:
                break;
        }
    }
    
    /**
     * Narrows the F7 choices of the filter panel per field. Permission orgs are fetched once up
     * front and shared by the scheme, job and structure cases; other fields do not use them.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();// 字段名
        List<QFilter> filters = args.getQfilters();// 查询条件集合
        String checkRightAppId = getCheckRightAppId("0VO5EV13=I9W");
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,
            "hcdm_adjfileinfo", "47150e89000000ac");
        switch (fieldName) {
            case "empgroup.name":// 人员组
                // empGroupId 根据当前人员组权限过滤的
                QFilter empGroupFilter = new QFilter("id", "in",
                    SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm"));
                filters.add(empGroupFilter);
                break;
            case "stdscm.name": // 调薪方案
                // 过滤调薪方案
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            case "job.name":// 职位
                // 过滤职位
                addBaseOrgFilter(filters, permOrgs, "hbjm_jobhr");
                break;
            case "salaystructure.name":// 薪资结构
                // 过滤薪资结构
                addBaseOrgFilter(filters, permOrgs, "hcdm_salaystructure");
                break;
            case "empposorgrel.company.name": {// 法人组织
                // The company F7 is limited by the data rule on the manageadminorg property for
                // the current user. When the helper returns null, no condition is added.
                QFilter adminorgQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(), checkRightAppId,
                        "hcdm_adjfileinfo", "manageadminorg",
                        "47150e89000000ac");
                if (adminorgQFilter != null) {
                    logger.debug("open company permQFilter is {}", JSON.toJSONString(adminorgQFilter));
                    filters.add(adminorgQFilter);
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Does nothing when permOrgs is null or the user has all-org permission. Otherwise it appends
     * the helper's base-org filters for the given entity, and a null result adds nothing.
     */
    private void addBaseOrgFilter(List<QFilter> filters, HasPermOrgResult permOrgs, String entityName) {
        if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
            List<QFilter> baseOrgFilters = SalaryAdjFileServiceHelper.getBaseOrgFilters(permOrgs, entityName);
            if (null != baseOrgFilters) {
                filters.addAll(baseOrgFilters);
            }
        }
    }

    private boolean isHisListView() {
        return BaseDataHisHelper.isHisList(this.getView());
    }
    
    /**
     * Handles only btnok, and only when the parent view is the apply bill (hcdm_applybill). The
     * selected file ids are checked for certificate rules, and the click is cancelled when the
     * verify helper returns true.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok": {
                    IFormView parentView = this.getView().getParentViewNoPlugin();
                    if (parentView != null && SWCStringUtils.equals("hcdm_applybill", parentView.getEntityId())) {
                        //选择的档案集合
                        ListSelectedRowCollection selectedRows = getSelectedRows();
                        // Casts each primary key to Long, so the list's primary keys must be Long
                        // values.
                        List<Long> fileIds = selectedRows.stream().map(o1 -> (Long)o1.getPrimaryKeyValue()).collect(Collectors.toList());
                        if(AdjFileCertCommonHelper.verifyExistFileNew(fileIds,getView(),AdjFileCertSceneEnum.HCDM_APPLYBILL_ADD_ADJFILE)){
                            evt.setCancel(true);
                        }
                    }
                    break;
            }
            default:
                break;
        }
    }

    /**
     * On a history list, every operation except export, export record, refresh, close and any key
     * containing "ext" is cancelled before the switch runs. For example, "abc_ext_op" passes and
     * "audit" is cancelled. Otherwise the switch routes the operation to its pre-check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        boolean isHisList = isHisListView();
        // 历史列表允许的操作
        List<String> hisOpList = new ArrayList<>(4);
        hisOpList.add("export_from_list_hr");
        hisOpList.add("show_export_record_hr");
        hisOpList.add("refresh");
        hisOpList.add("close");
        // The early return keeps a cancelled history-list operation from reaching the
        // per-operation pre-checks below.
        if (isHisList && !hisOpList.contains(operateKey) && !operateKey.contains("ext")) { // 历史列表只允许导出、刷新、退出及扩展操作
            args.setCancel(true);
            return;
        }
        switch (operateKey) {
            case "unable":
                beforeUnable(args);
                break;
            case "donothing_effect":
                beforeAgainEffect(args);
                break;
            case "abandon":
                // Abandon needs no confirmation; it only gets a unique key, which clearCache reads
                // afterwards.
                setUniqueKey(formOperate);
                break;
            case "audit":
                // The check is skipped if the base class or an earlier step already cancelled the
                // operation.
                if (!args.isCancel()) {
                    ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
                    if (selectedRows.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_37",
                            "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
                    QFilter filter = new QFilter("id", "in", selectedRows.stream()
                        .map(row->row.getPrimaryKeyValue()).collect(Collectors.toList()));
                    QFilter[]  filters = {filter};
                    // Loads the employee's global person id for each selected file; only files the
                    // query finds contribute an id.
                    DynamicObject[] adjFileDys = serviceHelper.queryOriginalArray("employee,employee.id,employee.globalperson.id", filters);
                    List<Long> globalPersonIds = new ArrayList<>(10);
                    for (DynamicObject adjFileDy : adjFileDys) {
                        globalPersonIds.add(adjFileDy.getLong("employee.globalperson.id"));
                    }
                    Map<String, Object> veryfiResult = AdjFileCertCommonHelper.verifyCertByGlobalPersonIds(globalPersonIds);
                    String message = (String)veryfiResult.get("message");
                    // The result map carries "message" at the top level and "showMessageType"
                    // inside the nested "msg" map. Type "1" with a non-empty message cancels the
                    // audit and opens the forbidden notice form.
                    String showMessageType = (String)((Map)veryfiResult.get("msg")).get("showMessageType");
                    if ("1".equals(showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                        args.setCancel(true);
                        getView().showForm(
                            HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(),
                                null, null));
                    }
                }
                if (!args.isCancel()) {
                    // The unique key is set only if the audit is still going ahead, so a cancelled
                    // audit leaves no key for clearCache.
                    setUniqueKey(formOperate);
                }
                break;
            case "donothing_new_primary":
                // Nothing to check before adding; afterDoOperation opens the add-new page for this
                // key.
                break;
            case "record_importdata_hr":
            case "show_record_importdata_hr": {
                    Long userId = RequestContext.get().getCurrUserId();
                    boolean superUser = SWCPermissionServiceHelper.isSuperUser();
                    // Both import operations are allowed for super users, or for users holding
                    // this permission item in hcdm_adjfileinfo under the resolved app id; anyone
                    // else gets an error and a cancel.
                    boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, getCheckRightAppId("0VO5EV13=I9W"), "hcdm_adjfileinfo", "HRQXX2610");
                    if (!superUser && !hasPermByPermItemNum) {
                        String msg = ResManager.loadKDString("无“定调薪信息”的“导入”权限，请联系管理员。", "AdjFileList_11", "swc-hcdm-formplugin");
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                    }
                }
                    break;
            default:
                break;
        }
    }

    /**
     * Reacts to finished operations: opens the add page, refreshes the list, clears the cache
     * keyed by the operation's unique key, and shows certificate warnings after audit and
     * re-effect.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate)args.getSource();
        // The list control key billlistap is assumed to exist on this form; the cast would fail
        // otherwise.
        BillList list = (BillList)this.getControl("billlistap");
        switch (operateKey) {
            case "donothing_new_primary":// 新增
                openAddNewPage();
                break;
            case "unable":// 失效
                clearCache(args, list);
                break;
            case "abandon":// 作废
                clearCache(args, list);
                break;
            case "audit":// 审核
                clearCache(args, list);
                // After an audit, certificate warnings or errors are shown for the same fixed app
                // id and entity used in the pre-checks.
                SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W", "hcdm_adjfileinfo", getView());
                break;
            case "donothing_effect":// 再生效
                list.refresh();
                SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W", "hcdm_adjfileinfo", getView());
                break;
            case "delete":// 删除
                list.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the list and clears the selection, then clears the SWCAppCache entry named by the
     * option's "uniqueKey" variable that setUniqueKey stored. Removing the variable means a reused
     * option does not clear the cache again. A missing or blank key clears nothing.
     */
    private void clearCache(AfterDoOperationEventArgs args, BillList list) {
        list.refresh();
        IListView view = (IListView) this.getView();
        view.clearSelection();
        FormOperate formOperate = (FormOperate)args.getSource();
        Map<String, String> variables = formOperate.getOption().getVariables();
        String uniqueKey;
        if (!CollectionUtils.isEmpty(variables) && ((uniqueKey = variables.get("uniqueKey")) != null)
            && (uniqueKey.trim().length() != 0)) {
            SWCAppCache.get(uniqueKey).clear();
            variables.remove("uniqueKey");
        }
    }
    
    /**
     * Only clicks on the number column are handled; the other hyperlink columns keep the default
     * behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();// 获取点击的列
        switch (colKey) {
            case "number": // 点击编号列
                clickNumber(args);
                break;
            default:
                break;
        }
    }

    /**
     * Handles dialog returns. The add page returns the new file id as a Long: the list refreshes
     * and the file opens. A non-Long value or 0 is ignored. The two date dialogs go to
     * confirmToInvokeOp.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();// 获取弹出页面返回的id
        switch (actionId) {
            case CLOSECALLBACKID_ADDNEW:
                Object fileId = event.getReturnData();
                if ((fileId instanceof Long) && (!fileId.equals(0L))) {// 获取新打开页面返回的 fileId 刷新列表
                    getView().invokeOperation("refresh");
                    openSalaryAdjFile((Long)fileId);
                }
                break;
            case ACTION_ID_BSLEDCONFIRM:
                confirmToInvokeOp(event, ACTION_ID_BSLEDCONFIRM);
                break;
            case ACTION_ID_AGAIN_EFFECTCONFIRM:
                confirmToInvokeOp(event, ACTION_ID_AGAIN_EFFECTCONFIRM);
                break;
            case CLOSECALLBACKID_VIEW:
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // A key like "addcertto500" yields 500 from the text after the marker. A non-numeric
        // suffix throws NumberFormatException, and a key ending in the marker has no second part,
        // so index 1 is out of range.
        if (itemKey.contains("addcertto")) {
            int num = Integer.parseInt(itemKey.split("addcertto")[1]);
            addCertToNum(num);
        }

        // Opens the import-record list as a tree list in a new main tab, with deletion allowed
        // through the isShowDelete param.
        if ("recordimport".equalsIgnoreCase(itemKey)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("hcdm_decadjrecord_adj_lay");
            listShowParameter.setFormId("hsbp_adminorgtreelist");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //是否显示删除按钮
            listShowParameter.setCustomParam("isShowDelete",Boolean.TRUE);
            getView().showForm(listShowParameter);
        }
    }

    /**
     * Counts the existing hcdm_certdetail rows, then sends ids total+1 through num to updateCert
     * in batches of at most 4000. For example, with total 0 and num 9000 the batches are 4000,
     * 4000 and 1000. When num is not above total, nothing is sent.
     */
    private void addCertToNum(int num) {
        List<Long> requireCertIds3 = new ArrayList<>(16);
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper("hcdm_certdetail");
        int total = certHelper.count(new QFilter[0]);
        for (int i = total + 1; i <= num; i++) {
            requireCertIds3.add(Long.parseLong(String.valueOf(i)));
            // 每4000条提交一次
            if (requireCertIds3.size() >= 4000 || i == num) {
                // A copy is passed because the batch list is cleared and reused right after the
                // call.
                SWCCertCommonHelper.updateCert("0VO5EV13=I9W","hcdm_adjfileinfo",new ArrayList<>(requireCertIds3));
                requireCertIds3.clear();
            }
        }
    }
    
    /**
     * Acts only when the dialog returned a Date; any other return value, such as null, leaves the
     * operation undone. It sets the after-confirm flag and the formatted date variable, then
     * re-invokes the operation, which the matching before-handler now lets through.
     */
    private void confirmToInvokeOp(ClosedCallBackEvent event, String confirmName) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Date) {
            Date date = (Date)returnData;
            String dateStr = "";
            if (null != date) {
                dateStr = SWCDateTimeUtils.formatDate(date);
            }
            OperateOption op = OperateOption.create();
            if (StringUtils.equals(confirmName, ACTION_ID_BSLEDCONFIRM)) {
                op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                if (StringUtils.isNotBlank(dateStr)) {
                    op.setVariableValue("var_bsled", dateStr);
                }
                getView().invokeOperation("unable", op);
            } else if (StringUtils.equals(confirmName, ACTION_ID_AGAIN_EFFECTCONFIRM)) {
                op.setVariableValue(OPPARAM_AGAIN_EFFECT_AFTERCONFIRM, "true");
                if (StringUtils.isNotBlank(dateStr)) {
                    op.setVariableValue("var_bsed", dateStr);
                }
                getView().invokeOperation("donothing_effect", op);
            }
        }
    }
    
    /**
     * Called twice per expiry. On the first call there is no flag on the option, so the operation
     * is cancelled and the expiry-date dialog opens. On the second call, after confirmToInvokeOp,
     * the flag is present and only the unique key for clearCache is set.
     */
    private void beforeUnable(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> confirm = new RefObject<>();
        OperateOption option = formOperate.getOption();
        if (!option.tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            String caption = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护弹框", "AdjFileList_2", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]));
            String title = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护", "AdjFileList_3", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]));
            String dateCaption = ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin",
                new Object[0]);
            String content = ResManager.loadKDString("档案到失效日期后，将自动失效且不再使用该档案的数据。", "AdjFileList_0",
                "swc-hcdm-formplugin", new Object[0]);
            // 不限制最小日期
            String minDate = "";
            FormShowParameter bsledConfirmFormShowParameter = SWCShowFormServiceHelper.getDateConfirmFormShowParameter(
                caption, content, true, new CloseCallBack(this, ACTION_ID_BSLEDCONFIRM), title, dateCaption, minDate);
            getView().showForm(bsledConfirmFormShowParameter);
        } else {
            setUniqueKey(formOperate);
        }
    }
    
    /**
     * Works like beforeUnable for re-effect: without the flag the operation is cancelled and the
     * effective-date dialog opens. With the flag nothing further is set, and afterDoOperation only
     * refreshes the list for this operation.
     */
    private void beforeAgainEffect(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> confirm = new RefObject<>();
        OperateOption option = formOperate.getOption();
        if (!option.tryGetVariableValue(OPPARAM_AGAIN_EFFECT_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            String caption = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护弹框", "AdjFileList_2", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]));
            String title = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护", "AdjFileList_3", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]));
            String dateCaption = ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin",
                new Object[0]);
            String content = ResManager.loadKDString("档案到生效日期后，将自动生效且可使用该档案的数据。", "AdjFileList_1",
                "swc-hcdm-formplugin", new Object[0]);
            // 不限制最小日期
            String minDate = "";
            FormShowParameter bsledConfirmFormShowParameter = SWCShowFormServiceHelper.getDateConfirmFormShowParameter(
                caption, content, true, new CloseCallBack(this, ACTION_ID_AGAIN_EFFECTCONFIRM), title, dateCaption, minDate);
            getView().showForm(bsledConfirmFormShowParameter);
        }
    }
    
    /**
     * Replaces the default hyperlink action by opening the file view for the list's focused row,
     * whose primary key is cast to Long.
     */
    private void clickNumber(HyperLinkClickArgs args) {
        // 取消默认事件
        args.setCancel(true);
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long)list.getFocusRowPkId();
        openSalaryAdjFile(pkId);
    }

    /**
     * Opens the file view in a new main tab with the file id, status, main entity and history mode
     * as custom params. A history page passes its flag on; otherwise the record is loaded and
     * flagged as history when it is not the current version.
     */
    private void openSalaryAdjFile(Long pkId) {
        
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcdm_adjsalaryfileview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(pkId));// 档案id
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))) {
            showParameter.setCustomParam("isHistoryPage", customParams.get("isHistoryPage"));
        } else {
            // 通过id去查询
            DynamicObject dynamicObject = new SWCDataServiceHelper("hcdm_adjfileinfo")
                    .queryOne("id,iscurrentversion", pkId);
            if (!dynamicObject.getBoolean("iscurrentversion")) {
                showParameter.setCustomParam("isHistoryPage", "true");
            }
        }

        // 根据fileId获取status传到子页面取判断跟显示
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatusByFileId(String.valueOf(pkId));
        showParameter.setCustomParam("status", adjFileStatu);// 档案状态

        showParameter.setCustomParam("isFromAdjFIle","true");// 从档案列表弹出

        // 主实体编码及数据id
        showParameter.setCustomParam("mainEntityNumber", "hcdm_adjfileinfo");
        showParameter.setCustomParam("mainDataId", String.valueOf(pkId));
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_VIEW));
        // The page id is the list page id followed by the pk, for example "p1" and 42 give "p142",
        // so the same file opened twice from this list gets the same page id.
        showParameter.setPageId(getView().getPageId() + pkId);// 打开页面id
        String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(pkId);
        if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
            showParameter.setCaption(adjFileCaption);
        }
        getView().showForm(showParameter);

    }

    /**
     * Opens the record form as an 890x508 modal in add-new state with its own permission item. The
     * close callback returns the new id to closedCallBack.
     */
    private void openAddNewPage() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcdm_adjfileinfo");
        StyleCss css = new StyleCss();
        css.setWidth("890px");
        css.setHeight("508px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);// 模态
        showParameter.setStatus(OperationStatus.ADDNEW);// 以新增状态打开
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_ADDNEW));
        showParameter.setCustomParam("customHREntityNumber", "hcdm_adjfileinfo");
        showParameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        getView().showForm(showParameter);
    }

    /**
     * 处理整个列表的缓存问题
     */
    private void setUniqueKey(FormOperate formOperate) {
        // The key is the page id plus a random UUID, so every call stores a new key. The null
        // guard on the variables below only serves the logging.
        OperateOption operateOption = formOperate.getOption();
        String uniqueKey = getView().getPageId() + UUID.randomUUID().toString();
        operateOption.setVariableValue("uniqueKey", uniqueKey);
        Map<String, String> variables = operateOption.getVariables();
        variables = variables == null ? new HashMap<>(0) : variables;
        logger.info("AdjFileList.setUniqueKey: the variables is {}", variables.toString());
        logger.info("AdjFileList.setUniqueKey: the blsed value is {}, and the uniqueKey is {}", variables.get("var_bsled"),
                variables.get("uniqueKey"));
    }

    /**
     * Opens the exported workbook, hides every column on the first sheet whose header in row 0
     * equals the localized employee-number title, and writes the workbook back over the same file.
     * Any failure, including reading a non-text header cell, is logged and rethrown as a business
     * exception.
     */
    public void afterExportFile(ExportFileEvent event) {
        File file = event.getFile();
        if (file != null) {
            List<String> hiddenCloumnList =
                    Lists.newArrayList(ResManager.loadKDString("人员.工号", "AdjFileList_6", "swc-hcdm-formplugin"));
            try(FileInputStream fis = new FileInputStream(file); Workbook wb = new XSSFWorkbook(fis)) {
                Sheet sheet = wb.getSheetAt(0);
                Row titleRow = sheet.getRow(0);
                // getLastCellNum is one past the last cell index, so the loop covers every header
                // position, including gaps.
                int cellNum = titleRow.getLastCellNum();
                List<Integer> hiddenColumnList = new ArrayList<>();
                for (int i = 0; i < cellNum; i++) {
                    // CREATE_NULL_AS_BLANK returns a blank cell for a gap, so reading it gives an
                    // empty string instead of a null cell.
                    Cell cell = titleRow.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    String titleValue = cell.getStringCellValue();
                    // With the single title in the list, allMatch is true exactly when the header
                    // equals that title.
                    Boolean isMatch = hiddenCloumnList.stream().allMatch(obj -> obj.equals(titleValue));
                    if (isMatch) {
                        hiddenColumnList.add(i);
                    }
                }
                for (Integer i : hiddenColumnList) {
                    sheet.setColumnHidden(i, true);
                }
                // The output stream opens on the same file only after the workbook has been fully
                // read into memory.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e, new ErrorCode("", "afterExportFile error"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置隐藏的控件
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage")) && ObjectUtils.isEmpty(customParams.get("addPersonFlag"))) {
            getView().setVisible(false, "schemefilterview");
            getView().setVisible(false, "tblnew", "tblsubmit", "tblaudit", "bar_import", "tbldel", "baritemap2",
                "tblrefresh", "tblclose", "revisionrecord", "recordimport");
        }

    }

    /**
     * The option param defaults to an empty string, so a missing value simply returns false.
     */
    private boolean isFromHisList() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String option = MapUtils.getString(customParams, "option", "");
        return "hisversioninfo".equals(option);
    }

    /**
     * Always deletes the "confrimchange" control. On a history list it hides the standard refresh
     * and close buttons, deletes the buttons it may have added before, and adds export (only when
     * opened with option hisversioninfo), refresh and close. Deleting first leaves one copy of
     * each key when this runs again.
     */
    private void createBillListHisBtnBar() {
        IFormView view = getView();
        boolean isHisList = isHisListView();

        Container toolBar = (Container)view.getControl("toolbarap");
        if (toolBar == null) {
            return;
        }
        toolBar.deleteControls(new String[] {"confrimchange"});
        if (isHisList) {
            toolBar = (Container)view.getControl("toolbarap");
            if (toolBar == null) {
                return;
            }
            getView().setVisible(false, "tblrefresh", "tblclose");
            toolBar.deleteControls(new String[] {"tblsubmit", "tblaudit", "tblrefreshhis", "tblclosehis",
                    "export_from_list_hr", "show_export_record_hr", "baritemap_refresh", "tblclosehisnew"});
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
            if (isFromHisList()) {
                genExportBtn(items);
            }
            genRefreshBtn(items);
            genCloseBtn(items);
            toolBar.addControls(items);
        }
    }

    /**
     * The operation keys match the export keys that beforeDoOperation lets through on a history
     * list.
     */
    private void genExportBtn(List<Map<String, Object>> items) {
        // 按钮1：导出数据
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("export_from_list_hr");
        confirmChangeBtn
            .setName(new LocaleString(ResManager.loadKDString("导出数据", "AdjFileList_12", "swc-hcdm-formplugin")));
        confirmChangeBtn.setOperationKey("export_from_list_hr");
        items.add(confirmChangeBtn.createControl());
        // 按钮2：查看导出记录
        BarItemAp exportdetailsBtn = new BarItemAp();
        exportdetailsBtn.setKey("show_export_record_hr");
        exportdetailsBtn.setName(
            new LocaleString(ResManager.loadKDString("查看导出记录", "AdjFileList_13", "swc-hcdm-formplugin")));
        exportdetailsBtn.setOperationKey("show_export_record_hr");
        items.add(exportdetailsBtn.createControl());
    }

    private void genRefreshBtn(List<Map<String, Object>> items) {
        // 按钮：刷新
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "AdjFileList_9", "swc-hcdm-formplugin")));
        // Bound to the "refresh" operation, which beforeDoOperation allows on a history list.
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }

    private void genCloseBtn(List<Map<String, Object>> items) {
        // 按钮：退出
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "AdjFileList_10", "swc-hcdm-formplugin")));
        // Bound to the "close" operation, which is also on the history-list allow list.
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }
    
    /**
     * Replaces the data provider with a subclass that makes isOnlyPK4SelectedAllRows return true;
     * all other provider behaviour is inherited unchanged.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        args.setListDataProvider(new ListDataProvider() {
                protected boolean isOnlyPK4SelectedAllRows() {
                    return true;
                }
            });
    }

    /**
     * 列表双击事件
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // MapUtils.getBoolean falls back to false when isFromBatchSet is missing. When the flag is
        // set, a string "true" is stored under "listRowDoubleClick" in the page cache; nothing
        // here removes it.
        super.listRowDoubleClick(evt);

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean isFromBatchSet = MapUtils.getBoolean(customParams, "isFromBatchSet", Boolean.FALSE);
        if (isFromBatchSet) {
            // 在pageCache中标记已双击行
            getPageCache().put("listRowDoubleClick", "true");
        }
    }

}
