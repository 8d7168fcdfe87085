/*
 * Runs the stdscm list page. It orders rows, narrows F7 filter choices by permission organisation
 * and country, and fills a dimension-name column on export. It also turns hyperlinks on related
 * names into filtered list pages: billListHyperLinkClick picks a handler by field name, and each
 * handler cancels the default link and reloads the full record through getStdscmData. The handler
 * then collects the linked records' numbers and names and opens the target list in a new main tab
 * with them under the "filterColumnParam" custom parameter. SalaryStructureListPlugin reads that
 * parameter back to preset its fast filters.
 */
package kd.swc.hcdm.formplugin.stdscm;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hcdm.business.domain.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @description: 列表插件
 */
public final class StdScmList extends SWCDataBaseList implements HRExportPlugin {

    /**
     * Logs the F7 filter list before and after filterContainerBeforeF7Select adds its conditions,
     * together with the permission organisations it read.
     */
    private static final Log logger = LogFactory.getLog(StdScmList.class);

    @Override
    public void registerListener(EventObject object) {
        // Calls the parent first, then adds an item click listener for the tblcopy toolbar item.
        super.registerListener(object);
        // 注册复制监听
        addItemClickListeners("tblcopy");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate so its key can be compared; only the copy
        // operation is handled here.
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if ("copy".equals(formOperate.getOperateKey())) {
            Object[] pkValues = listSelectedData.getPrimaryKeyValues();
            // With more than one row selected, the method returns before reading any key, so the
            // steps below only see the key of a single selected row.
            if (pkValues.length > 1) {
                return;
            }
            // Going through String.valueOf before Long.valueOf accepts a key held as a Long, an
            // Integer or a digit string alike.
            Long enrollId = Long.valueOf(String.valueOf(pkValues[0]));
            setCopyData(enrollId);
        }
    }

    private void setCopyData(Long enrollId) {

    }

    /**
     * Not marked as an override. Reads the clicked row's header key, its entry key and the list's
     * bill form id, then dispatches on the clicked field name; field names not listed reach
     * default and are left untouched.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        String fieldName = hyperLinkClickEvent.getFieldName();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        String billFormId = ((ListView) this.getView()).getBillFormId();
        switch (fieldName) {
            case "salarystandard_name":
                openSalaryStandardPage(args, primaryKeyValue, entryPrimaryKeyValue, billFormId);
                break;
            case "coefficienttab_name":
                openCoefficientTabPage(args, primaryKeyValue, billFormId);
                break;
            case "coefficienttabent_name":
            // Both field names go to the same handler, which reads the coefficient tables of the
            // clicked entry row.
            case "stdscmcoetab_name":
                openCoefficientTabEntPage(args, primaryKeyValue, entryPrimaryKeyValue, billFormId);
                break;
            case "salaystructure_name":
                openSalayStructurePage(args, primaryKeyValue, entryPrimaryKeyValue, billFormId);
                break;
            default:
                break;
        }
    }

    private void openSalayStructurePage(HyperLinkClickArgs args, Object primaryKeyValue, Object entryPrimaryKeyValue, String billFormId) {
        // Cancelling first stops the default hyperlink action, so only the list opened below
        // appears.
        args.setCancel(true);
        DynamicObject object = getStdscmData(primaryKeyValue, billFormId);
        // salaystructure is a multi-select base data field; each row's fbasedataid_id is the id of
        // one linked salary structure.
        MulBasedataDynamicObjectCollection salaryStructureObjects = (MulBasedataDynamicObjectCollection) object.get("salaystructure");
        List<Long> salaryStructureIdList = salaryStructureObjects.stream().map(i -> i.getLong("fbasedataid_id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "in", salaryStructureIdList);
        // Only number and name are read. For ids 11 and 12 this yields two records, and numbers
        // and names are built from the same array, so index i in both lists refers to the same
        // structure.
        DynamicObject[] dynamicObjects = helper.query("number,name", new QFilter[]{qFilter});

        Map<String, List<String>> filterColumnParamMap = new HashMap<>(2);
        List<String> numbers = Arrays.stream(dynamicObjects).map(i -> i.getString("number")).collect(Collectors.toList());
        List<String> names = Arrays.stream(dynamicObjects).map(i -> i.getString("name")).collect(Collectors.toList());
        // The keys match the fast filter field names that SalaryStructureListPlugin looks up, and
        // the values are lists because that plugin casts each value to List<String>.
        filterColumnParamMap.put("number", numbers);
        filterColumnParamMap.put("name", names);
        // Records on this page's own show parameter which link field was just handled here.
        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "salaystructure_name");
        this.openSalayStructure(salaryStructureIdList.toArray(new Long[salaryStructureIdList.size()]), filterColumnParamMap);
    }

    private void openCoefficientTabEntPage(HyperLinkClickArgs args, Object primaryKeyValue, Object entryPrimaryKeyValue, String billFormId) {
        args.setCancel(true);
        // Reloads the whole stdscm record so its entry rows and their coefficient tables can be
        // walked.
        DynamicObject object = getStdscmData(primaryKeyValue, billFormId);
        if (!SWCBaseUtils.isEmpty(object)) {
            DynamicObjectCollection dys = object.getDynamicObjectCollection("entryentity");
            if (dys != null && dys.size() > 0) {
                for (DynamicObject dy : dys) {
                    // The clicked entry is found by comparing each entry's string id with the
                    // clicked row's entry key; every entry is checked, and a matching entry with
                    // no coefficient tables is skipped without opening anything.
                    if (entryPrimaryKeyValue.toString().equals(dy.getString("id"))) {
                        DynamicObjectCollection coeTab = dy.getDynamicObjectCollection("stdscmcoetab");
                        if (CollectionUtils.isEmpty(coeTab)) {
                            continue;
                        }
                        List<String> numbers = new ArrayList<>(10);
                        List<String> names = new ArrayList<>(10);
                        List<Long> tableIds = new ArrayList<>(10);
                        for (DynamicObject dynamicObject : coeTab) {
                            numbers.add(dynamicObject.getString("fbasedataid.number"));
                            names.add(dynamicObject.getString("fbasedataid.name"));
                            tableIds.add(dynamicObject.getLong("fbasedataid.id"));
                        }
                        Map<String, Object> filterColumnParamMap = new HashMap<>(2);
                        // Here the number and name lists are stored as JSON array strings rather
                        // than as lists, so a two-table entry sends a value such as ["N1","N2"]
                        // under number.
                        filterColumnParamMap.put("number", JSON.toJSONString(numbers));
                        filterColumnParamMap.put("name", JSON.toJSONString(names));
                        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "coefficienttabent_name");
                        // The ids only feed the status check in opencoefficient; the opened list
                        // receives just the number and name parameters.
                        opencoefficient(tableIds, filterColumnParamMap);
                    }
                }
            }

        }
    }

    private void openCoefficientTabPage(HyperLinkClickArgs args, Object primaryKeyValue, String billFormId) {
        args.setCancel(true);
        DynamicObject object = getStdscmData(primaryKeyValue, billFormId);
        // The header-level coefficienttab field is a single base data object, so one number, one
        // name and a one-element id list are passed on.
        DynamicObject coefficientObject = object.getDynamicObject("coefficienttab");
        Map<String, Object> filterColumnParamMap = new HashMap<>(2);
        String number = coefficientObject.getString("number");
        String name = coefficientObject.getString("name");
        filterColumnParamMap.put("number", number);
        filterColumnParamMap.put("name", name);
        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "coefficienttab_name");
        opencoefficient(Collections.singletonList(coefficientObject.getLong("id")), filterColumnParamMap);
    }

    private void openSalaryStandardPage(HyperLinkClickArgs args, Object primaryKeyValue, Object entryPrimaryKeyValue, String billFormId) {
        args.setCancel(true);
        DynamicObject object = getStdscmData(primaryKeyValue, billFormId);
        if (!SWCBaseUtils.isEmpty(object)) {
            DynamicObjectCollection dys = object.getDynamicObjectCollection("entryentity");
            if (dys != null && dys.size() > 0) {
                for (DynamicObject dy : dys) {
                    // As in openCoefficientTabEntPage, the matching entry is found by its id; its
                    // salary standard gives the row to preselect and the plain string number and
                    // name for the filter parameter.
                    if (entryPrimaryKeyValue.toString().equals(dy.getString("id"))) {
                        DynamicObject salarystandardObject = dy.getDynamicObject("salarystandard");
                        Long pkId = salarystandardObject.getLong("id");
                        Map<String, String> filterColumnParamMap = new HashMap<>(2);
                        String number = salarystandardObject.getString("number");
                        String name = salarystandardObject.getString("name");
                        filterColumnParamMap.put("number", number);
                        filterColumnParamMap.put("name", name);
                        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "salarystandard_name");
                        openSalarystandard(pkId, filterColumnParamMap);
                    }
                }
            }

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
        // Sorts headers by id descending and, within one header, entry rows by seq ascending, so
        // the entries of one record stay in entry order.
        setfilterevent.setOrderBy("id desc,entryentity.seq asc");
    }

    private DynamicObject getStdscmData(Object primaryKeyValue, String billFormId) {
        IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(primaryKeyValue.toString()));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        // When the page cache holds a createOrg value, the id filter is ANDed with the hcdm_stdscm
        // base data filter for that organisation, so a record outside that organisation's base
        // data is not found; with no cached value only the id is matched.
        String createOrg = this.getPageCache().get("createOrg");
        if (SWCStringUtils.isNotEmpty(createOrg)) {
            long orgID = Long.parseLong(createOrg);
            QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgID);
            idFilter.and(qFilter);
        }
        // Selects the properties SWCEntityServiceHelper lists for hcdm_stdscm; the link handlers
        // read entryentity, salaystructure and coefficienttab from the result.
        String selectFields = SWCEntityServiceHelper.getSelectProperties("hcdm_stdscm");
        return helper.queryOne(selectFields, new QFilter[]{idFilter});
    }

    /**
     * 打开薪酬标准表
     */
    private void openSalarystandard(Long pkId, Map<String, String> filterColumnParamMap) {
        ListShowParameter salarystandard = new ListShowParameter();
        salarystandard.setBillFormId("hcdm_salarystandard");
        salarystandard.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null pkId opens the list without a preselected row; the filter parameter is passed
        // either way.
        if (pkId != null) {
            salarystandard.setSelectedRow(pkId);
        }
        salarystandard.setCustomParam("filterColumnParam", filterColumnParamMap);
        this.getView().showForm(salarystandard);
    }

    /**
     * 打开系数表
     */
    private void opencoefficient(List<Long> tableIds, Map<String, Object> filterColumnParamMap) {
        // The status check comes first: an empty message opens the coefficient table list in a new
        // main tab with the filter parameter, otherwise the message is shown as an error
        // notification and no page opens.
        String errMsg = CoefficientTabServiceHelper.getStatusErrorMsgByPkId(tableIds);
        if (SWCStringUtils.isEmpty(errMsg)) {
            ListShowParameter coefficienttab = new ListShowParameter();
            coefficienttab.setBillFormId("hcdm_coefficienttab");
            coefficienttab.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            coefficienttab.setCustomParam("filterColumnParam", filterColumnParamMap);
            this.getView().showForm(coefficienttab);
        } else {
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 打开薪资结构
     */
    private void openSalayStructure(Long[] tableIds, Map<String, List<String>> filterColumnParamMap) {
        ListShowParameter coefficienttab = new ListShowParameter();
        coefficienttab.setBillFormId("hcdm_salaystructure");
        coefficienttab.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // All linked structure ids are preselected, and SalaryStructureListPlugin turns the number
        // and name lists into fast filter defaults.
        coefficienttab.setSelectedRows(tableIds);
        coefficienttab.setCustomParam("filterColumnParam", filterColumnParamMap);
        this.getView().showForm(coefficienttab);
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQfilters();
        // Permission organisations and the country set are read for the same app id, entity and
        // permission item on every F7 selection, whichever field was clicked.
        String checkRightAppId = getCheckRightAppId("0VO5EV13=I9W");
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hcdm_stdscm", "47150e89000000ac");
        logger.info("StdScmList#filterContainerBeforeF7Select qFilters1 :{}", qFilters);
        logger.info("StdScmList#filterContainerBeforeF7Select permOrgs :{}", permOrgs);
        Set<Long> countrySet = SWCPermissionServiceHelper.getCountrySetByPermItem(checkRightAppId, "hcdm_stdscm", "47150e89000000ac");
        switch (fieldName) {
            case "salstructurent.name":
                // An organisation filter is added only when permission data exists and does not
                // cover all organisations; a null filter from the helper adds nothing.
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", permOrgs.getHasPermOrgs(), true);
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                }
                // A null country set adds no country condition; a non-null set limits the choices
                // to those countries.
                if (null != countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    qFilters.add(filter);
                }
                break;
            case "standarditem.name":
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", permOrgs.getHasPermOrgs(), true);
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                }
                if (null != countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    // Standard items also pass when areatype equals "1", joined by OR to the
                    // country condition, so such items show whatever their country.
                    filter.or(new QFilter("areatype","=","1"));
                    qFilters.add(filter);
                }
                break;
            case "salarystandard.name":
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salarystandard", permOrgs.getHasPermOrgs(), true);
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                }
                if (null != countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    qFilters.add(filter);
                }
                break;
            // Coefficient tables get only the organisation filter, with no country condition.
            case "coefficienttabent.name":
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_coefficienttab", permOrgs.getHasPermOrgs(), true);
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                }
                break;
            default:
                break;
        }
        logger.info("StdScmList#filterContainerBeforeF7Select qFilters2 :{}", qFilters);
    }

    /**
     * 导出查询后，为分录填充系数表维度名称
     */
    public void afterQueryData(AfterQueryDataEventArgs args) {
        // Null or empty export data returns at once; the entity type of the first row decides
        // whether every row is treated as hcdm_stdscm.
        List<DynamicObject> queryValues = args.getDataList();
        if(queryValues == null || queryValues.isEmpty()){
            return;
        }
        if ("hcdm_stdscm".equals(args.getDataList().get(0).getDynamicObjectType().getName())) {
            for (DynamicObject queryValue : queryValues) {
                DynamicObjectCollection ents = queryValue.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(ents)) {
                    continue;
                }
                for (DynamicObject ent : ents) {
                    // Joins the coefficient dimension names of the entry's coefficient tables with
                    // a full-width semicolon: tables with dimensions A and B give "A；B", and an
                    // entry with no tables gets an empty string.
                    String dimName = ent.getDynamicObjectCollection("stdscmcoetab").stream().map(item -> item.getString("fbasedataid.coefficientdim.name")).collect(Collectors.joining("；"));
                    ent.set("dimname", dimName);
                }
            }
        }
    }

}
