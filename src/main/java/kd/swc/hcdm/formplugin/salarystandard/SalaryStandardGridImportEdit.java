/*
 * Imports salary standard grid values from a spreadsheet into the cached standard data of the main
 * page that opened this form. Before the import window opens, a required-field check runs. The
 * import configuration and template are built from the runtime columns of "entryentity". An
 * uploaded sheet is accepted only when its header and grade column match the current grid. Each
 * non-empty cell is then validated through a DecimalConverter and turned into a
 * SalaryStdDataEntity. The results are merged with existing data, recalculated and pushed back to
 * the main page. Every hook reads the same cached SalaryStandardEntryData, keyed by the main page
 * id taken from the form show parameter.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardImportHelper;
import kd.swc.hcdm.business.domain.salarystandard.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.domain.salarystandard.constraint.EntryFieldConstraintMapping;
import kd.swc.hcdm.business.domain.salarystandard.converter.DecimalConverter;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdItemHelper;
import kd.swc.hcdm.business.domain.salarystandard.validator.ValidatorAdapter;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;
import kd.swc.hcdm.common.entity.salarystandard.FixedFieldIdGenerationParam;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.lang.StringUtils;

/**
 * <p>薪酬标准表导入插件</p>
 */
public final class SalaryStandardGridImportEdit extends SalaryStandardGridViewCommonFormPlugin implements IDataPort {

    /**
     * 标准表 表头高度为3
     */
    private static final int FIXHEADHEIGHT=3;

    /**
     * Written to only when copyList fails to instantiate a map copy.
     */
    private static final Log log = LogFactory.getLog(SalaryStandardGridImportEdit.class);


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "donothing_import" is handled here; every other operation key falls through to the
        // no-op default.
        switch (operateKey) {
            case "donothing_import":
                // The import window opens only when every required-field validator passes.
                // Otherwise each error message is shown on the parent view instead of this one.
                ValidateResult result = validateMustInput();
                if(result.isSuccess()) {
                    IDataPort.openImportWindow(getView(), this, ResManager.loadKDString("薪酬标准表导入起始页",
                            "SalaryStandardGridImportEdit_4",
                            "swc-hcdm-formplugin",new Object[0]));
                }else{
                    IFormView pareView = getView().getParentView();
                    for(String msg:result.getErrorList()){
                        pareView.showErrorNotification(msg);
                        // Runs once per message, so each notification queued on the parent view is
                        // sent through this view's form action.
                        getView().sendFormAction(pareView);
                    }

                }

                break;
            default:
                break;
        }


    }

    /**
     *  1.导入配置
     */
    @Override
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        // 读取实体对象上各字段
        List<Map<String, Object>> columns = SWCExportEntryHelper.readRuntimeEntryColumn(this.getView(), "entryentity");
        Set<String> ingoreSet = SWCExportEntryHelper.getIgnoreColumn(columns);
        List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, ingoreSet);
        getClearColumns(containers);

        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getMainPage(getView().getFormShowParameter()), false);
        // 设置表头信息
        String templateCaption = SalaryStandardImportHelper.getTemplateFirstName(stdData);

        // 设置表名
        String templateSheetName = ResManager.loadKDString("薪酬标准表-标准表设置", "SalaryStandardGridImportEdit_3", "swc-hcdm-formplugin",new Object[0]);

        ImportConfig importConfig = new ImportConfig();
        // 设置导入类型
        importConfig.setImportType(ImportConfig.ImportType.Complete);
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        // The template allows exactly one data row per salary grade, or zero when the grade list
        // is null; with 5 grades the maximum row count is 5.
        int maxRow = gradeEntities == null ? 0 : gradeEntities.size();
        importConfig.setMaxRowCount(maxRow);
        importConfig.setTemplateCaption(templateCaption);
        importConfig.setModelName(templateSheetName);

        LocalDate now = LocalDate.now();
        // Builds a zero-padded month and day, so 7 March gives "0307". Locale.ROOT keeps the
        // digits ASCII regardless of the user's locale.
        String monthDay = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // The month-day string replaces the {0} placeholder in the localized file name.
        String fileName = ResManager.loadKDString("数据模板_薪酬标准表设计标准表导入模板_{0}", "SalaryStandardGridImportEdit_5", "swc-hcdm-formplugin", monthDay);
        importConfig.setTemplateFileName(fileName);
        evt.setImportConfig(importConfig);
    }


    /**
     * 2.导入模板校验
     */
    @Override
    public void onValidateTemplate(DataImportEvent evt) {
         List<Map<Integer, String>> dataHead = evt.getDataHead();
         List<Map<Integer, String>> dataRow = evt.getDataRow();
         List<Map<String, Object>> columns = SWCExportEntryHelper.readRuntimeEntryColumn(this.getView(), "entryentity");
         Set<String> ingoreSet = SWCExportEntryHelper.getIgnoreColumn(columns);
         List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, ingoreSet);
         int headHeight=SWCExportEntryHelper.calcSheetHeadHeight(containers);
         // Rebuilds the header rows the current grid would produce, so the uploaded header can be
         // compared cell for cell with what a fresh template would contain.
         List<Map<Integer, String>> dataHeadSource = SalaryStandardImportHelper.getSourceHeadData(containers, headHeight,this.getModel());
         // Grade names are read after the dynamic header height plus the 3 fixed header rows, so a
         // dynamic header of 2 rows means grade data starts at offset 5. The same offset is used
         // for the Excel side.
         Map<Integer, String> gradeDataFromEntry = SalaryStandardImportHelper.getGradeDataFromEntry(this.getModel().getEntryEntity("entryentity"), headHeight + FIXHEADHEIGHT);
         Map<Integer, String> gradeDataFromExcel = SalaryStandardImportHelper.getGradeDataFromExcel(dataRow, headHeight + FIXHEADHEIGHT);

         AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
         ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
         boolean equalCollection = SalaryStandardImportHelper.isEqualCollection(dataHeadSource, dataHead);
         boolean chekMapEqual = SalaryStandardImportHelper.chekMapEqual(gradeDataFromEntry, gradeDataFromExcel);
         // Either a header mismatch or a grade-column mismatch fails the whole template, and only
         // one format error is shown for both.
         if(!equalCollection || !chekMapEqual  ){
            validateResult.failed();
            source.getView().showErrorNotification(ResManager.loadKDString("导入模板格式错误，请上传正确格式的数据模板。", "ImportConstants_3", "swc-hcdm-common",new Object[0]));
         }

         // 检验模板是否有数据导入
         List<Map<Integer, String>> dataRowCopy = copyList(dataRow);
         // The emptiness check runs only when the format check passed, so the user never gets both
         // messages at once.
         if(validateResult.isSuccess() && isRowDataEmpty(dataRowCopy)){
             validateResult.failed();
             source.getView().showMessage(
                     ResManager.loadKDString("未解析到有效数据。", "ImportConstants_0", "swc-hcdm-common",new Object[0]),
                     ResManager.loadKDString("请录入数据后再试。", "ImportConstants_1", "swc-hcdm-common",new Object[0]),
                     MessageTypes.Default);
         }

         evt.setValidateResults(validateResult);
    }


    /**
     * 3.导入数据校验
     */
    @Override
    public void dataImport(DataImportEvent evt) {
        // 读取实体对象上各字段
        List<Map<String, Object>> columns = SWCExportEntryHelper.readRuntimeEntryColumn(this.getView(), "entryentity");
        Set<String> ingoreSet = SWCExportEntryHelper.getIgnoreColumn(columns);
        List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, ingoreSet);
        SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // Maps field key to caption; its size also bounds the column loop in checkImportData.
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);

        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // 列索引对应的field
        Map<Integer, String> colMap = dataHead.get(0);


        List<Map<Integer, String>> dataRow = evt.getDataRow();

        // 获取进度控制句柄
        ProgressHandler processHandler = evt.getProcessHandler();

        // 获取页面缓存数据(当前薪酬标准表最新数据)
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getMainPage(getView().getFormShowParameter()));

        // Lookups by item id and rank identity, used to build converters and error texts for each
        // cell.
        Map<Long, SalaryStdItemEntity> itemMap = SalaryStdItemHelper.groupById(stdData.getItemEntities());
        Map<Long, SalaryRankEntity> rankMap = GradeRankHelper.groupByRankIdentity(stdData.getRankEntities());
        Long stdId = stdData.getStdBaseEntity().getId();

        // Cells that fail validation are recorded on processHandler as row errors and produce no
        // entity.
        List<SalaryStdDataEntity> stdDataList=checkImportData(captions, colMap, dataRow, processHandler, stdData, itemMap, rankMap, stdId);

        int allRowSize = SalaryStandardImportHelper.getRowDataSize(dataRow);
        // The failure count is taken from the handler's log cache after checkImportData has filled
        // it.
        int failRowSize = processHandler.getLogCache().size();

        /**
         * 构建导入的标准表数据对象,导入数据与原有未覆盖的数据合并
         */
        IFormView mainPage=getView().getView(getMainPage(getView().getFormShowParameter()));
        List<SalaryStdDataEntity> oldstdDataList=stdData.getStdDataEntities();
        // Imported cells replace existing ones with the same item, grade and rank. Existing cells
        // not covered by the upload are kept.
        List<SalaryStdDataEntity> allstdDataList=mergeSalaryStdDataEntities(oldstdDataList,stdDataList);
        stdData.buildStdData(allstdDataList);

        Map<String ,Object> params=new HashMap<>(1);
        // Passed to the calculation so it skips the fixed-ratio calculation for this
        // recalculation.
        params.put("isNeedCalcFixedRation",false);
        //计算,对每一项进行重新计算,并把ration和StdDataEntity重新设置到stdData中
        SalaryStdCalculateHelper.calculate(mainPage, stdData,params);


        // Pushes the recalculated list held by stdData, not the merged list, since calculate may
        // have reset the entities.
        pushStdData(stdData.getStdDataEntities(),mainPage);

        // Success is the total minus failures; for example, 10 rows with 2 failing reports 8
        // succeeded and 2 failed.
        if (failRowSize == 0) {
            processHandler.updateProgress(allRowSize, 0);
        } else {
            processHandler.updateProgress(allRowSize - failRowSize, failRowSize);
        }
    }

    /**
     * Column 0 of every row holds the grade name. Columns 1 up to captions.size() - 1 hold values,
     * and blank cells are skipped so the merge keeps the existing value for them.
     */
    private List<SalaryStdDataEntity> checkImportData(Map<String, KeyValue> captions, Map<Integer, String> colMap, List<Map<Integer, String>> dataRow, ProgressHandler processHandler, SalaryStandardEntryData stdData, Map<Long, SalaryStdItemEntity> itemMap, Map<Long, SalaryRankEntity> rankMap, Long stdId) {
        // 制作约束mapping
        EntryFieldConstraintMapping constraintMapping = new EntryFieldConstraintMapping();

        List<SalaryStdDataEntity> stdDataList = new ArrayList<>(10);

        for (Map<Integer, String> rowMap : dataRow) {
            // The spreadsheet row number is kept so errors are attached to the row the user sees
            // in the file.
            Integer excelRow = Integer.valueOf(rowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            // 职级等级
            String gradeName = rowMap.get(0);
            for (int col = 1; col < captions.size(); col++) {
                String val = rowMap.get(col);
                if (null == val || val.isEmpty()) {
                    continue;
                }

                String colId = colMap.get(col);
                // The column id encodes the item id, the rank id and the value slot (seq) the cell
                // belongs to.
                DynamicFieldIdGenerationParamForGroup param = DynamicFieldIdGenerationParamForGroup.parseFrom(colId);
                Long itemId = param.getItemId();
                Long rankId = param.getRankId();

                SalaryRankEntity rankEntity = rankMap.get(rankId);
                int seq = param.getSeq();

                // The converter is chosen by base entity, item, rank and slot. It is fetched
                // through the mapping's cache, so repeated columns reuse the same constraint.
                DecimalConverter converter = constraintMapping.getConstraintWithCache(stdData.getStdBaseEntity(), itemMap.get(itemId), rankEntity, seq);
                // 类型校验
                ValidateResults validateType = converter.checkType(val);
                // The type check runs first and the range or value check only after it passes. In
                // both cases only the first error message is reported.
                if (validateType.isSuccess()) {
                    // 至此已经不会有空值
                    ValidateResults validateVal = converter.checkVal(val);
                    if (validateVal.isSuccess()) {
                        // The grade is found by the name in column 0; the template check has
                        // already ensured the grade names match the grid.
                        SalaryGradeEntity gradeEntity = GradeRankHelper.getGradeByName(stdData.getGradeEntities(), gradeName);
                        // Only the value at the parsed seq slot is set; an existing entity for the
                        // same cell keeps its other slots, a new one has them null.
                        SalaryStdDataEntity entity = findStdData(stdDataList, itemId, gradeEntity.getGradeId(), rankId);
                        if (entity == null) {
                            entity = findStdData(stdData.getStdDataEntities(), itemId, gradeEntity.getGradeId(), rankId);
                        }
                        if (entity == null) {
                            entity = new SalaryStdDataEntity(stdId, itemId, gradeEntity.getGradeId(), rankId, null, null, null, null);
                            stdDataList.add(entity);
                        }
                        entity.setValueBySeq(new BigDecimal(val), seq);
                    } else {
                        String message = (String) validateVal.getErrorList().get(0);
                        String itemName = itemMap.get(itemId).getItemName();
                        // A missing rank yields an empty name, so the message still has the form
                        // item plus grade.
                        String rankName = rankEntity == null ? "" : rankEntity.getRankName();
                        String errorMsg = generateErrorMsg(stdData, gradeName, itemName, rankName, message);
                        processHandler.putRowError(excelRow, errorMsg);
                    }
                } else {
                    String message = (String) validateType.getErrorList().get(0);
                    String itemName = itemMap.get(itemId).getItemName();
                    String rankName = rankEntity == null ? "" : rankEntity.getRankName();
                    String errorMsg = generateErrorMsg(stdData, gradeName, itemName, rankName, message);
                    processHandler.putRowError(excelRow, errorMsg);
                }
            }
        }
        return stdDataList;
    }

    private static SalaryStdDataEntity findStdData(List<SalaryStdDataEntity> dataList, Long itemId, Long gradeId, Long rankId) {
        if (dataList == null) {
            return null;
        }
        for (SalaryStdDataEntity data : dataList) {
            if (Objects.equals(data.getItemId(), itemId) && Objects.equals(data.getGradeId(), gradeId)
                    && Objects.equals(data.getRankId(), rankId)) {
                return data;
            }
        }
        return null;
    }

    /**
     * 4.导入数据后处理
     */
    @Override
    public void afterImport(DataImportEvent evt) {

    }

    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
            // Supplies the runtime column layout of "entryentity" as the import's custom entry
            // metadata.
            EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
            evt.setEntryColumnWrapper(wrapper);
    }

    /**
     * 1.导入前设置总数据行，用于计算导入进度条
     */
    @Override
    public void beforeImport(DataImportEvent evt) {
        // The effective row count set here is the total against which the progress bar measures.
        int rowDataSize = SalaryStandardImportHelper.getRowDataSize(evt.getDataRow());
        evt.setEffectiveDataRow(rowDataSize);
    }


    /**
     * 5.导入结束页
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the import start page's close callback triggers a refresh, of the parent view when
        // there is one and otherwise of this view.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportStartCloseCallBack")) {
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().updateView();
            } else {
                this.getView().updateView();
            }
        }
    }

    /**
     * 下载模板时只保留固定项
     */
    @Override
    public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
        IDataModel model = this.getView().getModel();
        // These row objects come directly from the model, so the nulling below works on copies
        // of them that are handed to the template writer.
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");

        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(wrapper.getContainers());
        // Same key construction as getClearColumns; this is the one column left filled, so the
        // template keeps the grade names.
        String gradeFieldKey = new FixedFieldIdGenerationParam(
                "dgff",
                SalaryStdGridDisplayTypeEnum.GROUPITEMS,
                "textfield",
                "grade")
                .generateKey();

        // Every captioned field except the grade key is set to null on a copy of each row, which
        // leaves a template with grade names and empty value cells.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for (DynamicObject liveRow : rows) {
            DynamicObject row = (DynamicObject) OrmUtils.clone(liveRow, false, false);
            Iterator<String> iterator = captions.keySet().iterator();
            while (iterator.hasNext()) {
                String filedName = iterator.next();
                if (SWCStringUtils.equals(filedName, gradeFieldKey)) {
                    continue;
                }
                row.set(filedName, null);
            }
            dyColl.add(row);
        }

        evt.setDynamicObjectCollection(dyColl);
    }

    /**
     * Returns the new list itself, with appended entries, rather than a copy. When the old list is
     * empty, the new list is returned unchanged.
     */
    private List<SalaryStdDataEntity> mergeSalaryStdDataEntities(List<SalaryStdDataEntity> oldStdDataList, List<SalaryStdDataEntity> newStdDataList){
        if(CollectionUtils.isEmpty(oldStdDataList)){
            return newStdDataList;
        }
        List<SalaryStdDataEntity> notExistList=new ArrayList<>(10);
        // Each old entity is compared with every new one on item, grade and rank, ignoring the
        // value slot. For old (A,g1,r1),(A,g1,r2) and new (A,g1,r1), only (A,g1,r2) is appended.
        for (SalaryStdDataEntity oldDntity:oldStdDataList ){
                int mark=0;
                for (SalaryStdDataEntity newEntity: newStdDataList) {
                    if(oldDntity.getItemId().equals(newEntity.getItemId())
                        && oldDntity.getGradeId().equals(newEntity.getGradeId())
                        && oldDntity.getRankId().equals(newEntity.getRankId())){
                        mark++;
                    }
                }
                if(mark==0){
                    notExistList.add(oldDntity);
                }
        }
        newStdDataList.addAll(notExistList);
        return newStdDataList;
    }

    /**
     * Builds item name plus grade name, adds the rank name only for broadband standards or when
     * salary ranks are in use, then a full-width colon and the message. For example: "Base" "G1"
     * "R2" "：" msg.
     */
    private String generateErrorMsg(SalaryStandardEntryData stdData, String gradeName, String itemName, String rankName, String msg) {
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum type = stdBaseEntity.getType();
        int isUseSalaryRank = stdBaseEntity.getIsUseSalaryRank();

        // 宽带类型或启用薪档时才包含薪档名称
        StringBuilder sb = new StringBuilder();
        sb.append(itemName).append(gradeName);
        if (SalaryStandardTypeEnum.BROADBAND == type || isUseSalaryRank > 0) {
            return sb.append(rankName).append('：').append(msg).toString();
        }
        return sb.append('：').append(msg).toString();
    }

    /**
     * Each map is recreated through its class's no-argument constructor and refilled with putAll.
     * This copies the maps but not their string values. Any reflection failure is logged and
     * rethrown as KDBizException.
     */
    private  List<Map<Integer,String>> copyList(List<Map<Integer,String>> dataRows){
        List<Map<Integer,String>> deepCopyList = new ArrayList<>(dataRows.size());
        for(Map<Integer,String> dataRow:dataRows){
            try {
                Map<Integer,String> newInstance=  (Map<Integer,String>)dataRow.getClass().newInstance();
                newInstance.putAll(dataRow);
                deepCopyList.add(newInstance);
            } catch (Exception e) {
               log.error(e);
               throw new KDBizException(e,new ErrorCode("","copyList error"));
            }
        }
        return deepCopyList;
    }

    /**
     * Removes key 0 (the grade name) from each map in place. The data counts as non-empty as soon
     * as any map still has an entry, and as empty when every map is empty or the list is empty.
     */
    private boolean isRowDataEmpty(List<Map<Integer,String>> dataRow){
        for(Map<Integer,String> rowMap:dataRow){
            rowMap.keySet().removeIf(key -> key == 0);
            if(!CollectionUtils.isEmpty(rowMap)){
                return false;
            }
        }
        return true;
    }

    /**
     * 校验必填项是否已设置
     */
    private ValidateResult validateMustInput(){
        // Runs the design-stage required-field validators over the cached entry data of the main
        // page.
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(getMainPage(getView().getFormShowParameter()));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree validators= SalaryStandardImportHelper.getMustInputValidatorTreeForDesign(validateContext);
        ValidatorAdapter adpter= ValidatorAdapter.build(validateContext,validators);
        adpter.validate();
        List<ValidateResult> results=adpter.getValidateContext().getResults();
        // The first failing validator stops the loop and is reported as one generic Warning. When
        // all pass, an Info result is returned.
        for(ValidateResult result:results){
           if(!result.isSuccess()){
             ValidateResult validateResult=new ValidateResult(ErrorLevel.Warning);
             validateResult.addErrorMsg(ResManager.loadKDString("请先完成必填项设置，再进行模板下载。","SalaryStandardGridImportEdit_0","swc-hcdm-formplugin",new Object[0]));
             return validateResult;
           }
        }
        return new ValidateResult(ErrorLevel.Info);
    }

    /**
     * 更新当前薪酬数据
     * @param stdDataList
     * @param mainPage
     */
    private void pushStdData(List<SalaryStdDataEntity> stdDataList ,IFormView mainPage){
        // 重新渲染表格
        SalaryStandardPageInteractionHelper.updateSalaryStdDataEnt(mainPage,stdDataList);
        //更新缓存
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // rows is read before the cache refresh and is then written back into the entry content
        // and the model's entry cache, in that order.
        cacheEntryData(mainPage);
        setEntryContent(rows);
        this.getModel().updateEntryCache(rows);
    }

    /**
     * 获取动态列id列表
     *
     * @param containers 分组容器
     * @return 动态列id列表
     */
    private Set<String> getClearColumns(List<EntryColumnContainer> containers) {
        // caption -> entity key
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);

        // Every caption key except the grade column's key, meaning the dynamic value columns.
        Set<String> result = new HashSet<>(16);
        String gradeFieldKey = new FixedFieldIdGenerationParam(
                "dgff",
                SalaryStdGridDisplayTypeEnum.GROUPITEMS,
                "textfield",
                "grade")
                .generateKey();
        for (String key : captions.keySet()) {
            if (gradeFieldKey.equals(key)) {
                continue;
            }

            result.add(key);
        }

        return result;
    }



}
