/*
 * Imports contrast-property rows from an Excel template into the salary standard grid's
 * contrast-setting entry, and builds that template along with its reference sheets. The template
 * columns come from one pipeline that both loadCustomEntryMetas and onValidateTemplate follow:
 * createEntryColumnList, then replaceEntryColumnContainer, then addEntryColumnContainer. Because
 * both use it, an uploaded header can match the one written out. When a template is downloaded,
 * beforeDownLoadTemplate adds one sheet of selectable values per contrast property, plus a grade
 * or grade/rank sheet. dataImport turns each row into a grade/rank range and a map of property
 * config id to value ids, then filters the rows through constraint validation, pushes the accepted
 * rows to the parent view and refreshes the local entry. Per-import state lives in a
 * ContrastSetImportContext that is cached in the import context's ext params.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEventArgs;
import kd.sdk.swc.hcdm.common.dto.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardSmallEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.domain.imports.ImportHelper;
import kd.swc.hcdm.business.domain.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardImportHelper;
import kd.swc.hcdm.business.domain.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.domain.salarystandard.constraint.ConstraintValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.domain.salarystandard.constraint.graph.ConstraintResult;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.matchprop.DefaultStdTableContrastPropExtPlugin;
import kd.swc.hcdm.business.domain.salarystandard.validator.ValidatorAdapter;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;
import kd.swc.hcdm.formplugin.salarystandard.limit.StdTableDataLimitUtil;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description: (薪酬标准表组)导入对照属性
 */
public final class ContrastSetGridImportEdit extends ContrastSetGridCommon implements IDataPort {
    /**
     * Logger used to time the base-data load, the template queries and the sheet writing.
     */
    private static final Log log = LogFactory.getLog(ContrastSetGridImportEdit.class);

    private static final int fixHeadHeight = 3;

    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    /**
     * Property names for the two-column grade/rank reference sheet; they pair by position with the
     * two captions passed alongside them in createGradeRankSheet.
     */
    private static final String[] gradeRankPropertyName = new String[]{"salarygrade", "salaryrank"};
    /**
     * Single-column variant used when the standard is neither broadband nor uses salary ranks.
     */
    private static final String[] gradePropertyName = new String[]{"salarygrade"};
    /**
     * Shared constraint manager used by getCalcConstraintQFilter for each property while the
     * download template is built; validateForImportContrastData creates its own instance instead.
     */
    private StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
    /**
     * Contrast property config ids whose columns are shown and matched by code rather than by
     * name; addEntryColumnContainer reads it to pick the header suffix and getCustomerQueryField
     * reads it to pick the lookup field, so the template header and the import lookup stay
     * consistent.
     */
    private final Set<Long> templateDisplayNumber = ImmutableSetUtil
            .of(1310L, 1010L, 1020L, 1030L, 1040L, 1130L, 1135L, 1050L, 1060L, 1120L,
                    1300L, 1070L);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (operateKey.equals("donothing_import")) {
            ValidateResult result = validateMustInput();
            if (result.isSuccess()) {
                IDataPort.openImportWindow(this.getView(), this, null);
            } else {
                // On failure the error is raised on the parent view, because this form sits inside
                // the parent page.
                IFormView pareView = this.getParentView();
                pareView.showErrorNotification(ResManager
                        .loadKDString("请先完成必填项设置，再进行模板下载。", "SalaryStandardGridImportEdit_0",
                                SWC_HCDM_FORMPLUGIN));
                // Sending the parent view's queued actions makes the notification reach the client
                // during this request.
                this.getView().sendFormAction(pareView);
            }
        }

    }

    @Override
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        String templateFirstName = getTemplateFirstName();
        ImportConfig config = new ImportConfig();
        LocalDate now = LocalDate.now();
        config.setTemplateCaption(templateFirstName);
        String month = String.format(Locale.ROOT, "%02d", now.getMonthValue());
        String day = String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = ResManager
                .loadKDString("数据模板_薪酬标准表对照属性导入模板_{0}{1}", "ContrastSetGridImportEdit_23", SWC_HCDM_FORMPLUGIN,
                        month, day);
        config.setTemplateFileName(fileName);
        config.setTemplateWarningInfo(ResManager.loadKDString("1.请勿修改模板！", "ContrastSetGridImportEdit_7", SWC_HCDM_FORMPLUGIN));
        config.setModelName(templateFirstName);
        // Row limit comes from the domain parameter step3rownum, with 6000 used as the default.
        int limitRow = StdTableDataLimitUtil.getSalaryStdTableParam(StdTableDataLimitUtil.KEY_STEP3ROWNUM, StdTableDataLimitUtil.ROW_NUM_DEFAULT_DATA);
        // Stays 0 when no view or model is available, which leaves the whole limit available.
        int curRow = 0;
        if (this.getView() != null && this.getView().getModel() != null) {
            curRow = this.getView().getModel().getEntryEntity("entryentity").size();
        }
        // Remaining capacity is the limit minus the rows already in the entry, e.g. a limit of
        // 6000 with 5800 existing rows gives 200, and 6000 or more existing rows gives 0; the
        // total cap stays at the full limit.
        int remainRows = limitRow;
        if (curRow >= limitRow) {
            remainRows = 0;
        } else {
            remainRows = Math.max(0, limitRow - curRow);
        }
        config.setMaxRowCount(remainRows);
        config.setTotalMaxRowCount(limitRow);
        // Batched import is requested; getImportContext caches its context in the import context's
        // ext params, so state built for one call is reused by later calls.
        config.setNeedSplitBatchImport(true);
        evt.setImportConfig(config);
    }

    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        IFormView parentView = this.getParentView();
        IDataModel mainModel = parentView.getModel();
        SalaryStandardBaseEntity baseEntity = EntityConverter.dynamicObjToSalaryStdEntity(mainModel.getDataEntity());
        // The rank flag is numeric on the base entity here, and any positive value counts as ranks
        // being used.
        List<EntryColumnContainer> splitEntryColumns = createEntryColumnList(baseEntity.getType(), baseEntity.getIsUseSalaryRank() > 0);
        List<EntryColumnContainer> containers = replaceEntryColumnContainer(wrapper.getContainers(), splitEntryColumns);
        List<EntryColumnContainer> entryColumnContainers = addEntryColumnContainer(containers);
        // Columns flagged for ignoring by their entry property features are removed so they take
        // no part in the header comparison.
        Set<String> ignoreSet = SWCExportEntryHelper
                .getIgnoreColumnByFeatures(this.getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties(), true);
        SWCExportEntryHelper.removeIgnoreColumn(entryColumnContainers, ignoreSet);

        // The head height decides how many header rows are generated, but only the first generated
        // row is compared with the uploaded one.
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(entryColumnContainers);
        List<Map<Integer, String>> dataHeadSource = SalaryStandardImportHelper.getSourceHeadData(entryColumnContainers, headHeight, this.getModel());

        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
        // The template fails when no expected header could be built, when the upload has no
        // header, or when the first header rows differ by chekMapEqual.
        if (dataHeadSource.isEmpty() || evt.getDataHead() == null || evt.getDataHead().isEmpty() || !SalaryStandardImportHelper
                .chekMapEqual(dataHeadSource.get(0), evt.getDataHead().get(0))) {
            validateResult.failed();
            source.getView().showErrorNotification(ResManager.loadKDString("导入模板格式错误，请上传正确格式的数据模板。",
                    "ImportConstants_3", "swc-hcdm-common"));
            // 模板对比结果(不通过)
        }
        // The result is always set on the event; it carries a failure only when failed() was
        // called above.
        evt.setValidateResults(validateResult);
    }

    @Override
    public void dataImport(DataImportEvent evt) {
        ContrastSetImportContext context = getImportContext(evt.getImportContext());
        SalaryStandardEntryData stdData = context.getStdData();
        boolean isUseSalaryRank = stdData.getStdBaseEntity().isUseSalaryRank();
        Map<String, KeyValue> captions = context.getCaptions();
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // Maps column index to column key, taken from the first header row of the upload.
        Map<Integer, String> colIdMap = dataHead.get(0);
        // 对照属性
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        ProgressHandler processHandler = evt.getProcessHandler();

        // 开始薪等 开始薪档
        Map<String, LocaleString> gradeRankKeyNameMap = generateGradeRankMap();
        List<String> gradeRankKeys = Lists.newArrayList(gradeRankKeyNameMap.keySet());
        String beginGradeKey = gradeRankKeys.get(0); // 开始薪等key
        String beginRankKey = gradeRankKeys.get(1); // 开始薪档key
        String endGradeKey = gradeRankKeys.get(2); // 结束薪等key
        String endRankKey = gradeRankKeys.get(3); // 结束薪档key

        // Maps column key to property config id; a column missing here is still validated but its
        // ids are not stored.
        Map<String, Long> stdPropKeyMap = context.getStdPropKeyMap();
        List<ContrastPropConfigEntity> props = stdData.getContrastPropEntities()
                .stream()
                .map(ContrastPropEntity::getPropConfigEntity)
                .collect(Collectors.toList());

        // 自定义过滤条件

        HashMap<String, IPermissionHandler> customQFilterHandlerMap = context.getCustomQFilterHandlerMap();
        // 构建key = 薪等名称 、 value = element
        Map<String, SalaryGradeEntity> gradeEntityMap = GradeRankHelper.groupByGradeName(stdData.getGradeEntities());
        // 构建key = 薪档名称 、 value = element
        Map<String, SalaryRankEntity> rankEntityMap = GradeRankHelper.groupByRankName(stdData.getRankEntities());

        long beginTime = System.currentTimeMillis();

        // Columns listed in templateDisplayNumber are looked up by code; the others use
        // loadBaseData's default field.
        Map<String, String> queryFieldMap = getCustomerQueryField(colIdMap);
        // 加载各列单元格值对应的基础资料
        Map<String, Map<String, List<DynamicObject>>> colDynamic = ImportHelper
                .loadBaseData(colIdMap, dataRow, this.getModel(), customQFilterHandlerMap, queryFieldMap);

        log.info("ImportHelper.loadBaseData cose {} ms", (System.currentTimeMillis() - beginTime));

        List<ContrastRowDataEntity> contrastDataList = new ArrayList<>(10);
        // Cap on values per cell, from step3valuenum with 500 as the default.
        int limitValueNum = StdTableDataLimitUtil.getSalaryStdTableParam(StdTableDataLimitUtil.KEY_STEP3VALUENUM, StdTableDataLimitUtil.GRID_VALUE_NUM_DEFAULT_DATA);
        String valueNumTips = ResManager.loadKDString("领域参数中最大对照属性单元格值数据个数限制【%1$s】个，当前可导入【%2$s】个。",
                "StdTableDataLimitUtil_9", SWC_HCDM_FORMPLUGIN);
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> rowMap = dataRow.get(i);
            // The Excel row number is stored in the row map under a reserved key; it tags every
            // error and is the row index until renumbering later.
            Integer excelRow = Integer.valueOf(
                    (String) rowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            ContrastRowDataEntity rowDataEntity = new ContrastRowDataEntity();
            // key = 对照属性 id、value = 属性值id列表
            HashMap<Long, List<Object>> stdPropOfOneRow = Maps.newHashMapWithExpectedSize(props.size());
            GradeRankRangeRunTimeBean rangeEntity = null;
            boolean rowFlag = true;
            // 开始薪等字符串
            String beginGradeStr = null;
            // 开始薪档字符串
            String beginRankStr = null;

            // 结束薪等字符串
            String endGradeStr = null;
            // 结束薪档字符串
            String endRankStr = null;

            // 用于非空判断 构建helpTip
            List<String> nullGradeRankList = Lists.newArrayListWithExpectedSize(4);

            // 行是否为空
            boolean rowIsEmpty = true;
            // Only as many columns as there are captions are read; empty cells are skipped, so a
            // row whose cells are all empty keeps rowIsEmpty true.
            for (int col = 0; col < captions.size(); col++) {
                String val = rowMap.get(col);
                String colId = colIdMap.get(col);
                if (null == val || val.isEmpty()) {
                    continue;
                }
                rowIsEmpty = false;

                KeyValue keyValue = captions.get(colId);
                // 开始薪等
                if (beginGradeKey.equals(colId)) {
                    beginGradeStr = val;
                }
                // 开始薪档
                else if (beginRankKey.equals(colId)) {
                    beginRankStr = val;
                }
                // 结束薪等
                else if (endGradeKey.equals(colId)) {
                    endGradeStr = val;
                }
                // 结束薪档
                else if (endRankKey.equals(colId)) {
                    endRankStr = val;
                } else {
                    // 结构{单元格值:[dy,dysub2]}
                    Map<String, List<DynamicObject>> stringListMap = colDynamic.get(colId);

                    // StringUtils.split merges adjacent separators and drops empty tokens, e.g.
                    // "A;;B" gives [A, B].
                    String[] cellValue = StringUtils.split(val, ';');
                    // 判断行中的字段的属性值数量是否超过限制
                    if (cellValue.length > limitValueNum) {
                        rowFlag = false;
                        processHandler.putRowError(excelRow, String.format(valueNumTips, limitValueNum, limitValueNum));
                        continue;
                    }
                    // Every value in the cell must be a key of that column's loaded map; only the
                    // first message is reported for the cell.
                    ValidateResult validateResult = this
                            .verifyCellValueIsExist(cellValue, stringListMap, (String) keyValue.value);
                    if (!validateResult.isSuccess()) {
                        rowFlag = false;
                        processHandler.putRowError(excelRow, (String) validateResult.getErrorList().get(0));
                        continue;
                    }
                    // 按列标识取对照属性配置id
                    Long propId = stdPropKeyMap.get(colId);
                    if (propId != null) {
                        // Stores the ids of all objects matched by the cell's values, so a
                        // duplicated name adds several ids.
                        stdPropOfOneRow.put(propId, fetchPkIds(stringListMap, cellValue));
                    }
                }
            }
            // A row with no filled cell is rejected with its own message.
            if (rowIsEmpty) {
                rowFlag = false;
                String emptyMsg = ResManager.loadKDString("数据行为空,无法导入。", "ContrastSetGridImportEdit_25", SWC_HCDM_FORMPLUGIN);
                processHandler.putRowError(excelRow, emptyMsg);

            }
            if (!nullGradeRankList.isEmpty()) {
                rowFlag = false;
                // 完善数据行中的必录项：薪等组|薪档组...创建中文字符串
                String pattern = ResManager
                        .loadKDString("请完善数据行中的必录项：%s。", "ContrastSetGridImportEdit_8", SWC_HCDM_FORMPLUGIN);
                processHandler
                        .putRowError(excelRow, String.format(Locale.ROOT, pattern, conversionFormat(nullGradeRankList, ",")));
            } else {
                // The range is built only when checkGradeRankNotEmpty accepts the four strings for
                // the current rank mode.
                if (GradeRankHelper
                        .checkGradeRankNotEmpty(beginGradeStr, beginRankStr, endGradeStr, endRankStr, isUseSalaryRank)) {
                    rangeEntity = GradeRankHelper
                            .getRangeByGradeRankName(beginGradeStr, beginRankStr, endGradeStr, endRankStr, gradeEntityMap,
                                    rankEntityMap, isUseSalaryRank);
                    // Changes are saved on the range bean before its code string is read.
                    rangeEntity.saveChange();

                    // A blank range code means the names did not resolve; the message shows them
                    // joined by generateGradeRankStr, e.g. "G1R1~G3R2".
                    if (StringUtils.isBlank(rangeEntity.getRangeCodeString())) {
                        rowFlag = false;
                        String gradeRankStr = generateGradeRankStr(beginGradeStr, beginRankStr, endGradeStr, endRankStr,
                                stdData.getStdBaseEntity().isUseSalaryRank());
                        String pattern = ResManager
                                .loadKDString("%s不存在或者不符合字段筛选条件,请调整。", "ContrastSetGridImportEdit_1", SWC_HCDM_FORMPLUGIN);
                        processHandler.putRowError(excelRow, String.format(Locale.ROOT, pattern, gradeRankStr));
                    } else if (GradeRankHelper.isGradeRankBeginLargerThanEndForImport(rangeEntity)) {
                        rowFlag = false;
                        processHandler.putRowError(excelRow, ResManager
                                .loadKDString("结束薪等薪档小于开始薪等薪档，请选择结束大于等于开始的薪等薪档。",
                                        "ContrastSetGridImportEdit_26", SWC_HCDM_FORMPLUGIN));

                    }

                } else {
                    // 有一个没填,都得填
                    if (StringUtils.isNotEmpty(beginGradeStr) || StringUtils.isNotEmpty(beginRankStr) || StringUtils
                            .isNotEmpty(endGradeStr) || StringUtils.isNotEmpty(endRankStr)) {
                        List<String> emptyFieldNames = checkNotInputFieldName(beginGradeStr, beginRankStr, endGradeStr,
                                endRankStr, stdData.getStdBaseEntity().isUseSalaryRank(), gradeRankKeyNameMap);
                        if (!emptyFieldNames.isEmpty()) {
                            rowFlag = false;
                            String pattern = ResManager
                                    .loadKDString("%s未填写,请调整。", "ContrastSetGridImportEdit_16", SWC_HCDM_FORMPLUGIN);
                            // Missing captions are joined with the separator character whose code
                            // is given.
                            processHandler.putRowError(excelRow, String.format(Locale.ROOT, pattern,
                                    StringUtils.join(emptyFieldNames, (char) 12289)));
                        }
                    }
                }
            }
            // Accepted rows carry the range, the property id map and the Excel row; rejected rows
            // count as failures here, while successes are counted only after constraint
            // validation, so every row is counted once.
            if (rowFlag) {
                rowDataEntity.setGradeRankRangeDBEntity(rangeEntity);
                rowDataEntity.setStdContrastData(stdPropOfOneRow);
                rowDataEntity.setRowIndex(excelRow);
                contrastDataList.add(rowDataEntity);
            } else {
                // 导入失败的行数+1
                processHandler.incrByProgress(0,1);
            }
        }

        // Constraint validation can reject further rows, and it returns only the rows that pass.
        contrastDataList = validateForImportContrastData(contrastDataList, colDynamic, colIdMap, processHandler,
                stdData.getContrastPropEntities(), stdData.getAppliedRangeEntities(), stdData.getStdBaseEntity().getCountryId());
        if (CollectionUtils.isEmpty(contrastDataList)) {
            return;
        }

        // When the helper returns -1 the Excel row numbers are kept and the whole parent entry is
        // updated; otherwise rows are renumbered after the last index, e.g. a last index of 7 with
        // three rows gives 8, 9 and 10.
        Integer lastRowIndex = ContrastRelationSettingGridHelper.getLastRowIndex(this.getView(), false);
        boolean needUpdateAll = lastRowIndex == -1;
        if (!needUpdateAll) {
            for (ContrastRowDataEntity rowDataEntity : contrastDataList) {
                lastRowIndex++;
                rowDataEntity.setRowIndex(lastRowIndex);
            }
        }
        // The parent view is updated first, then this view's entry rows are filled from the same
        // list and its cache is refreshed.
        ContrastRelationSettingGridHelper
                .updateToParentEntry(contrastDataList, getParentView(), needUpdateAll, stdData.getContrastPropEntities());
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        setEntryContent(rows, contrastDataList);
        getModel().updateEntryCache(rows);
    }

    /*
     * 部分对照属性的单元格值按编码展示，导入时这些列按编码查询
     * */
    private Map<String, String> getCustomerQueryField(Map<Integer, String> colIdMap) {
        HashMap<String, String> resultMap = Maps.newHashMapWithExpectedSize(this.templateDisplayNumber.size());
        for (Map.Entry<Integer, String> entry : colIdMap.entrySet()) {
            String propName = entry.getValue();
            // 对照属性
            if (propName.startsWith("dgdf")) {
                // 取到配置的id
                Long propConfigId = DynamicFieldIdGenerationParamForTabular.parseFrom(propName).getIdentityId();
                if (this.templateDisplayNumber.contains(propConfigId)) {
                    resultMap.put(propName, "number");
                }
            }
        }
        return resultMap;
    }

    private List<String> checkNotInputFieldName(String beginGradeStr, String beginRankStr, String endGradeStr,
            String endRankStr, boolean useSalaryRank, Map<String, LocaleString> gradeRankKeyNameMap) {
        ArrayList<String> fieldNames = Lists.newArrayList();
        if (useSalaryRank) {
            if (StringUtils.isEmpty(beginGradeStr)) {

                fieldNames.add(gradeRankKeyNameMap.get("dgff_begaingrade").getLocaleValue());
            }

            if (StringUtils.isEmpty(beginRankStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_begainrank").getLocaleValue());
            }

            if (StringUtils.isEmpty(endGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_endgrade").getLocaleValue());
            }

            if (StringUtils.isEmpty(endRankStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_endrank").getLocaleValue());
            }
        } else {
            if (StringUtils.isEmpty(beginGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_begaingrade").getLocaleValue());
            }
            if (StringUtils.isEmpty(endGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_endgrade").getLocaleValue());
            }
        }

        return fieldNames;

    }

    /**
     * Collects extension-supplied filters per property config id for the download-template scene.
     */
    public Map<Long, List<QFilter>> getQFilterWithExtForDownloadTpl(List<ContrastPropConfigEntity> propConfigEntities) {
        return getQFilterWithExtForContrastProp(propConfigEntities, "downloadTemplate");
    }

    /**
     * Same as the download variant but for the import-validation scene.
     */
    public Map<Long, List<QFilter>> getQFilterWithExtForImportValidate(List<ContrastPropConfigEntity> propConfigEntities) {
        return getQFilterWithExtForContrastProp(propConfigEntities, "importValidate");
    }

    private Map<Long, List<QFilter>> getQFilterWithExtForContrastProp(List<ContrastPropConfigEntity> propConfigEntities,
            String scene) {
        HRPluginProxy<IStdTableContrastPropExtPlugin> pluginProxy = HRPlugInProxyFactory
                .create(new DefaultStdTableContrastPropExtPlugin(), IStdTableContrastPropExtPlugin.class,
                        "kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin", null);
        OnGetCustomerQFilterEventArgs event = new OnGetCustomerQFilterEventArgs(getParentView());
        event.setPropCfgList(propConfigEntities);
        event.setScene(scene);
        pluginProxy.callAfter(plugin -> {
            plugin.onGetCustomerQFilter(event);
            return null;
        });
        log.info("OnGetCustomerQFilterEventArgs");
        return event.getCustomerQFilter();
    }

    private String generateGradeRankStr(String beginGradeStr, String beginRankStr, String endGradeStr,
            String endRankStr, boolean useSalaryRank) {
        String sep = "~";
        if (useSalaryRank) {
            return beginGradeStr + beginRankStr + sep
                    + endGradeStr + endRankStr;
        } else {
            return beginGradeStr + sep
                    + endGradeStr;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (SWCStringUtils.equals(closedCallBackEvent.getActionId(), "ImportStartCloseCallBack")) {
            this.getView().updateView();
        }
    }

    @Override
    public void afterImport(DataImportEvent dataImportEvent) {
    }

    @Override
    public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
        SXSSFWorkbook wb = evt.getWb();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }
        createConstrastSheet(wb, stdData.getContrastPropEntities());
        createGradeRankSheet(wb, stdData);
    }

    private void createGradeRankSheet(SXSSFWorkbook wb, SalaryStandardSmallEntryData stdData) {
        // Broadband standards and standards using ranks get a two-column grade/rank sheet; all
        // others get a grade-only sheet.
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum type = stdBaseEntity.getType();
        boolean useSalaryRank = stdBaseEntity.isUseSalaryRank();
        if (SalaryStandardTypeEnum.BROADBAND == type || useSalaryRank) {
            String sheetName = SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME();
            prapareExportGradeRank(wb, stdData,
                    SalaryStandardImportHelper.getPropertiesMap(sheetName, gradeRankPropertyName,
                            new String[]{SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(),
                                    SalaryStandardConstants.FORM_STATIC_RANK_FIELD_NAME()}));
        } else {
            String sheetName = SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME();
            prapareExportGrade(wb, stdData,
                    SalaryStandardImportHelper.getPropertiesMap(sheetName, gradePropertyName,
                            new String[]{SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME()}));
        }
    }

    private void prapareExportGrade(SXSSFWorkbook wb, SalaryStandardSmallEntryData stdData,
            Map<String, Object> propertiesMap) {
        SXSSFSheet sheet = wb.createSheet((String) propertiesMap.get("sheetName"));
        sheet.trackAllColumnsForAutoSizing();
        List<String> alias = (List<String>) propertiesMap.get("alias");
        this.createTitle(wb, sheet, alias);
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        GradeRankHelper.sortGradeList(gradeEntities, 1);
        List<String[]> datas = new ArrayList<>(gradeEntities.size());

        for (SalaryGradeEntity gradeEntity : gradeEntities) {
            String gradeName = gradeEntity.getGradeName();
            datas.add(new String[]{gradeName});
        }
        this.createDataRows(wb, sheet, datas);
    }

    private void prapareExportGradeRank(SXSSFWorkbook wb, SalaryStandardSmallEntryData stdData,
            Map<String, Object> propertiesMap) {
        SXSSFSheet sheet = wb.createSheet((String) propertiesMap.get("sheetName"));
        sheet.trackAllColumnsForAutoSizing();
        List<String> alias = (List<String>) propertiesMap.get("alias");
        this.createTitle(wb, sheet, alias);
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        List<SalaryRankEntity> rankEntities = stdData.getRankEntities();
        List<SalaryRankEntity> sortedRankEntities = rankEntities.stream()
                .filter(rankEntity -> SalaryRankLabelEnum.STANDARD == rankEntity.getRankLabel())
                .sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex))
                .collect(Collectors.toList());

        List<GradeRankKey> allGradeRankKeyList = GradeRankHelper.getAllGradeRankKeyList(gradeEntities,
                sortedRankEntities);
        GradeRankHelper.sortGradeRankKeyList(allGradeRankKeyList, 1, 1);

        List<String[]> datas = new ArrayList<>(allGradeRankKeyList.size());
        for (int i = 0; i < allGradeRankKeyList.size(); i++) {
            GradeRankKey gradeRankKey = allGradeRankKeyList.get(i);
            String gradeName = gradeRankKey.getGradeEntity().getGradeName();
            String rankName = gradeRankKey.getRankEntity() == null ? "" : gradeRankKey.getRankEntity().getRankName();
            datas.add(new String[]{gradeName, rankName});
        }
        this.createDataRows(wb, sheet, datas);
    }

    private void createConstrastSheet(SXSSFWorkbook wb, List<ContrastPropEntity> contrastPropEntities) {
        // Applied ranges and country come from the parent model; a missing country gives a null
        // country id, which is passed on to the constraint calculation.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getParentView().getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection appliedRangeColl = dataEntity.getDynamicObjectCollection("appliedrange");
        DynamicObject country = (DynamicObject) model.getValue("country");
        Long countryId = country != null ? country.getLong("id") : null;
        List<AppliedRangeEntity> applyRangeData = EntityConverter
                .dynamicObjToAppliedRangeEntity(appliedRangeColl, dataEntity.getLong("id"));
        List<ContrastPropConfigEntity> propCfgIds = contrastPropEntities.stream()
                .map(ContrastPropEntity::getPropConfigEntity).collect(Collectors.toList());
        // Extension filters are fetched once for all properties and then looked up per config id.
        Map<Long, List<QFilter>> qFilterWithExtForDownloadTpl = getQFilterWithExtForDownloadTpl(propCfgIds);
        for (ContrastPropEntity contrastPropEntity : contrastPropEntities) {
            String propName = contrastPropEntity.getPropConfigEntity().getName();
            String entityName = contrastPropEntity.getPropConfigEntity().getObjectTypeIId();
            String queryFields = contrastPropEntity.getPropConfigEntity().getQueryFields();
            // Each property gets its own sheet, named and given columns by getPropertiesMap from
            // the entity name, property name and query fields.
            this.prepareExport(wb, entityName,
                    SalaryStandardImportHelper.getPropertiesMap(entityName, propName, queryFields), contrastPropEntity,
                    applyRangeData, qFilterWithExtForDownloadTpl.get(contrastPropEntity.getPropConfigId()), countryId);
        }

    }

    private void prepareExport(SXSSFWorkbook wb, String entityName, Map<String, Object> propertiesMap,
            ContrastPropEntity contrastPropEntity, List<AppliedRangeEntity> applyRangeData,
            List<QFilter> customQFilters, Long countryId) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        if (CollectionUtils.isNotEmpty(customQFilters)) {
            qFilters.addAll(customQFilters);
        }
        List<String> propertyList = (List<String>) propertiesMap.get("property");
        String selectProperties = this.conversionFormat(propertyList, ",");

        // The constraint filter narrows the values to those consistent with the applied range and
        // country; it is added only when one is returned.
        QFilter calcConstraintQFilter = getCalcConstraintQFilter(contrastPropEntity, applyRangeData, countryId);
        if (calcConstraintQFilter != null) {
            log.info("实体标识：{} ；调用计算对照属性级联接口返回QFilter : {}", entityName, calcConstraintQFilter);
            qFilters.add(calcConstraintQFilter);
        }

        Date begin = TimeServiceHelper.now();
        DynamicObject[] dynamicObjects = new SWCDataServiceHelper(entityName)
                .query(selectProperties, qFilters.toArray(new QFilter[0]));
        addSheet(wb, entityName, propertiesMap, propertyList, begin, dynamicObjects);
    }

    private void addSheet(SXSSFWorkbook wb, String entityName, Map<String, Object> propertiesMap,
            List<String> propertyList, Date begin, DynamicObject[] dynamicObjects) {
        List<String> alias = (List<String>) propertiesMap.get("alias");
        Date end = TimeServiceHelper.now();
        log.info("query entity {} cost {} ms , rowcount is {}", entityName, (end.getTime() - begin.getTime()),
                dynamicObjects.length);
        SXSSFSheet sheet = wb.createSheet((String) propertiesMap.get("sheetName"));
        // Column tracking lets SXSSF size columns even after earlier rows have been flushed to
        // disk.
        sheet.trackAllColumnsForAutoSizing();
        this.createTitle(wb, sheet, alias);
        List<String[]> datas = new ArrayList<>(dynamicObjects.length);
        int propSize = propertyList.size();
        for (int i = 0; i < dynamicObjects.length; i++) {
            datas.add(new String[propSize]);
        }
        if (dynamicObjects.length > 0) {
            // Booleans become localized yes/no, base data its display value, multi-select base
            // data the display values joined with ';' (the same separator import splits on),
            // multilingual text its string form, and anything else is cast to String.
            BiFunction<IDataEntityProperty, DynamicObject, String> valueProviderFun = (property, dynamicObject) -> {
                String val = "";
                if (property instanceof BooleanProp) {
                    val = Boolean.TRUE.equals(property.getValue(dynamicObject)) ?
                            ResManager.loadKDString("是", "ContrastSetGridImportEdit_9", SWC_HCDM_FORMPLUGIN) :
                            ResManager.loadKDString("否", "ContrastSetGridImportEdit_10", SWC_HCDM_FORMPLUGIN);

                } else {
                    if (property instanceof BasedataProp) {
                        DynamicObject dy = (DynamicObject) property.getValue(dynamicObject);
                        val = ((BasedataProp) property).getDisplayValue(dy);
                    } else if (property instanceof MulBasedataProp) {
                        DynamicObjectCollection value = (DynamicObjectCollection) property.getValue(dynamicObject);
                        BasedataProp refBaseProp = (BasedataProp) (Object) ((MulBasedataProp) property).getRefBaseProp();
                        List<String> valStrs = new ArrayList<>(value.size());
                        for (int index = 0; index < value.size(); index++) {
                            DynamicObject baseDataObj = value
                                    .get(index).getDynamicObject(refBaseProp);
                            String displayValue = refBaseProp.getDisplayValue(baseDataObj);
                            valStrs.add(index, displayValue);
                        }
                        val = String.join(";", valStrs);
                    } else if (property instanceof MuliLangTextProp) {
                        val = property.getValue(dynamicObject).toString();
                    } else {
                        val = (String) property.getValue(dynamicObject);
                    }
                }
                return val;
            };
            DataEntityPropertyCollection properties = dynamicObjects[0].getDataEntityType().getProperties();
            for (int i = 0; i < propertyList.size(); i++) {
                String field = propertyList.get(i);
                // A requested field missing from the entity's properties leaves its cells null.
                IDataEntityProperty prop = (IDataEntityProperty) properties.get(field);
                for (int j = 0; j < dynamicObjects.length; j++) {
                    if (prop != null) {
                        datas.get(j)[i] = valueProviderFun.apply(prop, dynamicObjects[j]);
                    }
                }
            }
        }
        long beginTime = System.currentTimeMillis();
        this.createDataRows(wb, sheet, datas);
        long cost = System.currentTimeMillis() - beginTime;
        log.info("create sheet entity is {}, costtime {} ms , rowcount is {}", entityName, cost, dynamicObjects.length);
    }

    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {

        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(),
                "entryentity");
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }
        List<EntryColumnContainer> splitEntryColumns = createEntryColumnList(stdData.getStdBaseEntity().getType(),
                stdData.getStdBaseEntity().isUseSalaryRank());
        List<EntryColumnContainer> replacedList = replaceEntryColumnContainer(wrapper.getContainers(),
                splitEntryColumns);
        List<EntryColumnContainer> entryColumnContainers = addEntryColumnContainer(replacedList);
        wrapper.setContainers(entryColumnContainers);
        evt.setEntryColumnWrapper(wrapper);
    }

    /**
     * 替换集合中的薪等薪档为“开始薪等、开始薪档、结束薪等、结束薪档”
     */
    public List<EntryColumnContainer> replaceEntryColumnContainer(List<EntryColumnContainer> containers,
            List<EntryColumnContainer> splitEntryColumns) {
        String gradeRankKey = new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank")
                .generateKey();
        List<EntryColumnContainer> resultList = new ArrayList<>(10);

        for (EntryColumnContainer container : containers) {
            if (container.getKey().equals(gradeRankKey)) {
                resultList.addAll(splitEntryColumns);
            } else {
                resultList.add(container);
            }
        }
        return resultList;
    }

    /**
     * 增加集合中的对照属性相应的“编码、名称”
     */
    public List<EntryColumnContainer> addEntryColumnContainer(List<EntryColumnContainer> containers) {
        List<EntryColumnContainer> resultList = new ArrayList<>(containers.size());
        String numberCaption = ResManager.loadKDString("编码", "ContrastSetGridImportEdit_21", SWC_HCDM_FORMPLUGIN);
        String nameCaption = ResManager.loadKDString("名称", "ContrastSetGridImportEdit_22", SWC_HCDM_FORMPLUGIN);
        for (EntryColumnContainer container : containers) {
            String key = container.getKey();
            if (key.startsWith("dgdf")) {
                DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular
                        .parseFrom(key);
                if (templateDisplayNumber.contains(generationParam.getIdentityId())) {
                    container.setHeader(
                            new LocaleString(container.getHeader().getLocaleValue() + '.' + numberCaption));
                } else {
                    container.setHeader(new LocaleString(container.getHeader().getLocaleValue() + '.' + nameCaption));
                }
            }
            resultList.add(container);
        }
        return resultList;
    }

    /**
     * 根据薪酬标准类型动态生成薪等薪档列
     */
    public List<EntryColumnContainer> createEntryColumnList(SalaryStandardTypeEnum type,
            boolean useSalaryRank) {
        List<EntryColumnContainer> resultList = new ArrayList<>(10);

        // 宽带类型或启用薪档->薪等薪档
        if (SalaryStandardTypeEnum.BROADBAND == type || useSalaryRank) {
            getEntryColumnContainers(resultList, generateGradeRankMap());
        } else {
            // 其余->薪等
            getEntryColumnContainers(resultList, generateGradeMap());
        }
        return resultList;
    }

    /**
     * 按列标识与标题生成列容器
     */
    private void getEntryColumnContainers(List<EntryColumnContainer> resultList,
            Map<String, LocaleString> gradeRankMap) {

        for (Map.Entry<String, LocaleString> map : gradeRankMap.entrySet()) {
            EntryColumnContainer entryColumnContainer = new EntryColumnContainer();
            entryColumnContainer.setKey(map.getKey());
            entryColumnContainer.setHeader(map.getValue());
            entryColumnContainer.setVisible(true);
            entryColumnContainer.setType(EntryColumnContainer.EntryColumnTypeEnum.ENTRY_FILED.getCode());
            resultList.add(entryColumnContainer);
        }
    }

    /**
     * 获取所有对照属性值id
     */
    private ArrayList<Object> fetchPkIds(Map<String, List<DynamicObject>> dyMap, String[] value) {
        ArrayList<Object> list = Lists.newArrayListWithExpectedSize(value.length);
        for (String val : value) {
            List<DynamicObject> objArr = dyMap.get(val);
            if (CollectionUtils.isNotEmpty(objArr)) {
                List<Object> pkIds = objArr
                        .stream()
                        .map(o -> o.get("id"))
                        .collect(Collectors.toList());
                list.addAll(pkIds);
                if (objArr.size() > 1) {
                    log.error("值{}重名，存在多个id = {}，需进一步过滤。", val, pkIds);
                }
            }
        }
        return list;
    }

    /**
     * 判断对照属性值数组中的值是否存在于相应的对照属性数据集中
     */
    private ValidateResult verifyCellValueIsExist(String[] value, Map<String, List<DynamicObject>> stringListMap,
            String colName) {
        ValidateResult result = new ValidateResult(ErrorLevel.Error);
        for (String val : value) {
            // 值不存在于数据集中
            if (MapUtils.isEmpty(stringListMap) || !stringListMap.containsKey(val)) {
                String format = ResManager.loadKDString("“%1$s-%2$s”不存在或者不符合字段筛选条件,请调整。",
                        "ContrastSetGridImportEdit_11", SWC_HCDM_FORMPLUGIN);
                result.addErrorMsgs(Lists.newArrayList(String.format(format, colName, val)));

            }
        }
        return result;
    }

    private String getTemplateFirstName() {
        return ResManager
                .loadKDString("薪酬标准表-对照属性", "ContrastSetGridImportEdit_0", SWC_HCDM_FORMPLUGIN);
    }

    /**
     * Runs the required-setting validators on the cached standard data and returns the first
     * result; the result list must hold at least one entry.
     */
    private ValidateResult validateMustInput() {
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper
                .getEntryData(getView().getFormShowParameter().getParentPageId());
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree validators = StdValidatorHelper.getMustValidatorTreeForContrast(validateContext);
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext, validators);
        adpter.validate();
        List<ValidateResult> results = adpter.getValidateContext().getResults();
        return results.get(0);
    }

    /**
     * Joins with no prefix or suffix, e.g. ["a", "b"] with "," gives "a,b", and an empty list
     * gives "".
     */
    private String conversionFormat(List<String> properties, String delimiter) {
        StringJoiner sj = new StringJoiner(delimiter, "", "");
        for (String property : properties) {
            sj.add(property);
        }

        return sj.toString();
    }

    /**
     * Writes the titles into row 0; POI widths are in 1/256 of a character, so 6144 sets a width
     * of 24 characters.
     */
    protected void createTitle(SXSSFWorkbook wb, SXSSFSheet sheet, List<String> title) {
        CellStyle cellStyle = this.getAndSetXSSFCellStyleHeader(wb);
        int rownum = 0;
        Row row = sheet.createRow(rownum);

        for (int j = 0; j < title.size(); ++j) {
            sheet.setColumnWidth(j, 6144);
            Cell cell = row.createCell(j);
            cell.setCellValue((String) title.get(j));
            cell.setCellStyle(cellStyle);
        }

    }

    /**
     * Creates a new bold, centred, thin-bordered style on every call.
     */
    protected CellStyle getAndSetXSSFCellStyleHeader(SXSSFWorkbook wb) {
        CellStyle cellStyle = wb.createCellStyle();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        cellStyle.setFont(headerFont);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);

        return cellStyle;
    }

    /**
     * Writes rows from index 1, below the title; one bordered style is created on the first cell
     * and shared by all cells, and a null list writes nothing.
     */
    private void createDataRows(SXSSFWorkbook wb, SXSSFSheet sheet, List<String[]> datas) {
        if (datas != null) {
            int index = 1;
            CellStyle style = null;

            for (String[] data : datas) {
                SXSSFRow row = sheet.createRow(index);
                int cellIndex = 0;

                for (String rowdata : data) {
                    if (style == null) {
                        style = wb.createCellStyle();
                        this.setBorderStyle(style);
                    }

                    Cell cell1 = row.createCell((short) cellIndex);
                    cell1.setCellValue(rowdata);
                    cell1.setCellStyle(style);
                    ++cellIndex;
                }

                ++index;
            }

        }
    }

    private void setBorderStyle(CellStyle cellStyle) {
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    /**
     * DgField id -> Caption
     */
    private Map<String, LocaleString> generateGradeRankMap() {
        Map<String, LocaleString> gradeRankMap = new LinkedHashMap<>(4);

        gradeRankMap.put("dgff_begaingrade",
                ResManager.getLocaleString("开始薪等", "ContrastSetGridImportEdit_3", SWC_HCDM_FORMPLUGIN));
        gradeRankMap.put("dgff_begainrank",
                ResManager.getLocaleString("开始薪档", "ContrastSetGridImportEdit_4", SWC_HCDM_FORMPLUGIN));

        gradeRankMap
                .put("dgff_endgrade", ResManager.getLocaleString("结束薪等", "ContrastSetGridImportEdit_5", SWC_HCDM_FORMPLUGIN));
        gradeRankMap.put("dgff_endrank",
                ResManager.getLocaleString("结束薪档", "ContrastSetGridImportEdit_6", SWC_HCDM_FORMPLUGIN));

        return gradeRankMap;
    }

    /**
     * DgField id -> Caption
     */
    private Map<String, LocaleString> generateGradeMap() {
        Map<String, LocaleString> gradeMap = new LinkedHashMap<>(4);

        gradeMap.put("dgff_begaingrade",
                ResManager.getLocaleString("开始薪等", "ContrastSetGridImportEdit_3", SWC_HCDM_FORMPLUGIN));
        gradeMap.put("dgff_endgrade",
                ResManager.getLocaleString("结束薪等", "ContrastSetGridImportEdit_5", SWC_HCDM_FORMPLUGIN));

        return gradeMap;
    }

    /**
     * 按对照属性约束关系校验Excel中填写的对照属性值，返回校验通过的行
     *
     * @param contrastDataOriginal 原始excel的值
     * @param colDynamic           各列单元格值对应的基础资料
     * @param colIdMap             表格标签下的列名
     * @param processHandler       校验处理器
     */
    private List<ContrastRowDataEntity> validateForImportContrastData(List<ContrastRowDataEntity> contrastDataOriginal,
            Map<String, Map<String, List<DynamicObject>>> colDynamic, Map<Integer, String> colIdMap,
            ProgressHandler processHandler, List<ContrastPropEntity> props, List<AppliedRangeEntity> applyRangeData, Long countryId) {

        if (CollectionUtils.isEmpty(contrastDataOriginal)) {
            return contrastDataOriginal;
        }
        // 全部的prop
        Map<Long, ContrastPropEntity> propMap = props.stream().collect(Collectors.toMap(ContrastPropEntity::getPropConfigId,
                Function.identity(), (v1, v2) -> v1));

        Map<Long, Integer> propIndexMap = this.getPropIndexMap(props);
        // 准备数据, 便于生成graph参数
        setStdPropArrValue(contrastDataOriginal, propIndexMap, props);

        // One result list per input row, matched by position.
        List<List<ConstraintValidateResult>> resultList = new StandardTabConstrainManager()
                .validateForContrastData(countryId, applyRangeData, props, contrastDataOriginal);

        List<ContrastRowDataEntity> finalContrastDataEntities = Lists.newArrayListWithExpectedSize(contrastDataOriginal.size());

        for (int idx = 0; idx < contrastDataOriginal.size(); idx++) {

            ContrastRowDataEntity excelContrastRowEntity = contrastDataOriginal.get(idx);
            Integer excelRowIndex = excelContrastRowEntity.getRowIndex();

            List<ConstraintValidateResult> resultListOriginal = resultList.get(idx);

            boolean validateErrorTag = false;
            StringBuilder sb = new StringBuilder();
            if (CollectionUtils.isNotEmpty(resultListOriginal)) {
                sb.append(ResManager.getLocaleString("导入的数据", "ContrastSetGridImportEdit_24", SWC_HCDM_FORMPLUGIN));
                HashSet<String> rangeStrList = Sets.newHashSetWithExpectedSize(resultListOriginal.size());
                StringJoiner sj = new StringJoiner("、");
                for (ConstraintValidateResult validateResult : resultListOriginal) {

                    // 当前属性不匹配的pkId
                    List<Object> notMatchPkIds = validateResult.getNotMatchPkIds();
                    // A row fails only when some result has non-matching ids; relation node names
                    // alone do not reject it.
                    if (CollectionUtils.isNotEmpty(notMatchPkIds)) {
                        validateErrorTag = true;
                    }

                    Long propConfigId = validateResult.getPropConfigId();
                    // 对照属性配置项
                    ContrastPropEntity contrastPropEntity = propMap.get(propConfigId);
                    // 对照属性名称
                    String name = contrastPropEntity.getPropConfigEntity().getName();

                    // Excel列标识
                    DynamicFieldIdGenerationParamForTabular idGenParam = new DynamicFieldIdGenerationParamForTabular(
                            "dgdf", SalaryStdGridDisplayTypeEnum.TABULAR, "mulbasedatafield",
                            contrastPropEntity.getPropConfigId());

                    // The column key is rebuilt from the config id with the tabular display type
                    // and the multi-select field type, and a reverse map from id to cell text is
                    // built so the message can show what the user typed.
                    Map<String, List<DynamicObject>> stringListMap = colDynamic.get(idGenParam.generateKey());
                    // pkId -> 单元格值
                    Map<Object, String> pkIdsMap = Maps.newHashMapWithExpectedSize(stringListMap.size());
                    for (Map.Entry<String, List<DynamicObject>> stringMap : stringListMap.entrySet()) {
                        List<DynamicObject> objs = stringMap.getValue();
                        for (DynamicObject obj : objs) {
                            pkIdsMap.put(obj.get("id"), stringMap.getKey());
                        }
                    }

                    // Each non-matching id is shown as "property name:cell text".
                    for (Object notMatchPkId : notMatchPkIds) {
                        String value = pkIdsMap.get(notMatchPkId);
                        sj.add(name + ":" + value);
                    }

                    // Relation node names go into a set, so duplicates drop and their order is not
                    // kept.
                    rangeStrList.addAll(validateResult.getRelationNodeName());
                }
                String tips = ResManager
                        .loadKDString("{0}，重名或与系统已有对照属性（{1}）信息不一致，请核实。", "ContrastSetGridImportEdit_14", SWC_HCDM_FORMPLUGIN,
                                sj.toString(), String.join("、", rangeStrList));
                sb.append(tips);
            }

            // A rejected row gets the combined message, and an accepted row is counted as a
            // success here.
            if (validateErrorTag) {
                processHandler.putRowError(excelRowIndex, sb.toString());
                // 导入失败 + 1
                processHandler.incrByProgress(0,1);
            } else {
                finalContrastDataEntities.add(excelContrastRowEntity);
                // 导入成功 + 1
                processHandler.incrByProgress(1,0);
            }
        }
        return finalContrastDataEntities;
    }

    private void setStdPropArrValue(List<ContrastRowDataEntity> contrastDataOriginal, Map<Long, Integer> propIndexMap,
            List<ContrastPropEntity> props) {
        for (ContrastRowDataEntity entity : contrastDataOriginal) {
            Map<Long, List<Object>> valueMap = entity.getStdPropValueMap();
            ArrayList<List<Object>> valueArr = Lists.newArrayListWithExpectedSize(propIndexMap.size());
            for (int i = 0; i < props.size(); ++i) {
                Long propConfigId = props.get(i).getPropConfigId();
                valueArr.add(valueMap.getOrDefault(propConfigId, Collections.emptyList()));
            }
            entity.setStdContrastArrValue(valueArr);
        }
    }

    /**
     * propConfigId -> index
     */
    private Map<Long, Integer> getPropIndexMap(List<ContrastPropEntity> props) {
        Map<Long, Integer> propIndexMap = Maps.newHashMapWithExpectedSize(props.size());
        for (int i = 0; i < props.size(); ++i) {
            propIndexMap.put(props.get(i).getPropConfigId(), i);
        }
        return propIndexMap;
    }

    private QFilter getCalcConstraintQFilter(ContrastPropEntity contrastPropEntity,
            List<AppliedRangeEntity> applyRangeData, Long countryId) {
        Long propConfigId = contrastPropEntity.getPropConfigId();
        log.info("当前操作的对照属性配置id ： {}", propConfigId);
        List<ContrastPropEntity> props = Lists.newArrayList(contrastPropEntity);
        ContrastRowDataEntity contrastRowDataEntity = new ContrastRowDataEntity();
        // Lists.newArrayList over a new array gives a list of that many null elements, here
        // exactly one.
        contrastRowDataEntity.setStdContrastArrValue(Lists.newArrayList(new List[props.size()]));
        ConstraintResult constraintResult = constrainManager.calcConstraintForContrastProp(countryId,
                applyRangeData, props, contrastRowDataEntity, propConfigId);
        return constraintResult.getConstraintFilter();
    }

    private ContrastSetImportContext getImportContext(EntryImportContext importContext) {
        // Makes sure the ext params map exists, then returns the context cached under its key,
        // creating and storing it on first use so later calls with the same import context reuse
        // it.
        Map<String, Object> extParams = importContext.getExtParams();
        if (extParams == null) {
            importContext.setExtParams(Maps.newHashMapWithExpectedSize(16));
        }
        ContrastSetImportContext context = (ContrastSetImportContext) importContext.getExtParams()
                .get("ContrastSetGridImportContext");
        if (context == null) {
            context = new ContrastSetImportContext(this);
            importContext.getExtParams().put("ContrastSetGridImportContext", context);
        }

        return context;
    }
}
