/*
 * Drives the entry form of a salary adjustment application bill, reacting to toolbar operations
 * and to row edits in the applybillent entry grid. Operations and start-date edits all funnel into
 * executeSteps, which reads the chosen rows into per-person maps and runs the selected AdjStep
 * stages through PersonAdjHelper in a fixed order. It then writes results back to the rows, shows
 * messages, handles ERROR_009 rows and recalculates bill totals. The person maps are keyed by
 * ApplyBillPersonHelper.genMatchKey, and getRowMap uses that same key to find each result's grid
 * row again.
 */
package kd.swc.hcdm.formplugin.applybill;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.AdjStep;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.helper.DecAdjFieldManager;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 调薪申请单录入UI
 */
public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        EmbedFormListener, EntryGridSetRowDataListener {

    // 计算后需要更新的字段
    private static final Set<String> CALCULATE_FIELDS = ImmutableSet.of("salarypercent", "salaryseeprate",
            "overstandardtype", "actualamount", "actualrange", "exratevalue");
    // 人员匹配查询字段
    private static final Set<String> MATCH_FIELDS = ImmutableSet.of("seq", "adjfile", "standarditem", "startdate",
            "enddate", "currency", "salarygrade", "salaryrank", "amount", "preamount", "precurrency", "frequency", "employee", "assignment",
            "entsalaryadjrsn", "entsalaryadjrsn.attributiontype");
    // 消息展示字段
    private static final Set<String> MSG_DISPLAY_FIELDS = ImmutableSet.of("adjfile.number", "employee.name", "employee.empnumber", "standarditem.name",
            "stdscmv.name", "salarystdv.name", "adminorg.name");
    // 获取上次调薪历史调薪记录相关字段
    private static final String[] LAST_ADJ_SALARY_KEYS = { "presalarystdv", "presalarygrade", "presalaryrank",
            "prefrequency", "precurrency", "presalarypercent", "presalaryseeprate", "pregraderankshow",
            "preamount", "actualamount", "actualrange"};

    /**
     * Dispatches on the operate key, then always runs the button visibility, entry lock and
     * bill-number label updates, whichever case ran.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        OperationResult operateResult = args.getOperationResult();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "add_adjfile":
                onAddAdjFile(args, source);
                break;
            case "match_stdinfo":
                doManualMatchStdInfo(source);
                break;
            case "updatepersoninfo_and_match":
                doManualUpdateAndMatch(source);
                break;
            case "calculate":
                doManualCalculate(source);
                break;
            case "deleteentry":
                // 重算单据-人员数量和总调整金额
                ApplyBillFormUtils.calPersonAndAmount(getView());
                controlWizardByScm();
                break;
            case "donothing_batch_add_person":
                onBatchAddPerson(args);
                break;
            case "save":
                if (operateResult != null && operateResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            case "submit":
            case "unsubmit":
            case "submiteffect":

                // A failed save or submit skips the refresh so the user keeps the data that was on
                // the form.
                if (operateResult != null && operateResult.isSuccess()) {
                    List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
                    // The bill id is written only when exactly one primary key succeeded, and the
                    // form is then marked unchanged so this programmatic set is not counted as a
                    // user edit before the refresh.
                    if (pkIds.size() == 1) {
                        getModel().setValue("billid", pkIds.get(0));
                        getModel().setDataChanged(false);
                    }

                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
        applyBillEntryBtnShowOrHide();
        billEntryLock();
        // 单据编号变化时修改标签
        ApplyBillFormUtils.changeLabelWhenBillnoChange(getView());
    }


    /**
     * Cancels the operation when no entry row is selected.
     */
    private void entryExportCheck(BeforeDoOperationEventArgs args) {
        List<Integer> rows = getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", "swc-hcdm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Cancels the operation when a required header field is missing; otherwise stores the header's
     * adjustment-reason attribution type in the page cache under "attributionType".
     */
    private void entryDataImportCheck(BeforeDoOperationEventArgs args, FormOperate source) {
        // 校验必录字段
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(getView(), source)) {
            args.setCancel(true);
            return;
        }

        String attributionType = getModel().getDataEntity().getString("salaryadjrsn.attributiontype");
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("attributionType", attributionType);
    }

    /**
     * Re-reads person data, the last adjustment and the standard-table match for the selected
     * rows. The option variables default to showing messages and to not writing rows that carry an
     * ERROR-level message.
     */
    private void doManualUpdateAndMatch(FormOperate source) {
        // 校验必录字段
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(getView(), source)) {
            return;
        }

        List<Integer> rows = getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", "swc-hcdm-formplugin"));
            return;
        }

        // Changes to these amount columns invalidate the derived percentage, position and
        // over-standard results.
        Set<String> clearCalFieldValueNumberSet = ImmutableSet.of("amount", "intervalmin", "intervalmax", "stdmiddlevalue");
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
                .queryFields(MATCH_FIELDS)
                .showErrorMessage(Boolean.parseBoolean(source.getOption().getVariableValue("isShowMessage", "true")))
                .setValueOnError(Boolean.parseBoolean(source.getOption().getVariableValue("isSetValueWhenError", "false")))
                .operateName(ResManager.loadKDString("更新人员信息及匹配", "ApplyBillEdit_11", "swc-hcdm-formplugin"))
                .resultCalFunction(paramMap -> {
                    // 如果前后的值不一致就清空
                    String field = MapUtils.getString(paramMap, "field");
                    // Called once per written field. Any of the four listed fields whose value
                    // changes numerically (compareTo, so 5000.0 against 5000.00 counts as
                    // unchanged) clears the three derived columns on that row. The new value is
                    // still returned, so it is written. These fields are expected to hold
                    // BigDecimal values.
                    Object oldValue = MapUtils.getObject(paramMap, "oldValue");
                    Object newValue = MapUtils.getObject(paramMap, "newValue");
                    if (clearCalFieldValueNumberSet.contains(field.toLowerCase(Locale.ROOT))
                            && !isBigDecimalEquals((BigDecimal) oldValue, (BigDecimal) newValue)) {
                        DynamicObject row = (DynamicObject) MapUtils.getObject(paramMap, "row");
                        row.set("salarypercent", null);
                        row.set("salaryseeprate", null);
                        row.set("overstandardtype", null);
                    }
                    return newValue;
                }).build();

        executeSteps(rows, EnumSet.of(AdjStep.ONE_QUERY_PERSON, AdjStep.TWO_QUERY_LAST_SALARY, AdjStep.THREE_MATCH), ctx);
    }

    /**
     * 对返回ERROR_009的行：deleteEmptyItemRow为true时删除该行，否则清空标准项
     * @param result 人员Key对应的字段
     */
    private void deleteEmptyItemRow(Map<String, Map<String, Object>> result, boolean deleteEmptyItemRow) {
        // Collects a zero-based row index for every result whose message list contains ERROR_009,
        // then either deletes those rows or blanks their standard item.
        List<Integer> rows = new ArrayList<>(10);
        result.forEach((key, dataMap) -> {
            List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
            if (CollectionUtils.isEmpty(msgList)) {
                return;
            }
            for (PersonAdjErrorEntity personAdjErrorEntity : msgList) {
                if (PersonAdjBizMsg.ERROR_009 == personAdjErrorEntity.getErrorMsg()) {
                    // 记录该行的行索引
                    Integer seq = MapUtils.getInteger(dataMap, "seq");
                    rows.add(seq - 1);
                    // Returns after the first ERROR_009, so a row is recorded once even if the
                    // code appears twice in its list.
                    return;
                }
            }
        });

        if (deleteEmptyItemRow) {
            getModel().deleteEntryRows("applybillent", rows.stream().mapToInt(item -> item).toArray());
        } else {
            for (Integer row : rows) {
                getModel().setValue("standarditem", null, row);
            }
        }
    }

    /**
     * 开始时间字段值改变的时候
     */
    private void onEntryStartDateChange(PropertyChangedArgs args) {
        // 新的开始时间为空时不处理
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            // Clearing the date leaves the row's existing values untouched.
            return;
        }

        List<Integer> rows = new ArrayList<>(10);
        // 行索引
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        rows.add(rowIndex);

        // 清除字段值
        List<String> fields = new DecAdjFieldManager().outputsOf(AdjStep.ONE_QUERY_PERSON, AdjStep.THREE_MATCH, AdjStep.FOUR_RECALC_AMOUNT,
                AdjStep.FIVE_CALCULATE).toList();
        // Without clearing these outputs, values from the old date would remain on the row for any
        // field the rerun does not overwrite.
        clearEntryFields(fields, rows);

        // 新开始时间-重新查询上一次调薪时间等字段
        executeSteps(rows, EnumSet.of(AdjStep.ONE_QUERY_PERSON, AdjStep.TWO_QUERY_LAST_SALARY, AdjStep.THREE_MATCH, AdjStep.FIVE_CALCULATE),
                new AdjAutoExecuteContext.Builder()
                        .queryFields(MATCH_FIELDS)
                        .setValueOnError(true)
                        .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013, PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014, PersonAdjBizMsg.ERROR_003))
                        .changeSourceField("startdate")
                        .showErrorMessage(true)
                        .showSuccessMessage(false)
                        .triggerField("amount")
                        // 删除返回ERROR_009的行
                        .deleteEmptyItemRow(true)
                        .build()
        );

        getView().updateView("applybillent");
    }

    /**
     * 清除明细字段
     */
    private void clearEntryFields(List<String> fields, List<Integer> rowIndexList) {
        // An empty field list or empty row list is a no-op.
        if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(rowIndexList)) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("applybillent");

        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

        IDataModel model = getModel();
        // The clearing runs between beginInit and endInit, so these setValue calls do not fire the
        // form's property-changed handling for each cleared cell.
        model.beginInit();
        for (String field : fields) {
            // Fields not defined on the entry type are skipped rather than passed to setValue.
            if (properties.containsKey(field)) {
                for (Integer rowIndex : rowIndexList) {
                    getModel().setValue(field, null, rowIndex);
                }
            }
        }
        model.endInit();
    }


    /**
     * 根据开始时间重新查询上一次调薪历史记录部分属性字段。
     */
    private void queryLastFileByStartDate(Date newValue, List<Integer> rows) {
        // Builds one parameter map per row, keyed by match key, with the ids and amounts needed to
        // look up the previous adjustment.
        getModel().getDataEntity(true);
        Map<String, Map<String, Object>> matchParam = new HashMap<>(16);
        Map<String, DynamicObject> rowMap = getRowMap(rows);
        rowMap.forEach((key, entry) -> {
            Map<String, Object> temMap = new HashMap<>(16);
            long fileId = entry.getLong("adjfile.id");
            temMap.put("seq", entry.getInt("seq"));
            temMap.put("adjfile", fileId);
            temMap.put("standarditem", entry.getLong("standarditem.id"));
            // 开始时间为空时使用行上原有的开始时间
            temMap.put("startdate", newValue == null ? entry.getDate("startdate") : newValue);
            temMap.put("amount", entry.getBigDecimal("amount"));
            temMap.put("precurrency", entry.getLong("precurrency.id"));
            temMap.put("currency", entry.getLong("currency.id"));
            temMap.put("actualamount", entry.getBigDecimal("actualamount"));
            temMap.put("actualrange", entry.getBigDecimal("actualrange"));
            temMap.put("entsalaryadjrsn", entry.getLong("entsalaryadjrsn.id"));
            temMap.put("entsalaryadjrsn.attributiontype", entry.getString("entsalaryadjrsn.attributiontype"));
            temMap.put("_attributionType", entry.getString("entsalaryadjrsn.attributiontype"));
            temMap.put("assignment", entry.getLong("assignment.id"));
            matchParam.put(key, temMap);
        });

        // Uses a default context, because only the shared parameters are needed and no step
        // switches apply.
        Map<String, Object> commonParam = getCommonParam(new AdjAutoExecuteContext.Builder().build());
        Map<String, Map<String, Object>> lastDecAdjInfoMap = PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParam);
        // The actual range and amount are derived from the last-adjustment results before any
        // field is written back.
        PersonAdjHelper.calActualRangeAndAmount(lastDecAdjInfoMap, commonParam);

        Set<String> updateFields = Stream.of(LAST_ADJ_SALARY_KEYS).collect(Collectors.toSet());
        // No result function is passed, so values are written as returned by the query.
        ApplyBillPersonHelper.setEntryValueByMap(lastDecAdjInfoMap, rowMap, updateFields, null);
    }

    /**
     * Runs only the calculation stage on the selected rows after validating the required header
     * fields.
     */
    private void doManualCalculate(FormOperate source) {
        // 校验必录字段
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(getView(), source)) {
            return;
        }

        List<Integer> rows = getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", "swc-hcdm-formplugin"));
            return;
        }

        // 构建执行参数
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
                .showErrorMessage(Boolean.parseBoolean(source.getOption().getVariableValue("isShowMessage", "true")))
                .setValueOnError(Boolean.parseBoolean(source.getOption().getVariableValue("isSetValueWhenError", "false")))
                .updateFields(CALCULATE_FIELDS)
                .userFilledFields(ImmutableSet.of("amount"))
                .operateName(ResManager.loadKDString("计算", "ApplyBillEdit_21", "swc-hcdm-formplugin"))
                .build();

        executeSteps(rows, EnumSet.of(AdjStep.FIVE_CALCULATE), ctx);
    }


    /**
     * Stages always run in the order 1, 2, 3, 4, 5 written below, whatever order the caller lists
     * them in. No rows returns an empty list at once, skipping the total recalculation and the
     * grid refresh.
     */
    private List<String> executeSteps(List<Integer> rows, EnumSet<AdjStep> steps, AdjAutoExecuteContext ctx) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        // 1.查询当前人员信息
        Map<String, Map<String, Object>> data = getRowPramMap(rows, ctx.getQueryFields(), MSG_DISPLAY_FIELDS);
        Map<String, Object> commonParams = getCommonParam(ctx);

        if (steps.contains(AdjStep.ONE_QUERY_PERSON)) {
            // Only this stage replaces the data map. The later stages' return values are not used
            // here, so only changes they make to data carry forward.
            data = PersonAdjHelper.queryPersonData(data, commonParams);
        }
        // 2.查询最近一次调薪
        if (steps.contains(AdjStep.TWO_QUERY_LAST_SALARY)) {
            PersonAdjHelper.queryLastDecAdjSalary(data, commonParams);
        }
        // 3.查询工资标准表信息
        if (steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdTable(data, commonParams);
        }
        // The grade/rank and amount sub-matches run only when the full THREE_MATCH is absent, so
        // they never run together with it.
        if (steps.contains(AdjStep.THREE_SUB_MATCH_GRADE_RANK) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchGradeRank(data, commonParams);
        }
        if (steps.contains(AdjStep.THREE_SUB_MATCH_STD_AMOUNT) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdAmount(data, commonParams);
        }
        // 4.重算金额字段
        if (steps.contains(AdjStep.FOUR_RECALC_AMOUNT)) {
            PersonAdjHelper.recalcAmountFields(data, commonParams);
        }
        // 5.计算
        if (steps.contains(AdjStep.FIVE_CALCULATE)) {
            PersonAdjHelper.calculate(data, commonParams);

            // 同时执行匹配时，降低这三个错误信息的优先级
            if (steps.contains(AdjStep.THREE_MATCH)) {
                lowerMessagePriority(data, commonParams, ImmutableSet.of(PersonAdjBizMsg.ERROR_013, PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014));
            }
        }

        // 降低需忽略的错误信息的优先级
        lowerMessagePriority(data, commonParams, ctx.getIgnoreErrorMessages());

        if (ctx.isSetValueByMap()) {
            // Values are written before the messages are built and before any ERROR_009 rows are
            // deleted. Deleting first would shift the row indices that rows and getRowMap rely on.
            setEntryValueByMap(data, rows, ctx.getUpdateFields(), ctx.isSetValueOnError(), ctx.getResultCalFunction());
        }
        // 提示错误信息
        List<String> errorMsg = generateErrorMsg(data, commonParams);
        // 根据开关决定是否需要提示
        if (ctx.isShowMessage()) {
            PersonAdjHelper.showTips(errorMsg,
                    ctx.getOperateName(),
                    ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin"),
                    this.getView(), ctx.isShowSuccessMsg());
        }

        // ERROR_009 handling happens only when matching ran, and whether rows are deleted or
        // blanked follows the context flag.
        if (steps.contains(AdjStep.THREE_MATCH)) {
            // 删除或清空返回ERROR_009的行
            deleteEmptyItemRow(data, ctx.isDeleteEmptyItemRow());
        }

        // 重算单据-人员数量和总调整金额
        ApplyBillFormUtils.calPersonAndAmount(getView());
        getView().updateView("applybillent");
        // The message list is returned whether or not it was shown.
        return errorMsg;
    }

    /**
     * 降低指定错误信息的优先级
     *
     * @param result     返回结果
     * @param commonParams 公共参数
     */
    private void lowerMessagePriority(Map<String, Map<String, Object>> result, Map<String, Object> commonParams, Set<PersonAdjBizMsg> messagesSet) {
        PersonAdjHelper.lowerMessagePriority(result, messagesSet);
    }

    /**
     * 重新计算部分字段
     *
     * @param rowIndex 行索引
     */
    private void recalcAmountFields(int rowIndex, String field) {
        executeSteps(Collections.singletonList(rowIndex),
                EnumSet.of(AdjStep.FIVE_CALCULATE, AdjStep.FOUR_RECALC_AMOUNT),
                new AdjAutoExecuteContext.Builder()
                .setValueOnError(true)
                .changeSourceField(field)
                .showSuccessMessage(false)
                .triggerField(field)
                        .showErrorMessage(true).build()
        );
    }

    /**
     * 设定数据
     * @param resultMap 结果
     * @param rows 行数
     * @param fields 字段
     * @param isSetValueWhenError 存在错误时是否仍然设值
     */
    private void setEntryValueByMap(Map<String, Map<String, Object>> resultMap, List<Integer> rows, Set<String> fields, boolean isSetValueWhenError, Function<Map<String, Object>, Object> resultCalFunction) {
        // Chooses which results are written back. With isSetValueWhenError every result passes.
        // Otherwise a result passes when it has no messages or only messages below ERROR level,
        // and a row with any ERROR-level message keeps its current values.
        Map<String, DynamicObject> rowMap = getRowMap(rows);
        Map<String, Map<String, Object>> tempMap = new HashMap<>(16);

        resultMap.forEach((key, dataMap) -> {
            if (isSetValueWhenError) {
                tempMap.put(key, dataMap);
                return;
            }

            List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
            if (CollectionUtils.isEmpty(msgList)) {
                tempMap.put(key, dataMap);
                return;
            }

            boolean isContainError = false;
            for (PersonAdjErrorEntity msg : msgList) {
                if (msg.getMsgLevel() == PersonAdjMsgLevel.ERROR) {
                    isContainError = true;
                    break;
                }
            }

            if (!isContainError) {
                tempMap.put(key, dataMap);
            }
        });

        ImmutableSet.of("amount", "intervalmin", "intervalmax", "stdmiddlevalue");
        // Each result is matched to its grid row by match key through rowMap; only fields in the
        // given set are written, each through resultCalFunction when one is supplied.
        ApplyBillPersonHelper.setEntryValueByMap(tempMap, rowMap, fields, resultCalFunction);
        getView().updateView("applybillent");
        ignoredDataChanged();
    }


    /**
     * Null-safe numeric equality that ignores scale: two nulls are equal, null against a value is
     * not, and 1.50 equals 1.5.
     */
    private boolean isBigDecimalEquals(BigDecimal first, BigDecimal second) {
        if (first == null) {
            return second == null;
        }
        if (second == null) {
            return false;
        }
        return (first.compareTo(second) == 0);
    }

    /**
     * 获取行数据
     * @param rows 行数
     * @return 以匹配Key为键的行数据
     */
    private Map<String, DynamicObject> getRowMap(List<Integer> rows) {
        // Maps each given row index of applybillent to its row, keyed the same way as the person
        // result maps. Indices must be valid for the current entry. If two rows produce the same
        // key, the later row replaces the earlier one.
        Map<String, DynamicObject> matchParam = new HashMap<>(16);
        if (CollectionUtils.isEmpty(rows)) {
            return matchParam;
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("applybillent");
        for (int selectedRow : rows) {
            DynamicObject tempRow = entryEntity.get(selectedRow);
            String key = ApplyBillPersonHelper.genMatchKey(tempRow);
            matchParam.put(key, tempRow);
        }

        return matchParam;
    }

}
