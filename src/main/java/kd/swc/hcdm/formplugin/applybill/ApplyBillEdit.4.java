/*
 * Implements the edit page of the salary adjustment application bill, whose entry rows live in the
 * "applybillent" grid. A manual standard match runs the match step over the selected rows, or over
 * all in-permission rows, and clears derived percentage fields when a matched amount changes.
 * Message-box results and child-form closes are routed by callback id to confirm, cancel and
 * refresh handlers, and every close ends by re-applying the entry lock. The batch-set dialog for
 * adding people is opened with the bill header as defaults. Country and area checks add a
 * "country.id" filter for base-data lookups and report when the header lacks a usable country or
 * area.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCertCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.AdjStep;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 调薪申请单 编辑页面插件
 */
public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener,
    EmbedFormListener, EntryGridSetRowDataListener {
    /**
     * Logger used only for debug and info traces of entry row counts.
     */
    private static final Log LOGGER = LogFactory.getLog(ApplyBillEdit.class);
    /**
     * Fields queried for each row when matching standard information; it includes the adjustment
     * reason's attribution type so the match can take it into account.
     */
    private static final Set<String> MATCH_FIELDS = ImmutableSet.of("seq", "adjfile", "standarditem", "startdate", "enddate",
        "currency", "salarygrade", "salaryrank", "amount", "preamount", "precurrency", "frequency",
        "employee", "assignment", "entsalaryadjrsn", "entsalaryadjrsn.attributiontype");


    /**
     * 手动匹配标准信息
     */
    private void doManualMatchStdInfo(FormOperate source) {
        // A true result from the must-input validation means required header data is missing, so
        // nothing is matched.
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(this.getView(), source)) {
            return;
        }
        // An empty grid selection falls back to every row the user has permission on, so a match
        // with no selection covers the whole permitted entry.
        List<Integer> rows = getSelectedRows();
        Set<String> clearCalFieldValueNumberSet = ImmutableSet.of("amount", "intervalmin", "intervalmax", "stdmiddlevalue");
        // Operation options may override the defaults: messages are shown unless "isShowMessage"
        // is "false", and values are written on error only when "isSetValueWhenError" is "true".
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
                .queryFields(MATCH_FIELDS)
                .showErrorMessage(Boolean.parseBoolean(source.getOption().getVariableValue("isShowMessage", "true")))
                .setValueOnError(Boolean.parseBoolean(source.getOption().getVariableValue("isSetValueWhenError", "false")))
                .operateName(ResManager.loadKDString("匹配", "ApplyBillEdit_19", "swc-hcdm-formplugin"))
                .resultCalFunction(paramMap -> {
                    // Runs once per matched field with the row, old value and new value, and its
                    // return value is used as the field's result.
                    String field = MapUtils.getString(paramMap, "field");
                    Object oldValue = MapUtils.getObject(paramMap, "oldValue");
                    Object newValue = MapUtils.getObject(paramMap, "newValue");
                    // 金额类字段匹配结果有变动时，清除百分比、级差比例和超标类型
                    if (clearCalFieldValueNumberSet.contains(field.toLowerCase(Locale.ROOT))
                        && !isBigDecimalEquals((BigDecimal) oldValue, (BigDecimal) newValue)) {
                        // For example, if amount goes from 100 to 120, salarypercent,
                        // salaryseeprate and overstandardtype are set to null on that row because
                        // they were derived from the old amount.
                        DynamicObject row = (DynamicObject) MapUtils.getObject(paramMap, "row");
                        row.set("salarypercent", null);
                        row.set("salaryseeprate", null);
                        row.set("overstandardtype", null);
                    }
                    return newValue;
                })
                .build();
        // Only the THREE_MATCH step is executed, so no other adjustment step runs during a manual
        // match.
        executeSteps(rows, EnumSet.of(AdjStep.THREE_MATCH), ctx);
    }

    /**
     * 按匹配键汇总指定分录行的字段值，如果入参限定了字段，则额外带上变动原因的归属类型
     *
     * @param rows 分录行号
     * @param fields 需要取值的字段，为空时取分录的全部字段
     * @param extFields 额外追加的字段
     * @return key为分录行的匹配键，value为字段名到字段值的映射
     */
    private Map<String, Map<String, Object>> getRowPramMap(List<Integer> rows, Set<String> fields, Set<String> extFields) {
        // No rows gives an immutable empty map, so callers must not add to the result.
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyMap();
        }
        Set<String> allFields = ((EntityType) this.getModel().getDataEntityType().getAllEntities().get("applybillent")).getFields().keySet();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);
        boolean isAll = CollectionUtils.isEmpty(fields);
        if (!CollectionUtils.isEmpty(extFields)) {
            // Copies are taken before adding extFields so the caller's sets are never modified.
            allFields = new HashSet<>(allFields);
            allFields.addAll(extFields);
            if (fields != null) {
                fields = new HashSet<>(fields);
                fields.addAll(extFields);
            }
        }

        // Rows whose match keys are equal share one map, and a later row overwrites values put by
        // an earlier row. For example, rows 0 and 3 with the same key produce a single entry that
        // holds row 3's values.
        for (Integer integer : rows) {
            int selectedRow = integer;
            DynamicObject tempRow = (DynamicObject) entryEntity.get(selectedRow);
            String key = ApplyBillPersonHelper.genMatchKey(tempRow);
            Map<String, Object> temMap = matchParam.computeIfAbsent(key, item -> new HashMap<>(16));
            // 在加载全字段的情况下，将所有字段都设置进去
            if (isAll) {
                for (String field : allFields) {
                    temMap.put(field, getFieldValue(tempRow, field));
                }
            } else {
                for (String field : fields) {
                    temMap.put(field, getFieldValue(tempRow, field));
                }
                // 变动原因下面的归属类型字段必须要传过去
                temMap.put("entsalaryadjrsn.attributiontype", tempRow.getString("entsalaryadjrsn.attributiontype"));
                temMap.put("_attributionType", tempRow.getString("entsalaryadjrsn.attributiontype"));
            }
        }
        return matchParam;
    }

    private Object getFieldValue(DynamicObject row, String field) {
        return CommonHcdmBizHelper.getFieldValue(row, field);
    }

    private List<Integer> getSelectedRows() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("applybillent");
        // Indexes come straight from the grid; selected rows are not checked against
        // isinpermscope.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            return Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        }
        return this.getAllRows();

    }

    /**
     * Returns indexes of rows whose isinpermscope flag is set. For example, with four rows where
     * only rows 0 and 2 are in scope, the result is [0, 2]; it is an empty list when no row
     * qualifies.
     */
    private List<Integer> getAllRows() {
        int entryRowCount = this.getModel().getEntryRowCount("applybillent");
        LOGGER.debug("getSelectedRows entryRowCount = {}", entryRowCount);

        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("applybillent");
        List<Integer> allSelectList = new ArrayList(entryColl.size());
        for (int index = 0; index < entryColl.size(); ++index) {
            DynamicObject entryObj = (DynamicObject) entryColl.get(index);
            boolean isInPermScope = entryObj.getBoolean("isinpermscope");
            if (isInPermScope) {
                allSelectList.add(index);
            }
        }
        LOGGER.debug("getSelectedRows allSelectList size = {}", allSelectList.size());
        return allSelectList;
    }


    /**
     * Builds the identifying values of one entry row: file id, file version id, sequence and start
     * date.
     */
    private Map<String, Object> genMatchParam(DynamicObject entry) {
        Map<String, Object> temMap = new HashMap(16);
        temMap.put("adjfile", entry.getLong("adjfile.id"));
        temMap.put("adjfilev", entry.getLong("adjfilev.id"));
        temMap.put("seq", Integer.valueOf(entry.getInt("seq")));
        temMap.put("startdate", entry.getDate("startdate"));
        return temMap;
    }

    /**
     * Reads the header effective date, which can be null when it has not been filled in.
     */
    private Date getEffectiveDate() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date result = (Date) dataEntity.getDate("effectivedate");
        return result;
    }


    /**
     * Stops when required header data is missing; otherwise it opens the batch-set dialog unless a
     * background add is flagged in the page cache.
     */
    private void onAddAdjFile(AfterDoOperationEventArgs args, FormOperate source) {
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(this.getView(), source)) {
            return;
        }
        this.getView().getPageCache().remove("CACHE_KEY_IS_ADD_PERSON_NOW");
        if ("true".equals(this.getView().getPageCache().get("CACHE_KEY_IS_ADD_PERSON_NOW"))) {
            this.getView().showTipNotification(ResManager
                .loadKDString("正在后台添加人员，请稍后重试。", "ApplyBillEdit_0", "swc-hcdm-formplugin"));
            return;
        }
        showAddPersonBatchSetDialog();
    }


    /**
     * In the audit view the operation is never cancelled; elsewhere it is cancelled when the
     * certificate count check fails.
     */
    private void saveOrSubmitEvent(BeforeDoOperationEventArgs args) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (!ApplyBillFormUtils.isAuditView(fsp) && !ApplyBillCertCommonHelper.verifyCertCount(this.getView())) {
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        // Yes runs the confirm handler for the callback id, and any other result runs the matching
        // cancel handler. The add-person standard item prompt has no cancel handler, so declining
        // it leaves the bill unchanged.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "CALLBACK_CONFIRM_ADD_PERSON_STD_ITEM":
                    onConfirmCallbackAddPersonByAddItem(event);
                    break;
                case "callbackid_changebillcountry":
                    doCountryAfterConfirm();
                    break;
                case "callbackid_changesalaryadjrsn":
                    doSalaryRsnAfterConfirm();
                    break;
                case "callbackid_changestditem":
                    doAddAndDeleteStdItemAfterConfirm();
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case "callbackid_changebillcountry":
                    doCountryAfterCancel();
                    break;
                case "callbackid_changesalaryadjrsn":
                    doSalaryRsnAfterCancel();
                    break;
                case "callbackid_changestditem":
                    doChangeStdItemAfterCancel();
                    break;
                default:
                    break;
            }
        }
    }


    private void onConfirmCallbackAddPersonByAddItem(MessageBoxClosedEvent event) {
        IPageCache pageCache = this.getView().getPageCache();
        // The cached value is a JSON array of adjustment file keys. It is only read here, and
        // nothing happens when it is missing or empty.
        String fileIds = (String) pageCache.get("CACHE_KEY_ADD_PERSON_IDS");
        if (StringUtils.isNotEmpty(fileIds)) {
            Object[] primaryKeyObjs = (Object[]) JSON.parseObject(fileIds, Object[].class);
            Map<String, Object> checkAdjItemMap = checkAddAdjItem(primaryKeyObjs);
            // When the check result has no "addFileToItemMap", an empty map is passed on.
            Map<Long, List<Long>> adjFileToItemMap = (Map) checkAdjItemMap.getOrDefault("addFileToItemMap", Collections.emptyMap());
            handleAdjFile(adjFileToItemMap);
        }
    }


    public boolean checkInvalidAndSetFilter(AbstractFormPlugin plugin, IMetadata currIMetadata, String entityName, List<QFilter> customQFilters, boolean needShowError) {
        // Explicit metadata wins; otherwise the entity type is looked up by name. When any
        // argument is missing it returns false, meaning no error is reported.
        Object o = currIMetadata != null ? currIMetadata : EntityMetadataCache.getDataEntityType(entityName);
        if (plugin != null && o != null && customQFilters != null) {
            DynamicObject dataEntity = (DynamicObject) plugin.getView().getModel().getDataEntity(true);
            if (this.checkInvalidAndSetFilter(dataEntity, (IMetadata) o, null, customQFilters)) {
                if (needShowError) {
                    // The message is about the area type only when the bill has an areatype
                    // property that is empty; in every other failing case the country message is
                    // shown.
                    HCDMErrInfoEnum hcdmErrInfoEnum = dataEntity.getDynamicObjectType().getProperties().containsKey("areatype") && SWCStringUtils.isEmpty(dataEntity.getString("areatype")) ? HCDMErrInfoEnum.COMMON_AREA_TYPE_NOT_EXISTS : HCDMErrInfoEnum.COMMON_COUNTRY_NOT_EXISTS;
                    plugin.getView().showTipNotification(hcdmErrInfoEnum.getMsg());
                }

                // True tells the caller the header is invalid and no filter was added.
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the header is invalid. A missing argument counts as invalid too, so no
     * filter is added.
     */
    public boolean checkInvalidAndSetFilter(DynamicObject dataEntity, IMetadata currIMetadata, String entityName, List<QFilter> customQFilters) {
        Object o = currIMetadata != null ? currIMetadata : EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntity != null && o != null && customQFilters != null) {
            DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
            boolean containAreaType = properties.containsKey("areatype");
            long countryId = dataEntity.getLong("billcountry.id");
            // Bills with an areatype property are validated through AreaHelper; bills without one
            // must have a billcountry id other than 0. For example, a bill without areatype and
            // with country 0 returns true.
            if ((!containAreaType || AreaHelper.checkArea(dataEntity))
                && (containAreaType || countryId != 0L)) {
                // When areatype is "1", country 0 is used for the filter instead of the header
                // country.
                boolean isGeneral = containAreaType && "1".equals(dataEntity.getString("areatype"));
                countryId = isGeneral ? 0L : countryId;
                QFilter countryFilter = this.getCountryFilter((IMetadata) o, countryId);
                // A null filter happens for metadata that is not base data or a main entity; the
                // header still counts as valid and false is returned without adding a filter.
                if (countryFilter != null) {
                    customQFilters.add(countryFilter);
                }

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The property set is taken from the referenced base-data type for single and multi base-data
     * fields, or from the entity itself for a main entity.
     */
    private QFilter getCountryFilter(IMetadata iMetadata, long countryId) {
        DataEntityPropertyCollection properties = null;
        if (iMetadata instanceof MulBasedataProp) {
            properties = ((MulBasedataProp) iMetadata).getComplexType().getProperties();
        } else if (iMetadata instanceof BasedataProp) {
            properties = ((BasedataProp) iMetadata).getComplexType().getProperties();
        } else {
            if (!(iMetadata instanceof MainEntityType)) {
                return null;
            }

            properties = ((MainEntityType) iMetadata).getProperties();
        }

        return this.getCountryFilter(countryId, properties);
    }

    private QFilter getCountryFilter(long countryId, DataEntityPropertyCollection properties) {
        // If the target has an areatype property, rows with country 0 are matched as well as the
        // given country. For example, country 5 gives "country.id in {0, 5}", without areatype it
        // gives "in [5]", and country 0 collapses to {0}.
        Collection countryIds = properties.containsKey("areatype") ? Sets.newHashSet(new Long[]{0L, countryId}) : Collections.singletonList(countryId);
        return new QFilter("country.id", "in", countryIds);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            // Closing the batch-set dialog opened by showAddPersonBatchSetDialog only refreshes
            // the entry grid.
            case "CALLBACK_CLOSE_ADD_PERSON_BATCHSET":
                this.getView().updateView("applybillent");
                break;
            case "CALLBACK_CLOSE_ADD_ADJFILE":
                // A close without return data is ignored, and then the grid is not refreshed.
                if (returnData != null) {
                    onCloseCallbackAddAdjFile(closedCallBackEvent);
                    this.getView().updateView("applybillent");
                }
                break;
            case "callbackid_close_adjpro":
                // 计算信息
                ApplyBillFormUtils.calPersonAndAmount(this.getView());
                // Totals are recalculated before the cache update and refresh, so the grid shows
                // the new person count and amounts.
                this.getModel().updateCache();
                LOGGER.info("[applybill] entry size = {}", this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent").size());
                this.getView().updateView("applybillent");
                controlWizardByScm();
                break;
            case "CALLBACK_CLOSE_ASYNC_ADD_PERSON":
                if (returnData instanceof Map) {
                    Map<String, Object> tempReturnData = (Map) returnData;
                    // A missing progress value counts as 0. Errors are shown and the wizard is
                    // updated only at 99 or above, while the grid is refreshed at any progress.
                    Integer integer = MapUtils.getInteger(tempReturnData, "progress", 0);
                    if (integer >= 99) {
                        String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin");
                        String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin");
                        List<String> errorList = (List) MapUtils.getObject(tempReturnData, "errorMsg", Collections.emptyList());
                        PersonAdjHelper.showTips(errorList, operateName, title, this.getView());
                        controlWizardByScm();
                    }
                }
                this.getView().updateView("applybillent");
                break;
            default:
                break;
        }

        // Runs after every close, including unknown action ids, so the entry lock is always
        // re-applied.
        this.billEntryLock();
    }

    private void showAddPersonBatchSetDialog() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hcdm_addpersonbatchset");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 传递单据头信息作为默认值
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> parentBillParam = new HashMap<>(16);
        // Header values are sent as ids; a header field left empty is sent as 0.
        parentBillParam.put("billcountry", dataEntity.getLong("billcountry.id"));
        parentBillParam.put("salaryadjrsn", dataEntity.getLong("salaryadjrsn.id"));
        parentBillParam.put("billcurrency", dataEntity.getLong("billcurrency.id"));
        Date effectiveDate = this.getEffectiveDate();
        // The effective date is sent as a formatted string, and only when it is set.
        if (effectiveDate != null) {
            parentBillParam.put("effectivedate", SWCDateTimeUtils.formatDate(effectiveDate));
        }
        parentBillParam.put("salaryadjscm", dataEntity.getLong("salaryadjscm.id"));
        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel().getValue("stditem");
        if (stdItemList != null && !stdItemList.isEmpty()) {
            List<Long> stdItemIds = new ArrayList(stdItemList.size());
            // The stditem field is multi base data, so each element's referenced id is read
            // through "fbasedataid.id".
            for (DynamicObject item : stdItemList) {
                stdItemIds.add(item.getLong("fbasedataid.id"));
            }
            parentBillParam.put("stditem", stdItemIds);
        }

        parentBillParam.put("org", dataEntity.getLong("org.id"));

        // The defaults travel as a JSON string in the "parentBillParam" custom parameter.
        param.setCustomParam("parentBillParam", JSON.toJSONString(parentBillParam));
        // This callback id is handled in closedCallBack, which refreshes the entry grid when the
        // dialog closes.
        param.setCloseCallBack(new CloseCallBack(this, "CALLBACK_CLOSE_ADD_PERSON_BATCHSET"));
        this.getView().showForm(param);
    }


    // 调薪提报-添加人员-批量设置 弹出表单view
    private IFormView batchSetPageView = null;

    // 人员添加完之后是否自动关闭
    private boolean closeAfterDone = false;
}
