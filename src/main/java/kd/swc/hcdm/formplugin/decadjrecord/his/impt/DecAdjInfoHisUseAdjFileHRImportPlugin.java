/*
 * Extends the import of difference records in "hcdm_decadjrecord_his" so that rows are tied to an
 * adjustment file ("adjfile") and take person data from it. The work runs through the import hooks
 * in turn. The existing records loaded are limited to two data sources, and file-specific
 * validators are registered. The adjfile lookup filters are rewritten, and file numbers are cached
 * with their employee ids so that employee matches can later be cut down to those ids. After
 * conversion, field values collected in relFieldMap are copied onto the objects, and before saving
 * the empty person fields are filled from the file. The hooks share isUseFile, hrImportLog,
 * relFieldMap and salaryFileTempDataMap, so each relies on state set by an earlier hook.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjByFileValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjStartDateDefaultValidator;
import kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator.DecAdjInfoHisMatchFileValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 《薪酬调整待遇差异记录数据导入（使用调整薪档文件导入）》HR导入模板插件
 */
public class DecAdjInfoHisUseAdjFileHRImportPlugin extends AbstractDecAdjInfoHisHRImportPlugin implements HRImportPlugin {

    /**
     * 是否使用附件(是否使用调整薪档文件方式导入薪酬调整待遇差异记录)
     */
    private Boolean isUseFile = Boolean.TRUE;

    /**
     * 导入错误日志
     */
    private ImportLog hrImportLog = null;

    /**
     * 调整薪档文件与薪酬调整待遇差异记录字段关联关系
     */
    private Map<ImportBillData, Map<String, Object>> relFieldMap = new NullableConcurrentHashMap(16, true);

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HRImportPlugin.super.afterInitContext(args);
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        HRImportPlugin.super.beforeLoadEntity(args);
        List<QFilter> commonFilters = args.getCommonFilters();
        // Only existing records whose datasource is the INIT or REVISION code are loaded as
        // existing data; records from any other source are not matched by this import.
        QFilter filter = new QFilter("datasource", "in", new String[]{DecAdjRecordDataSourceEnum.INIT.getCode(), DecAdjRecordDataSourceEnum.REVISION.getCode()});
        commonFilters.add(filter);

    }
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        // A missing "isUseFile" parameter counts as true. The value is kept on the field because
        // afterConvertDynamicObjects and beforeCallOperation test it again and skip all
        // file-specific work when it is false.
        this.isUseFile = MapUtils.getBoolean(customParams, "isUseFile", Boolean.TRUE);
        // 非调整薪档文件方式，不需要添加如下校验器
        if (!this.isUseFile) {
            return;
        }
        // 删除操作
        if (this.isDelete(args.getContext())) {
            // （删除）-校验导入的数据是否已存在生效日期为默认日期数据
            AbstractValidateHandler existsValidator = new DeleteDecAdjStartDateDefaultValidator("hcdm_decadjrecord_his");
            // A delete import registers only these two existence validators, so relFieldMap stays
            // empty and hrImportLog stays null; beforeCallOperation returns early for deletes, so
            // the null log is never used.
            args.getAbstractValidateHandler().add(ValidatorEnum.EXISTS_VALIDATOR, existsValidator);
            // （删除）-校验导入的数据是否已存在基于调整薪档文件创建的数据
            args.getAbstractValidateHandler().add(ValidatorEnum.EXISTS_VALIDATOR, new DeleteDecAdjByFileValidator("hcdm_decadjrecord_his"));
        } else { // 非删除操作
            // 薪酬调整待遇差异记录数据与调整薪档文件匹配校验器
            AbstractValidateHandler adjHisValidator = new DecAdjInfoHisMatchFileValidator(relFieldMap);
            // The validator is given the same relFieldMap instance that afterConvertDynamicObjects
            // reads. This class never writes to the map, so only what the validator puts there per
            // row is copied onto the converted objects.
            args.getAbstractValidateHandler().add(ValidatorEnum.CUSTOM_VALIDATOR, adjHisValidator);
            // 记录导入日志，供保存前写错误日志使用
            args.getAbstractValidateHandler().add(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
                @Override
                public ValidatorOrderEnum setValidatorRole() {
                    // The BEFORE role runs this handler in the earlier validation phase. This
                    // matters because the log it captures must already be set when
                    // beforeCallOperation passes it on.
                    return ValidatorOrderEnum.BEFORE;
                }
                @Override
                public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
                    // This handler checks nothing. It only keeps a reference to the import log so
                    // that validateAndFillPersonData can later write row errors into it.
                    hrImportLog = importLog;
                }
            });
        }
    }

    /**
     * Maps an adjustment file number to the employee ids on the current version of that file.
     * parseSalaryFileTempDataMap replaces the map as a whole, and afterF7Matched reads it.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Set<Long>> salaryFileTempDataMap = new NullableConcurrentHashMap(16, true);

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
        String fieldId = args.getFieldId();
        // 调整薪档文件F7
        if ("adjfile".equalsIgnoreCase(fieldId)) {
            // 解析获取调整薪档文件Map
            this.parseSalaryFileTempDataMap(args);
            // 去掉enable过滤，status过滤替换为调整薪档文件状态过滤
            List<QFilter> filters = new ArrayList<>(10);
            // Rebuilds the lookup filters. An "enable" filter is dropped, a "status" filter
            // becomes filestatus != "E", and every other filter is kept as it is. For example,
            // [enable, status, number] becomes [filestatus != "E", number].
            for (QFilter filter : args.getFilters()) {
                String property = filter.getProperty();
                if ("enable".equalsIgnoreCase(property)) {
                    continue;
                } else if ("status".equalsIgnoreCase(property)) {
                    // 调整薪档文件状态不等于E
                    filter = new QFilter("filestatus", "!=", "E");
                }
                filters.add(filter);
            }
            // The three extra select fields make assignment, employee and adminorg available on
            // the matched adjustment file.
            args.setFilters(filters.toArray(new QFilter[0]));
            // 加返回值：任职记录、人员信息、行政组织
            args.getSelectFields().add("assignment");
            args.getSelectFields().add("employee");
            args.getSelectFields().add("adminorg");
        }
    }

    /**
     * 解析获取调整薪档文件
     *
     * @param args
     */
    private void parseSalaryFileTempDataMap(BeforeQueryRefBdEventArgs args) {
        // If there are no rows, the map is left unchanged, and a later afterF7Matched then sees
        // whatever the map held before.
        List<ImportBillData> billDataList = args.getBillDataList();
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        // 获取所有调整薪档文件编号
        Set<String> fileNumberSet = new HashSet<>(16);
        // Collects each row's adjfile number from under the "hcdm_decadjrecord_his" object. Rows
        // without either object are skipped, and numbers that occur twice are stored once because
        // the set drops duplicates.
        for (ImportBillData importBillData : billDataList) {
            JSONObject data = importBillData.getData();
            JSONObject jsonObject = data.getJSONObject("hcdm_decadjrecord_his");
            if (jsonObject == null) {
                continue;
            }
            JSONObject adjFile = jsonObject.getJSONObject("adjfile");
            if (adjFile == null) {
                continue;
            }
            String fileNumber = adjFile.getString("number");
            fileNumberSet.add(fileNumber);
        }
        if (CollectionUtils.isEmpty(fileNumberSet)) {
            return;
        }
        // 批量获取调整薪档文件
        DynamicObject[] dynamicObjects = new SWCDataServiceHelper("hcdm_adjfileinfo")
                .queryOriginalArray(
                        "id,number,employee.id",
                        new QFilter[]{new QFilter("number", "in", fileNumberSet),
                                new QFilter("iscurrentversion", "=", "1")}
                );
        // Groups the current-version files by number and gathers their employee ids into a set.
        // For example, two versions-current rows "F1"/10 and "F1"/11 give {"F1": {10, 11}}. An
        // empty query result keeps the previous map.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // 构建调整薪档文件Map
        this.salaryFileTempDataMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(item -> item.getString("number"),
                        Collectors.mapping(item -> item.getLong("employee.id"), Collectors.toSet())));
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HRImportPlugin.super.afterF7Matched(args);
        String fieldId = args.getFieldId();
        // Cuts the employee candidates down to those listed on the row's adjustment file. For
        // example, candidates with ids 10 and 12 against the file set {10, 11} leave only 10. If
        // nothing matches, the list becomes empty. If either the file set or the candidate list is
        // empty, the candidates are left as they were.
        if ("employee".equalsIgnoreCase(fieldId)) {
            JSONObject data = args.getData();
            if (data == null) {
                return;
            }
            JSONObject adjFile = data.getJSONObject("adjfile");
            if (adjFile == null) {
                return;
            }
            String fileNumber = adjFile.getString("number");
            Set<Long> employeeIds = this.salaryFileTempDataMap.get(fileNumber);
            List<DynamicObject> result = new ArrayList<>(10);
            List<DynamicObject> baseDataDys = args.getBaseDataDys();
            if (CollectionUtils.isEmpty(baseDataDys) || CollectionUtils.isEmpty(employeeIds)) {
                return;
            }
            for (DynamicObject baseDataDy : baseDataDys) {
                long tempId = baseDataDy.getLong("id");
                if (employeeIds.contains(tempId)) {
                    result.add(baseDataDy);
                }
            }
            args.setBaseDataDys(result);
        }
    }

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // This check comes before the call to super, so the default handling is also skipped when
        // no file is used.
        if (!this.isUseFile) {
            return;
        }
        HRImportPlugin.super.afterConvertDynamicObjects(args);
        List<ImportBillData> importBillDatas = args.getImportBillDatas();
        Set<ImportBillData> importBillDataSet = this.relFieldMap.keySet();
        if (CollectionUtils.isEmpty(importBillDataSet)) {
            return;
        }
        // Indexes the rows by primary key so that each converted object can find its row. The cast
        // requires the pk to be a Long, and if two rows share a pk, the later row wins.
        Map<Long, ImportBillData> importBillDataMap = importBillDatas.stream().collect(Collectors.toMap(item -> (Long) item.getPkId(), Function.identity(), (old, newItem) -> newItem));
        Map<String, DynamicObject[]> dynamicObjectsMap = args.getDynamicObjects();
        // Only the objects under the "default" key are updated; objects under any other key are
        // left alone.
        DynamicObject[] hisList = dynamicObjectsMap.get("default");
        if (hisList == null || hisList.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : hisList) {
            long pkId = dynamicObject.getLong("id");
            ImportBillData importBillData = importBillDataMap.get(pkId);
            if (importBillData != null) {
                Map<String, Object> keyValueMap = this.relFieldMap.get(importBillData);
                if (!CollectionUtils.isEmpty(keyValueMap)) {
                    // Each key is a field name, and its value overwrites whatever the conversion
                    // set on that field.
                    keyValueMap.forEach(dynamicObject::set);
                }
            }
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        if (!this.isUseFile || this.isDelete(args.getContext())) {
            return;
        }
        // 获取待保存数据-待遇差异调整记录
        Object objects = args.getDynamicObjects();
        // The cast requires the operation's objects to be a DynamicObject array.
        DynamicObject[] dynamicObjects = (DynamicObject[]) objects;
        // 任职记录、人员信息、任职关系为空时取调整薪档文件上的值
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Values taken from adjfile fill a field only when it is empty, so assignment,
            // employee or empposorgrel given in the import are kept.
            if (dynamicObject.get("assignment") == null) {
                dynamicObject.set("assignment", dynamicObject.getDynamicObject("adjfile.assignment"));
            }
            if (dynamicObject.get("employee") == null) {
                dynamicObject.set("employee", dynamicObject.getDynamicObject("adjfile.employee"));
            }
            if (dynamicObject.get("empposorgrel") == null) {
                dynamicObject.set("empposorgrel", dynamicObject.getDynamicObject("adjfile.empposorgrel"));
            }
        }
        // validateAndFillPersonData is inherited and gets the log captured by the BEFORE
        // validator; isUseFile is always true at this point.
        this.validateAndFillPersonData(args, this.hrImportLog, this.isUseFile);
    }

    /**
     * A null context counts as not a delete, and the import type "delete" is matched ignoring
     * case.
     */
    private boolean isDelete(ImptPluginContext context) {
        if (context == null) {
            return false;
        }
        return "delete".equalsIgnoreCase(context.getImporttype());
    }
}
