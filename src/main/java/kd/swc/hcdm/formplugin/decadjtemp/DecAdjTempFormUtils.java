/*
 * Recalculates rows of the "adjentry" grid when a grade, rank or amount is edited. It first clears
 * the values that depend on the edit, then matches the standard table through IStdTableSpiService,
 * scales the result by the row coefficient and hands the row to PersonAdjHelper to recalculate.
 * Rows travel as maps keyed by genMatchKey (standard item id plus seq): getRowParamMap reads them
 * out of the grid, the helpers compute on them, and setEntryValueByMap writes chosen fields back.
 * After each write-back, the business-changed flags of the derived fields in ignoredField are
 * reset so those fields do not count as user edits.
 */
package kd.swc.hcdm.formplugin.decadjtemp;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadjtemp.DecAdjTempHelper;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hcdm.common.enums.HrDecSalaryBizType;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds static helpers only; the logger and the ignoredField array are the only shared state.
 */
public class DecAdjTempFormUtils implements DecAdjTempConstants {

    /**
     * Records the message of a failed standard-table match; that failure is otherwise silent to
     * the user.
     */
    private static final Log logger = LogFactory.getLog(DecAdjTempFormUtils.class);

    /**
     * Entry fields whose changes are not counted as business changes.
     */
    private static final String[] ignoredField = {
            "salarystdv",
            "salarystdv_id",
            "stdcoefficientv",
            "stdscmv",
            "stdscmv_id",
            "graderankshow"
    };

    /**
     * Handles a grade edit, but only for rows whose matchtype is PERSON_PROP or STD_DATA_VALUE. It
     * clears the rank and the grade-derived values, then, if a grade was chosen, matches and
     * recalculates the row. The rank column is enabled only when the row uses ranks.
     */
    public static void salaryGradePropertyChanged(IFormView formView, IDataModel model, PropertyChangedArgs evt) {
        // Only the first change in the change set is read, so each call handles a single row.
        int currentRowIndex = evt.getChangeSet()[0].getRowIndex();
        DynamicObject adjPersonEntryDyObj = model.getEntryRowEntity("adjentry", currentRowIndex);
        String matchType = adjPersonEntryDyObj.getString("matchtype");
        if (ApplyBillConstants.MatchType.PERSON_PROP.equals(matchType)
                || ApplyBillConstants.MatchType.STD_DATA_VALUE.equals(matchType)) {
            // clear rank and the values derived from the grade
            model.setValue("salaryrank", null, currentRowIndex);
            // These are cleared before the match so that an empty or failed match result, which
            // returns early, leaves them null instead of showing the previous grade's values.
            model.setValue("intervalmax", null, currentRowIndex);
            model.setValue("intervalmin", null, currentRowIndex);
            model.setValue("stdmiddlevalue", null, currentRowIndex);
            model.setValue("salarypercent", null, currentRowIndex);
            model.setValue("salaryseeprate", null, currentRowIndex);

            // A cleared grade skips the match and leaves the rank disabled, because a rank cannot
            // be chosen without a grade.
            if (evt.getChangeSet()[0].getNewValue() != null) {
                // Passing true means that when the row uses ranks, the amount is not written yet;
                // it is filled once a rank is chosen and salaryRankPropertyChanged matches again
                // with false.
                matchAmountAfterChangeGradeRank(formView, model, currentRowIndex, true);

                calculateRow(formView, model, currentRowIndex);

                boolean isUseSalaryRank = adjPersonEntryDyObj
                        .getBoolean("isusesalaryrank");
                // Ranks are editable only when the row's standard uses them; otherwise the grade
                // alone fixes the amount.
                if (isUseSalaryRank) {
                    formView.setEnable(Boolean.TRUE, currentRowIndex, new String[]{"salaryrank"});
                } else {

                    formView.setEnable(Boolean.FALSE, currentRowIndex, new String[]{"salaryrank"});
                }
            } else {
                formView.setEnable(Boolean.FALSE, currentRowIndex, new String[]{"salaryrank"});
            }
        }
        formView.updateView("adjentry");
    }

    /**
     * Handles a rank edit. Clearing the rank does nothing here. A chosen rank is matched with
     * isGradeChange false, so the amount is always written from the match before the row is
     * recalculated.
     */
    public static void salaryRankPropertyChanged(IFormView formView, IDataModel model, PropertyChangedArgs evt) {
        int currentRowIndex = evt.getChangeSet()[0].getRowIndex();
        DynamicObject adjPersonEntryDyObj = model.getEntryRowEntity("adjentry", currentRowIndex);
        String matchType = adjPersonEntryDyObj.getString("matchtype");
        if ((evt.getChangeSet()[0].getNewValue() != null) && (ApplyBillConstants.MatchType.PERSON_PROP.equals(matchType)
                || ApplyBillConstants.MatchType.STD_DATA_VALUE.equals(matchType))) {
            matchAmountAfterChangeGradeRank(formView, model, currentRowIndex, false);

            calculateRow(formView, model, currentRowIndex);
        }
    }

    /**
     * Handles a manual amount edit. The three result fields are cleared for every match type, so
     * clearing the amount leaves them empty. They are recalculated only when a new amount is
     * present and the match type applies.
     */
    public static void amountPropertyChanged(IFormView formView, IDataModel model, PropertyChangedArgs evt) {
        int currentRowIndex = evt.getChangeSet()[0].getRowIndex();
        DynamicObject adjPersonEntryDyObj = model.getEntryRowEntity("adjentry", currentRowIndex);
        String matchType = adjPersonEntryDyObj.getString("matchtype");

        // The clearing writes are wrapped in beginInit and endInit, the same pairing used for the
        // other batched writes in this class.
        model.beginInit();
        model.setValue("overstandardtype", null, currentRowIndex);
        model.setValue("salarypercent", null, currentRowIndex);
        model.setValue("salaryseeprate", null, currentRowIndex);
        model.endInit();
        if ((evt.getChangeSet()[0].getNewValue() != null) && (ApplyBillConstants.MatchType.PERSON_PROP.equals(matchType)
                || ApplyBillConstants.MatchType.STD_DATA_VALUE.equals(matchType)
                )) {
            calculateRow(formView, model, currentRowIndex);
        }
        formView.updateView("adjentry");
    }

    /**
     * Adds a query filter to the grade or rank lookup, built from the values read off the model
     * without a row index. The rank filter takes the selected grade as an extra input, so ranks
     * are narrowed to that grade.
     */
    public static void addGradeOrRankF7Filter(IFormView formView, IDataModel model,
                                              BeforeF7SelectEvent event, boolean isGrade) {

        long orgId = model.getDataEntity().getLong("org.id");
        String matchType = (String) model.getValue("matchtype");
        String grandRankRangeJson = (String) model.getValue("graderankrange");
        DynamicObject stdv = (DynamicObject) model.getValue("salarystdv");
        DynamicObject item = (DynamicObject) model.getValue("standarditem");
        DynamicObject stdScmV = (DynamicObject) model.getValue("stdscmv");
        DynamicObject grade = (DynamicObject) model.getValue("salarygrade");
        DynamicObject country = (DynamicObject) model.getValue("country");
        // Each id stays 0L when its field is empty, and that zero is passed to the filter helper
        // unchanged.
        long stdTableId = 0L;
        long standardItemId = 0L;
        long stdScmVId = 0L;
        long gradeId = 0L;
        long countryId = 0L;
        if (stdv != null) {
            stdTableId = stdv.getLong("id");
        }
        if (item != null) {
            standardItemId = item.getLong("id");
        }
        if (stdScmV != null) {
            stdScmVId = stdScmV.getLong("id");
        }
        if (grade != null) {
            gradeId = grade.getLong("id");
        }
        if (country != null) {
            countryId = country.getLong("id");
        }
        if (isGrade) {
            event.getCustomQFilters().add(CommonHcdmBizHelper.getSalaryGradeFilter(
                    matchType, stdTableId, standardItemId, grandRankRangeJson, orgId, stdScmVId, countryId));
        } else {
            // the rank filter also depends on the selected grade
            event.getCustomQFilters().add(CommonHcdmBizHelper.getSalaryRankFilter(
                    matchType, stdTableId, standardItemId, grandRankRangeJson, gradeId, orgId, stdScmVId, countryId));
        }
    }


    /**
     * Matches the standard table amount and grade interval after the grade or rank changed.
     *
     * @param formView
     * @param model
     * @param currentRowIndex
     * @param isGradeChange
     */
    public static void matchAmountAfterChangeGradeRank(IFormView formView, IDataModel model, int currentRowIndex, boolean isGradeChange) {
        // Sends a single match request and uses only the first result. An empty or unsuccessful
        // result leaves the row as it is, apart from a logged message on failure.
        DynamicObject adjPersonEntryDyObj = model.getEntryRowEntity("adjentry", currentRowIndex);
        boolean isUseSalaryRank = adjPersonEntryDyObj.getBoolean("isusesalaryrank");
        List<StdTableDataMatchParam> paramList = new ArrayList<>(10);
        StdTableDataMatchParam param = new StdTableDataMatchParam();
        // The table id comes from the salarystdv version field, not from a table header field.
        Long stdTableVid = adjPersonEntryDyObj.getLong("salarystdv.id");
        param.setStdTableId(stdTableVid);
        param.setStdItemId(adjPersonEntryDyObj.getLong("standarditem.id"));
        param.setGradeId(adjPersonEntryDyObj.getLong("salarygrade.id"));
        param.setRankId(adjPersonEntryDyObj.getLong("salaryrank.id"));
        // a grade change with ranks in use has no rank yet, so the rank check is skipped
        if (isGradeChange && isUseSalaryRank) {
            param.setSkipUseRankCheck(true);
        }
        paramList.add(param);
        // The request list always holds exactly one parameter, so at most one result is expected.
        List<StdTableDataMatchResult> matchResult = IStdTableSpiService.get().matchStdTableData(paramList);
        if (CollectionUtils.isEmpty(matchResult)) {
            return;
        }
        StdTableDataMatchResult stdDataMatchResult = matchResult.get(0);
        if (!stdDataMatchResult.isSuccess()) {
            logger.error(stdDataMatchResult.getMessage());
            return;
        }
        BigDecimal oriAmount = stdDataMatchResult.getAmount();
        BigDecimal coefficientValue = adjPersonEntryDyObj.getBigDecimal("coefficientvalue");
        BigDecimal amount = oriAmount;
        // A null or zero coefficient counts as 1. For example, a matched 5000 with coefficient 1.2
        // gives 6000; with coefficient 0 or none it stays 5000.
        if (coefficientValue == null || BigDecimal.ZERO.compareTo(coefficientValue) == 0) {
            coefficientValue = BigDecimal.ONE;
        }
        if (oriAmount != null && !SWCObjectUtils.isEmpty(coefficientValue)) {
            amount = oriAmount.multiply(coefficientValue);
        }
        model.beginInit();
        // The amount is written unless this is a grade change on a row that uses ranks; in that
        // case the amount waits for the rank. The interval values are written in every case.
        if (!isGradeChange || !isUseSalaryRank) {
            model.setValue("amount", amount, currentRowIndex);
        }
        model.setValue("intervalmax", stdDataMatchResult
                .getGradeMaxAmount(), currentRowIndex);
        model.setValue("intervalmin", stdDataMatchResult
                .getGradeMinAmount(), currentRowIndex);
        model.setValue("stdmiddlevalue", stdDataMatchResult
                .getGradeMiddleAmount(), currentRowIndex);
        // With no amount, the actual amount and range cannot be derived, so they are cleared. This
        // also happens when the amount itself was not written.
        if (amount == null) {

            model.setValue("actualamount", null, currentRowIndex);
            model.setValue("actualrange", null, currentRowIndex);
        }
        model.endInit();
        // The view refreshes mirror the conditional writes above, so the grid shows exactly what
        // was changed.
        if (!isGradeChange || !isUseSalaryRank) {
            formView.updateView("amount", currentRowIndex);
        }
        formView.updateView("intervalmax", currentRowIndex);
        formView.updateView("intervalmin", currentRowIndex);
        formView.updateView("stdmiddlevalue", currentRowIndex);
        if (amount == null) {
            formView.updateView("actualamount", currentRowIndex);
            formView.updateView("actualrange", currentRowIndex);
        }
    }

    /**
     * Calculates a single entry row.
     *
     * @param formView
     * @param model
     * @param currentRowIndex
     */
    public static void calculateRow(IFormView formView, IDataModel model, int currentRowIndex) {
        // Wraps the single index in a list so that the single-row and batch paths share one
        // implementation.
        calculateRows(formView, model, Lists.newArrayList(currentRowIndex));
    }

    /**
     * Calculates the given entry rows and writes the results back.
     *
     * @param formView
     * @param model
     * @param rowIndexList
     */
    public static void calculateRows(IFormView formView, IDataModel model, List<Integer> rowIndexList) {
        // Only the five result fields are written back. With true, they are written even for rows
        // whose results carry error messages.
        Map<String, Map<String, Object>> entryRowMap = entryCalculate(formView, model, rowIndexList);
        setEntryValueByMap(formView, model, entryRowMap, rowIndexList,
                ImmutableSet.of("salarypercent",
                        "salaryseeprate",
                        "overstandardtype",
                        "actualamount",
                        "actualrange"), true);
    }

    /**
     * Collects the listed fields of each row, runs PersonAdjHelper.calculate, then runs
     * recalcAmountFields with "amount" as the trigger. The map returned by recalcAmountFields is
     * what callers write back.
     */
    public static Map<String, Map<String, Object>> entryCalculate(IFormView formView, IDataModel model, List<Integer> rows) {
        // The second set holds dotted paths. getRowParamMap adds them to the fields read, and
        // getFieldValue reads each through row.get.
        Map<String, Map<String, Object>> rowPramMap = getRowParamMap(model, rows, ImmutableSet.of("amount",
                        "currency",
                        "currency.amtprecision",
                        "stdcurrency",
                        "stdcurrency.amtprecision",
                        "preamount",
                        "precurrency",
                        "precurrency.amtprecision",
                        "stdmiddlevalue",
                        "intervalmin",
                        "intervalmax",

                        "salarygrade",
                        "salarystdv",
                        "standarditem",
                        "graderankrange",

                        "excesscontrol",
                        "matchtype",

                        "stdcoefficientv",
                        "coefficientvalue"),
                ImmutableSet.of("employee.name",
                        "employee.empnumber",
                        "standarditem.name",
                        "stdscmv.name",
                        "salarystdv.name",
                        "entsalaryadjrsn.attributiontype"));

        // Localized operation name, passed on as opName for use in messages.
        String opName = ResManager.loadKDString("\u8ba1\u7b97", "DecAdjTempFormUtils_0", "swc-hcdm-formplugin", new Object[0]);
        // Marks "amount" as user-filled for the calculation helpers.
        Map<String, Object> commonParams = getCommonParam(opName, ImmutableSet.of("amount"), formView, model);

        PersonAdjHelper.calculate(rowPramMap, commonParams);

        // triggerField is added only after calculate, so only recalcAmountFields receives it.
        commonParams.put("triggerField", "amount");
        return PersonAdjHelper.recalcAmountFields(rowPramMap, commonParams);
    }

    /**
     * Queries the last salary info of the given rows, then recalculates them.
     *
     * @param formView
     * @param model
     * @param rowIndexList
     */
    public static void queryLastAndCalculateRows(IFormView formView, IDataModel model, List<Integer> rowIndexList) {
        // An empty field set makes getRowParamMap copy every entry field plus the dotted extras,
        // because the last-salary query needs the whole row. The order here is the reverse of
        // entryCalculate: query the last salary, clear the actual fields, recalculate amounts,
        // then calculate.
        Map<String, Map<String, Object>> rowPramMap = getRowParamMap(model, rowIndexList, Collections.emptySet(),
                ImmutableSet.of("employee.name",
                        "employee.empnumber",
                        "standarditem.name",
                        "stdscmv.name",
                        "salarystdv.name",
                        "entsalaryadjrsn.attributiontype"));
        // The operation name is empty on this path, unlike the one used in entryCalculate.
        Map<String, Object> commonParams = DecAdjTempFormUtils.getCommonParam("", ImmutableSet.of("amount"), formView, model);
        PersonAdjHelper.queryLastDecAdjSalary(rowPramMap, commonParams);

        // putIfAbsent keeps any triggerField already in the common parameters.
        commonParams.putIfAbsent("triggerField", "amount");

        List<String> fields = Lists.newArrayList("actualrange", "actualamount");
        // The actual range and amount are nulled in every row map, so the recalculation starts
        // from empty values instead of the row's current ones.
        clearEntryFields(fields, rowPramMap);

        PersonAdjHelper.recalcAmountFields(rowPramMap, commonParams);
        PersonAdjHelper.calculate(rowPramMap, commonParams);
        // getLastSalaryInfoFields builds a new mutable set on every call, so adding the result
        // fields here affects no other caller.
        Set<String> lastFields = getLastSalaryInfoFields();
        lastFields.addAll(ImmutableSet.of("salarypercent",
                "salaryseeprate",
                "overstandardtype",
                "actualamount",
                "actualrange"));
        // Both the last-salary fields and the recalculated result fields are written back,
        // including for rows with errors.
        setEntryValueByMap(formView, model, rowPramMap, rowIndexList, lastFields, true);
    }

    /**
     * Puts an explicit null under each field, so the keys exist with empty values rather than
     * being absent. Null row maps are skipped.
     */
    public static void clearEntryFields(List<String> fields, Map<String, Map<String, Object>> rowPramMap) {
        for (Map.Entry<String, Map<String, Object>> mapEntry : rowPramMap.entrySet()) {
            Map<String, Object> value = mapEntry.getValue();
            if (value != null) {
                for (String field : fields) {
                    value.put(field, null);
                }
            }
        }
    }

    /**
     * Fields holding the last salary info.
     *
     * @return
     */
    public static Set<String> getLastSalaryInfoFields() {
        // Returns a new HashSet each time so that callers may add to it freely.
        return Sets.newHashSet(
                "preamount",
                "presalarygrade",
                "presalaryrank",
                "precurrency",
                "prefrequency",
                "pregraderankshow",
                "presalarypercent",
                "presalaryseeprate",
                "presalarystdv"
        );
    }

    /**
     * Builds one map of field values per row, keyed by genMatchKey. The LinkedHashMap keeps the
     * order of the row list. Rows that produce the same key share one map, and the later row's
     * values overwrite the earlier ones. An empty row list returns an immutable empty map.
     */
    public static Map<String, Map<String, Object>> getRowParamMap(IDataModel model,
                                                                  List<Integer> rows,
                                                                  Set<String> fields, Set<String> extFields) {
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyMap();
        }

        // The field names of the adjentry entity, used when every field is requested.
        Set<String> allFields = model.getDataEntityType().getAllEntities().get("adjentry").getFields().keySet();

        DynamicObjectCollection entryEntity =
                model.getDataEntity(true).getDynamicObjectCollection("adjentry");
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);

        // isAll is decided before the extras are merged. For an empty fields set, the merged copy
        // built below is ignored and every entity field plus the extras is read instead.
        boolean isAll = CollectionUtils.isEmpty(fields);

        // add the extra fields to the queried ones
        if (!CollectionUtils.isEmpty(extFields)) {
            // Both sets are copied before adding: a map key set rejects add, and callers pass
            // immutable sets.
            allFields = new HashSet<>(allFields);
            allFields.addAll(extFields);

            if (fields != null) {
                fields = new HashSet<>(fields);
                fields.addAll(extFields);
            }
        }

        for (int selectedRow : rows) {
            // Each row index must lie within the entry collection, or get fails.
            DynamicObject tempRow = entryEntity.get(selectedRow);
            String key = genMatchKey(tempRow);
            Map<String, Object> temMap = matchParam
                    .computeIfAbsent(key, item -> new HashMap<>(16));
            if (isAll) {
                for (String field : allFields) {
                    temMap.put(field, getFieldValue(tempRow, field));
                }
            } else {
                for (String field : fields) {
                    temMap.put(field, getFieldValue(tempRow, field));
                }
            }
        }
        return matchParam;
    }

    /**
     * Builds the shared parameters for the PersonAdjHelper calls. The base entity is the form id,
     * a null user-filled set becomes an empty set, and permission checks are always marked as
     * ignored, with calculation marked as depending on the grade.
     */
    public static Map<String, Object> getCommonParam(String opName,
                                                     Set<String> userFilledFields,
                                                     IFormView formView,
                                                     IDataModel model) {
        Map<String, Object> commonParam = new HashMap<>(16);
        commonParam.put("baseEntityId", formView.getFormShowParameter().getFormId());
        commonParam.put("userFilledFields",
                userFilledFields == null ? new HashSet<>(16) : userFilledFields);
        commonParam.put("opName", opName);
        commonParam.put("isIgnorePermValidate", true);
        commonParam.put("isCalcDependOnGrade", true);
        return commonParam;
    }

    /**
     * Turns a row value into plain data. A reference becomes its id, a non-empty collection
     * becomes the list of its fbasedataid_id values, and anything else, including an empty
     * collection, is returned as is.
     */
    public static Object getFieldValue(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        if (value instanceof DynamicObjectCollection
                && !CollectionUtils.isEmpty((DynamicObjectCollection) value)) {
            return ((DynamicObjectCollection) value).stream()
                    .map(item -> item.get("fbasedataid_id"))
                    .collect(Collectors.toList());
        }
        return value;
    }

    /**
     * Writes the values of the result map into the entry rows.
     *
     * @param formView
     * @param model
     * @param resultMap
     * @param rowIndexList
     * @param fields
     * @param isSetValueWhenError
     */
    public static void setEntryValueByMap(IFormView formView, IDataModel model,
                                          Map<String, Map<String, Object>> resultMap, List<Integer> rowIndexList,
                                          Set<String> fields, boolean isSetValueWhenError) {
        // Finds each target row by the same key used to build resultMap, keeps only the result
        // maps allowed by isSetValueWhenError, and lets ApplyBillPersonHelper write the listed
        // fields.
        Map<String, DynamicObject> rowMap = getRowDynamicObjectMap(model, rowIndexList);

        // unless values are set on error, skip rows that have an error message
        Map<String, Map<String, Object>> tempMap = new HashMap<>(16);
        // With true, every result is kept. With false, a row is dropped only when its
        // _errorMsgList holds at least one ERROR-level message; rows with only lower-level
        // messages are still written.
        resultMap.forEach((key, dataMap) -> {
            if (isSetValueWhenError) {
                tempMap.put(key, dataMap);
                return;
            }
            List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils
                    .getObject(dataMap, "_errorMsgList");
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

        // Each field's value to write is read from the "newValue" entry of its parameter map.
        ApplyBillPersonHelper.setEntryValueByMap(tempMap, rowMap, fields, paramMap -> {
            return MapUtils.getObject(paramMap, "newValue");
        });
        formView.updateView("adjentry");
        // The flags are reset after the writes, so the derived fields just written are not counted
        // as business changes.
        ignoredDataChanged(model);
    }

    /**
     * Maps each key to its live entry row. If two rows share a key, the later row replaces the
     * earlier one, whereas getRowParamMap merges their values.
     */
    private static Map<String, DynamicObject> getRowDynamicObjectMap(IDataModel model,
                                                                     List<Integer> rows) {
        Map<String, DynamicObject> matchParam = new HashMap<>(16);
        if (CollectionUtils.isEmpty(rows)) {
            return matchParam;
        }
        DynamicObjectCollection entryEntity =
                model.getDataEntity(true).getDynamicObjectCollection("adjentry");

        for (int selectedRow : rows) {
            DynamicObject tempRow = entryEntity.get(selectedRow);
            String key = genMatchKey(tempRow);
            matchParam.put(key, tempRow);
        }
        return matchParam;
    }

    // resets the business-changed flag of the ignored fields so they do not mark the data as changed
    private static void ignoredDataChanged(IDataModel model) {
        // Walks every entry row, not only the rows just written.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("adjentry");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityState dataEntityState = dynamicObject.getDataEntityState();
            for (String field : ignoredField) {
                IDataEntityProperty property = properties.get(field);
                if (property != null) {
                    // The flag is cleared by the property's ordinal; fields missing from this
                    // entity are skipped.
                    dataEntityState.setBizChanged(property.getOrdinal(), Boolean.FALSE);
                    if (property instanceof MulBasedataProp) {
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject
                                .getDynamicObjectCollection(property);
                        for (DynamicObject object : dynamicObjectCollection) {
                            DataEntityState mulEntityState = object.getDataEntityState();
                            // For a multi-value reference field, the first three flags of each of
                            // its items are cleared as well.
                            mulEntityState.setBizChanged(0,false);
                            mulEntityState.setBizChanged(1,false);
                            mulEntityState.setBizChanged(2,false);
                        }
                    }
                }
            }
        }
        model.getDataChanged();
    }

    /**
     * Compares with compareTo, so scale is ignored: 1.0 and 1.00 are equal, two nulls are equal,
     * and a null never equals a value.
     */
    private static boolean isBigDecimalEquals(BigDecimal first, BigDecimal second) {
        if (first == null) {
            return second == null;
        }
        if (second == null) {
            return false;
        }
        return first.compareTo(second) == 0;
    }

    /**
     * Builds the messages through generateErrorMsg and shows them under a localized title, using
     * the opName from the common parameters.
     */
    public static void showTips(IFormView formView, IDataModel model, Map<String, Map<String, Object>> matchResult,
                                Map<String, Object> commonParams) {
        String opName = (String) commonParams.get("opName");
        String title = ResManager.loadKDString("\u6570\u636e\u6821\u9a8c\u5931\u8d25", "DecAdjTempFormUtils_1", "swc-hcdm-formplugin", new Object[0]);

        List<String> errorMsg = generateErrorMsg(formView, model, matchResult, commonParams);
        PersonAdjHelper.showTips(errorMsg, opName, title, formView, false);
    }

    /**
     * Builds the error messages, grouped in the order the standard items first appear.
     *
     * @param formView
     * @param model
     * @param matchResult
     * @param commonParam
     * @return
     */
    private static List<String> generateErrorMsg(IFormView formView, IDataModel model,
                                                 Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParam) {

        // The message priority is the header's loglevel when the entity has that property;
        // otherwise it is the RZD_BIZ_TIPS level.
        DynamicObject entity = model.getDataEntity();
        boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
        int msgPriority = PersonAdjMsgShowPriority.RZD_BIZ_TIPS.getLevel();
        if (isContainLogLevel) {
            msgPriority = entity.getInt("loglevel");
        }
        Map<String, List<String>> msgResult = PersonAdjHelper.groupAndGenerateErrorMsg(matchResult, commonParam, getEntityNumberByView(formView), msgPriority);

        Map<Integer, List<String>> msgMap = new LinkedHashMap<>(16);
        Map<Long, Integer> indexMap = new HashMap<>(16);
        AtomicInteger atomicInteger = new AtomicInteger(0);
        // Groups the messages by standard item, in order of first appearance. For example, keys A
        // (item 7), B (item 9) and C (item 7) give 7→0 and 9→1, so the output is A's and C's
        // messages, then B's. Rows with no item share the Long.MAX_VALUE group.
        matchResult.forEach((key, dataMap) -> {
            Long tempItemId = MapUtils.getLong(dataMap, "standarditem", Long.MAX_VALUE);

            Integer index = indexMap.computeIfAbsent(tempItemId, item -> atomicInteger.getAndIncrement());
            List<String> msgs = msgMap.computeIfAbsent(index, item -> new ArrayList<>(10));
            msgs.addAll(msgResult.getOrDefault(key, Collections.emptyList()));
        });
        List<String> msgList = new ArrayList<>(10);
        // The loop bound includes one index past the last one assigned; that index has no list, so
        // it adds nothing.
        for (int i = 0; i <= atomicInteger.get(); i++) {
            msgList.addAll(msgMap.getOrDefault(i, Collections.emptyList()));
        }
        // Repeated messages are removed, and the first occurrence keeps its place.
        return msgList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns the form id of the view.
     */
    private static String getEntityNumberByView(IFormView formView) {
        return formView.getFormShowParameter().getFormId();
    }

    /**
     * Builds the row key from the standard item and the row sequence.
     *
     * @param entry
     * @return
     */
    public static String genMatchKey(DynamicObject entry) {
        // The key uses the row's seq field, not its position in the list.
        Long itemID = entry.getLong("standarditem.id");
        int index = entry.getInt("seq");
        return genMatchKey(itemID, index);
    }

    /**
     * Builds the row key from the standard item id and the row index.
     */
    public static String genMatchKey(Long itemId, int index) {
        // The first part of the key is always 0L on this form.
        return DecAdjTempHelper.genMatchKey(0L, itemId, index);
    }

    /**
     * Sets the headers of the last salary info columns.
     *
     * @param entryGrid
     */
    public static void replaceEntryColumnName(EntryGrid entryGrid) {

        // A null grid is ignored. Each last-salary column gets a localized header from the
        // resource bundle.
        if (entryGrid != null) {
            entryGrid.setColumnProperty("precurrency", "header", ResManager.loadKDString("\u5e01\u79cd", "DecAdjTempFormUtils_2", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("prefrequency", "header", ResManager.loadKDString("\u9891\u5ea6", "DecAdjTempFormUtils_3", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("presalarygrade", "header", ResManager.loadKDString("\u85aa\u7b49", "DecAdjTempFormUtils_4", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("presalaryrank", "header", ResManager.loadKDString("\u85aa\u6863", "DecAdjTempFormUtils_5", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("pregraderankshow", "header", ResManager.loadKDString("\u85aa\u7b49\u85aa\u6863\u533a\u95f4", "DecAdjTempFormUtils_6", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("preamount", "header", ResManager.loadKDString("\u91d1\u989d", "DecAdjTempFormUtils_7", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("presalarypercent", "header", ResManager.loadKDString("\u85aa\u916c\u6bd4\u7387\uff08CR\uff09", "DecAdjTempFormUtils_8", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("presalaryseeprate", "header", ResManager.loadKDString("\u85aa\u916c\u6e17\u900f\u7387\uff08PR\uff09", "DecAdjTempFormUtils_9", "swc-hcdm-formplugin", new Object[0]));
            entryGrid.setColumnProperty("presalarystdv", "header", ResManager.loadKDString("\u85aa\u916c\u6807\u51c6\u8868\u7248\u672c", "DecAdjTempFormUtils_10", "swc-hcdm-formplugin", new Object[0]));
        }
    }

    /**
     * Delegates the choice for the given business type to DecAdjTempHelper.
     */
    public static boolean isUseAdjFile(HrDecSalaryBizType type) {
        return DecAdjTempHelper.isUseAdjFile(type);
    }


    /**
     * Recalculates the amounts of the given rows after triggerField changed, then writes back the
     * actual amount, actual range and amount, even for rows with errors. An empty entry collection
     * returns early.
     */
    public static void recalcAmountFields(IFormView view, String triggerField, List<Integer> rows) {

        IDataModel model = view.getModel();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity =
                dataEntity.getDynamicObjectCollection("adjentry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // The empty field set selects every entry field, plus the attribution type of the
        // adjustment reason.
        Map<String, Map<String, Object>> matchParam = getRowParamMap(model, rows, Collections.emptySet(),
                ImmutableSet.of("entsalaryadjrsn.attributiontype"));
        // No field is marked as user-filled on this path; only the trigger is passed.
        Map<String, Object> commonParam = getCommonParam("", Collections.emptySet(), view, model);
        commonParam.put("triggerField", triggerField);

        Map<String, Map<String, Object>> calResult = PersonAdjHelper.recalcAmountFields(matchParam, commonParam);

        Map<String, DynamicObject> rowMap = getRowDynamicObjectMap(model, rows);
        // The row map serves only to stop early when no rows were given; setEntryValueByMap builds
        // its own.
        if (CollectionUtils.isEmpty(rowMap)) {
            return;
        }
        setEntryValueByMap(view, model, calResult, rows, ImmutableSet.of("actualamount","actualrange","amount"), true);
        view.updateView("adjentry");
    }
}
