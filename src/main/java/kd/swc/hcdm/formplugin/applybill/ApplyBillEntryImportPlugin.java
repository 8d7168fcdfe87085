/*
 * Customizes the import of salary adjustment bill entries. afterLoadUserPlugin stores the bill's
 * data entity in applyBillObj, taken from the import view itself or from its parent. Later,
 * entSalaryAdjRsnFilter uses it to filter adjustment reasons. beforeInitValidator installs the
 * permission and business validators. beforeQueryRefBd and afterQueryRefBd narrow and deduplicate
 * the reference data matched to imported cells. afterF7Matched keeps only the current version of a
 * matched adjustment file. Template-list filtering works the same way as in the export plugin.
 * After back-fill, the model cache is refreshed.
 */
package kd.swc.hcdm.formplugin.applybill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.formplugin.applybill.validator.ApplyBillEntryImportAttrTypeValidator;
import kd.swc.hcdm.formplugin.applybill.validator.ApplyBillEntryImportPermIgnoreValidator;
import kd.swc.hcdm.formplugin.applybill.validator.ApplyBillEntryImportValidator;
import kd.swc.hcdm.formplugin.applybill.validator.ApplyBillEntryStatusImportValidator;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description:申请单导入处理
 */
public class ApplyBillEntryImportPlugin implements HREntryImportPlugin {

    /**
     * 决策类型匹配前缀
     */
    private static final String DEC_TYPE_MATCH_PREFIX = "hcdm_applybilldecentry%";
    /**
     * 调整类型匹配前缀
     */
    private static final String ADJ_TYPE_MATCH_PREFIX = "hcdm_applybilladjentry%";

    /**
     * 薪酬调整单数据，主要获取调整归因类型
     */
    private DynamicObject applyBillObj;

    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {
        HREntryImportPlugin.super.afterUploadFile(args);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HREntryImportPlugin.super.afterInitContext(args);
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        HREntryImportPlugin.super.beforeTemplateValidate(args);
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HREntryImportPlugin.super.beforeCreateHeaderColumn(args);
    }

    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
        HREntryImportPlugin.super.afterTemplateValidate(args);
    }

    /**
     * 导入插件加载后触发
     *
     * @param args
     */
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        // With no view there is nothing to read, and applyBillObj stays null.
        IFormView formView = args.getFormView();
        if (formView == null) {
            return;
        }
        String entityId = formView.getEntityId();
        // First case: the import runs directly on the bill form, so the bill's own model is used.
        if ("hcdm_applybill".equalsIgnoreCase(entityId)) {
            // 薪酬调整单打开做导入处理的
            IDataModel model = formView.getModel();
            if (model != null) {
                applyBillObj = model.getDataEntity(true);
            }
            return;
        }
        // 薪酬调整单申请单里打开的
        IFormView parentView = formView.getParentView();
        // Second case: the import runs in a child view, so the bill is looked for in the parent
        // view.
        if (parentView == null) {
            return;
        }
        String parentEntityId = parentView.getEntityId();
        if ("hcdm_applybill".equalsIgnoreCase(parentEntityId)) {
            IDataModel model = parentView.getModel();
            if (model != null) {
                applyBillObj = model.getDataEntity(true);
            }
        }
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // 权限屏蔽校验
        args.setValidator(EntryValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ApplyBillEntryImportPermIgnoreValidator());
        // Takes the bill and its applybillent rows from the event's data model, not from the
        // applyBillObj field. The local variable hides that field.
        DynamicObject applyBillObj = (DynamicObject) args.getDataModel().getDataEntity();
        DynamicObjectCollection applyBillEntColl = (DynamicObjectCollection) args.getDataModel().getEntryEntity("applybillent");
        // 调整单状态校验
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new ApplyBillEntryStatusImportValidator());
        // 对薪酬调整明细表中的调整归因类型和薪酬调整单中的调整归因类型做校验
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new ApplyBillEntryImportAttrTypeValidator(applyBillObj));
        // 薪酬调整单数据校验
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new ApplyBillEntryImportValidator(applyBillObj, applyBillEntColl));

    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Chooses the extra filtering by reference entity. Salary grade, frequency and any
        // unlisted entity keep the filters the framework supplied.
        String entityId = args.getBaseDataName();
        if (SWCStringUtils.equals(entityId, "hsbs_standarditem")) {
            // 【薪酬调整明细】表中的“薪酬项目”字段
            standardItemFilter(args);
        } else if (SWCStringUtils.equals(entityId, "hsbs_salaryrank")) {
            // 【薪酬调整明细】表中的“薪档”字段
            salaryRankFilter(args);
        } else if (SWCStringUtils.equals(entityId, "hcdm_adjfileinfo")) {
            // 【薪酬调整明细】表中的“调薪信息”字段
            adjFileInfoFilter(args);
        } else if (SWCStringUtils.equals(entityId, "hsbs_salarygrade")) {
            // 【薪等】不做处理
        } else if (SWCStringUtils.equals(entityId, "hsbs_calfrequency")) {
            // 【频度】不做处理
            return;
        } else if (SWCStringUtils.equals(entityId, "hsbs_salaryadjustrsn")) {
            // 【调整原因】
            String source = args.getSource();
            // Reasons are filtered only when the lookup comes from a drop-down list source.
            if ("dropdownlist".equalsIgnoreCase(source)) {
                // 只用给薪酬调整明细表中的调整原因字段添加过滤
                entSalaryAdjRsnFilter(args);
            }
        }
    }

    /**
     * Appends type = STANDARD to the existing filters. Arrays.copyOf grows the array by one slot
     * and keeps the old entries, so two incoming filters become three, with the new one at index
     * 2. getFilters must not be null here.
     */
    private void salaryRankFilter(BeforeQueryRefBdEventArgs args) {
        QFilter filter = new QFilter("type", "=", "STANDARD");
        QFilter[] filters = args.getFilters();
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = filter;
        args.setFilters(filters);
    }

    /**
     * 【薪酬调整单：数据模型-明细部分-薪酬调整明细-调整原因】按调整单申请原因的调整归因类型过滤，并按编码排序；
     *
     * @param args
     */
    private void entSalaryAdjRsnFilter(BeforeQueryRefBdEventArgs args) {
        // The field is null when afterLoadUserPlugin found no hcdm_applybill view. Reasons are
        // then neither filtered nor sorted.
        if (this.applyBillObj == null) {
            return;
        }
        // Uses the attribution type of the reason chosen on the bill header. An empty value leaves
        // the reason list unfiltered.
        String attributionType = this.applyBillObj.getString("salaryadjrsn.attributiontype");
        if (SWCStringUtils.isEmpty(attributionType)) {
            return;
        }
        QFilter filter = new QFilter("attributiontype", "=", attributionType);
        QFilter[] filters = args.getFilters();
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = filter;
        args.setFilters(filters);
        // Sorting by number is applied only together with the attribution filter.
        args.setOrderbys("number");
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HREntryImportPlugin.super.afterF7Matched(args);
        String fieldId = args.getFieldId();
        // An imported adjustment file can match several records. The first record flagged
        // iscurrentversion becomes the only match. If none is flagged, the matched list is left
        // unchanged.
        if ("adjfile".equalsIgnoreCase(fieldId)) {
            List<DynamicObject> baseDataDys = args.getBaseDataDys();
            if (CollectionUtils.isEmpty(baseDataDys)) {
                return;
            }
            for (DynamicObject baseDataDy : baseDataDys) {
                if (baseDataDy.getBoolean("iscurrentversion")) {
                    args.setBaseDataDys(Collections.singletonList(baseDataDy));
                    break;
                }
            }
        }
    }

    /**
     * Adds iscurrentversion, enable and status to the selected fields. iscurrentversion is the
     * flag afterF7Matched reads for the adjfile field.
     */
    private void adjFileInfoFilter(BeforeQueryRefBdEventArgs args) {
        QFilter[] filters = args.getFilters();
        // 查询字段加上最新版本 启用状态 生效状态字段
        List<String> addFields = Arrays.asList("iscurrentversion", "enable", "status");
        args.getSelectFields().addAll(addFields);
        // 只保留按编码匹配的过滤条件
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            if ("number".equalsIgnoreCase(property)) {
                args.setFilters(new QFilter[]{filter});
                return;
            }
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // Deduplication applies only to queries made by the import itself.
        if (!args.isImportInvoke()) {
            return;
        }
        String baseDataName = args.getBaseDataName();
        if (SWCStringUtils.equals(baseDataName, "hsbs_employee") || SWCStringUtils.equals(baseDataName, "hrpi_employee")) {
            DynamicObject[] datas = args.getDatas();
            if (ArrayUtils.isEmpty(datas)) {
                return;
            }
            // Keeps the first record for each empnumber and name pair, joined with "###", and
            // preserves the original order. For example, two records with empnumber E001 and name
            // A reduce to one. A null part is joined as the text "null".
            Set<String> empNumberAndNameSet = new HashSet<>(datas.length);
            List<DynamicObject> employeeList = new ArrayList<>(datas.length);
            for (DynamicObject dataObj : datas) {
                String empNumber = dataObj.getString("empnumber");
                String name = dataObj.getString("name");
                if(empNumberAndNameSet.add(empNumber + "###" + name)){
                    employeeList.add(dataObj);
                }
            }
            args.setDatas(employeeList.toArray(new DynamicObject[employeeList.size()]));
        }
    }

    /**
     * 在模板选择组件显示之前触发
     *
     * @param args
     */
    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        // 父视图检查
        IFormView applyBillView = args.getFormView().getParentView();
        // Same template narrowing as in the export plugin: it applies only when the parent view is
        // an hcdm_applybill form.
        if (applyBillView == null || !SWCStringUtils.equals(applyBillView.getEntityId(), "hcdm_applybill")) {
            // 不是薪酬调整单打开的
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(applyBillView);
        String attributionType = (String) pageCache.get("attributionType", String.class);
        QFilter filter = null;
        if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
            // 调整
            filter = new QFilter("number", "not like", DEC_TYPE_MATCH_PREFIX);
        } else if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
            // 决策
            filter = new QFilter("number", "not like", ADJ_TYPE_MATCH_PREFIX);
        }
        if (filter == null) {
            return;
        }
        List<QFilter> filterList = args.getqFilterList();
        if (filterList == null) {
            filterList = new ArrayList<>(10);
        }
        filterList.add(filter);
        args.setqFilterList(filterList);
    }

    /**
     * 【薪酬调整单：数据模型-明细部分-薪酬调整明细-薪酬项目】添加薪酬项目业务过滤；
     *
     * @param args
     */
    private void standardItemFilter(BeforeQueryRefBdEventArgs args) {
        // Grows the filter array by one and fills the last slot with the salary item business
        // filter from CommonHcdmBizHelper, keeping the incoming filters.
        QFilter[] filters = args.getFilters();
        filters = Arrays.copyOf(filters, filters.length + 1);
        QFilter filter = CommonHcdmBizHelper.getSalaryItemBizFilter();
        filters[filters.length - 1] = filter;
        args.setFilters(filters);
    }

    @Override
    public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
        HREntryImportPlugin.super.beforeBackFillData(args);
    }

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        HREntryImportPlugin.super.afterBackFillData(args);
        // 回填后更新模型缓存
        IDataModel model = args.getFormView().getModel();
        if (null != model) {
            // Back-filled rows change the model, so its cache is refreshed whenever a model is
            // available.
            model.updateCache();
        }
    }
}
