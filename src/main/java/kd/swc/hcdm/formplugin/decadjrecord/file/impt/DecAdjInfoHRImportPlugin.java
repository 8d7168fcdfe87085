/*
 * Customises the HR import framework for decision and adjustment records (hcdm_decadjrecord), in
 * two modes chosen by the context's import type: import or delete. In delete mode,
 * resolveImportTypeByTplKeyFields reads the template's unique-key fields and stores a byEmpPos
 * flag in the custom parameters. hasAdjFileField later reads that flag when beforeInitValidator
 * picks the validators, so the flag must be written first. In import mode, rows are grouped per
 * employee number before they go to temporary storage, and F7 lookups are narrowed to current
 * adjustment files and their employees. Just before the save operation, each record is filled from
 * the standard-table results that the shared maps hold, and older records on the same assignment
 * are ended. The standard validator receives matchStdTableResult and baseDataMap; this class only
 * reads them later, in resetDecAdjRecordInfo, buildDecAdjRecordInfo and getOrgMap.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.swc.hcdm.business.internal.spi.IDecAdjRecordSpiService;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.DecAdjFileStatusHRImportValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.DecAdjGroupSuccessValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.DecAdjInfoHRImportPermIgnoreValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.DecAdjInfoHRImportValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjByEmpPosValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjByFileValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjStartDateDefaultValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections4.MapUtils;

public class DecAdjInfoHRImportPlugin extends SWCDataBaseList implements HRImportPlugin {

    private static final Log logger = LogFactory.getLog(DecAdjInfoHRImportPlugin.class);


    /**
     * Row limit for one push in sortData. A group of this size or larger is pushed alone. The
     * buffer is flushed before it could reach the limit, so a merged batch never holds more than
     * 999 rows.
     */
    private static final int PUSH_MAX_COUNT = 1000;

    /**
     * Standard-table results shared with DecAdjInfoHRImportValidator. The key is the employee id,
     * standard item id and start date (yyyy-MM-dd) joined by
     * ApplyBillValidateHelper.combineStrings, exactly as resetDecAdjRecordInfo rebuilds it. Each
     * value maps record field keys to the values copied onto the record.
     */
    private Map<String, Map<String, Object>> matchStdTableResult = new NullableConcurrentHashMap<>(16, true);
    /**
     * Also shared with the validator: field key, then base-data id, then the loaded object.
     * buildDecAdjRecordInfo uses a cached object when present instead of building an id-only stub.
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // All rows are written to the decision and adjustment record entity, and the framework is
        // told to run in serial mode.
        args.setFormId("hcdm_decadjrecord");
        args.setSerialModel(true);
    }

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HRImportPlugin.super.afterLoadUserPlugin(args);
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        // Adds isdeleted = "0" to the common filters, so records flagged as deleted are never
        // matched as existing data.
        HRImportPlugin.super.beforeLoadEntity(args);
        // 过滤已删除的数据
        args.getCommonFilters().add(new QFilter("isdeleted", "=", "0"));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // 忽略数据规则权限校验
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new DecAdjInfoHRImportPermIgnoreValidator());
        // Delete mode only sets existence validators. The byEmpPos flag decides whether existing
        // records are located by adjustment file or by employee plus position.
        if (isDelete(args.getContext())) {
            args.setValidator(ValidatorEnum.EXISTS_VALIDATOR, new DeleteDecAdjStartDateDefaultValidator("hcdm_decadjrecord"));
            // 判断是否存在定调薪档案字段, 如果有: 则按照文件删除; 如果没有: 则按照人员+岗位删除
            if (this.hasAdjFileField(args)) {
                args.setValidator(ValidatorEnum.EXISTS_VALIDATOR, new DeleteDecAdjByFileValidator("hcdm_decadjrecord"));
            } else {
                args.setValidator(ValidatorEnum.EXISTS_VALIDATOR, new DeleteDecAdjByEmpPosValidator("hcdm_decadjrecord"));
            }

        } else {
            // Import mode registers three custom validators. The standard-data validator gets the
            // two shared maps, so what it records is available later in beforeCallOperation.
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new DecAdjFileStatusHRImportValidator());
            // 校验定调薪标准数据相关
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new DecAdjInfoHRImportValidator(this.matchStdTableResult, this.baseDataMap));
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR,new DecAdjGroupSuccessValidator());
        }
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // 删除不需要后续逻辑
        if (isDelete(args.getContext())) {
            // 删除模板通过导入模板 key 字段判断按照定调薪档案删除还是按照人员 + 岗位删除
            resolveImportTypeByTplKeyFields(args);
            // Delete mode returns before CustomInstoreParam is set, so grouped synchronous storage
            // applies only to imports.
            return;
        }
        // 配置hook类CustomInstoreParam中setGroup、setSync 均为true，来实现分组插入功能。
        CustomInstoreParam customInstoreParam = new CustomInstoreParam();
        customInstoreParam.setGroup(true);
        customInstoreParam.setSync(true);
        args.setCustomInstoreParam(customInstoreParam);
    }

    /**
     * Finds the template configuration in hies_diaetplconf by template number and reads its merged
     * unique-field string. An empty template number, a missing configuration or an empty string
     * all return early without setting byEmpPos, which means delete by file.
     */
    private void resolveImportTypeByTplKeyFields(AfterInitContextArgs args) {
        String tplNumber = args.getContext().getTplNumber();
        if (SWCStringUtils.isEmpty(tplNumber)) {
            return;
        }
        // 查询主实体唯一性字段
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hies_diaetplconf");
        QFilter filter = new QFilter("number", "=", tplNumber);
        DynamicObject tplObj = helper.queryOne("mainentityuniqueval", new QFilter[]{filter});
        // 没找到配置, 提前结束
        if (tplObj == null) {
            return;
        }
        // 解析唯一性字段合并的格式串
        String uniqueVal = tplObj.getString("mainentityuniqueval");
        if (SWCStringUtils.isEmpty(uniqueVal)) {
            return;
        }
        // 存在人员岗位关系, 并且在定调薪档案前面, 则按照人员岗位删除; 否则按照定调薪档案删除
        String empPosToken = ",empposorgrel,";
        String adjFileToken = ",adjfile,";
        int empPosIdx = uniqueVal.indexOf(empPosToken);
        int adjFileIdx = uniqueVal.indexOf(adjFileToken);
        boolean hasEmpPos = empPosIdx >=0 ;
        boolean hasAdjFile = adjFileIdx >= 0;
        // When both fields are present, whichever comes first wins. When only adjfile is present,
        // or neither, nothing is stored and hasAdjFileField returns true.
        if (hasEmpPos && hasAdjFile) {
            if (empPosIdx < adjFileIdx) {
                args.getCustomParams().put("byEmpPos", true);
            }
        } else if (hasEmpPos) {
            args.getCustomParams().put("byEmpPos", true);
        }

        logger.info("resolveImportTypeByTplKeyFields tplNumber:{}, uniqueVal:{}, hasEmpPos:{}, hasAdjFile:{}",
                tplNumber, uniqueVal, hasEmpPos, hasAdjFile);
    }

    @Override
    public void beforeTempStoreInstore(BeforeTempStoreInstoreArgs args) {
        // 删除不需要存储模板数据
        if (isDelete(args.getContext())) {
            // Delete mode skips sortData, so no grouped pushes are made for deletions.
            return;
        }
        sortData(args);
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
    }

    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        HRImportPlugin.super.afterValidate(args);
    }

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        HRImportPlugin.super.afterConvertDynamicObjects(args);
    }

    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        HRImportPlugin.super.afterParseBillData(args);
    }

    /**
     * 根据人员编号字段，做分组
     */
    private void sortData(BeforeTempStoreInstoreArgs args) {
        // Each data key is processed on its own. All its rows are read into memory before any
        // push.
        args.getDatas().forEach((key, rowIterator) -> {
            try {
                // A LinkedHashMap keeps employee numbers in first-seen order, so batches follow
                // the order of the file.
                Map<String, List<ImportBillData>> groupMap = new LinkedHashMap<>();
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    String json = row.getString("data");
                    JSONObject dataObj = JSONObject.parseObject(json);
                    // Reads data.hcdm_decadjrecord.employee.empnumber from the raw row JSON. If
                    // the employee object is there but has no number, the row is grouped under a
                    // null key. If any outer level is absent, the exception is caught below and
                    // rethrown as KDBizException.
                    String number = dataObj.getJSONObject("data")
                            .getJSONObject("hcdm_decadjrecord")
                            .getJSONObject("employee")
                            .getString("empnumber");
                    // The same JSON is parsed a second time into the ImportBillData that is
                    // actually pushed. The first parse only serves to read the grouping key.
                    ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
                    // All rows of one employee stay in one list, so they always land in the same
                    // push and are never split across batches.
                    groupMap.computeIfAbsent(number, r -> new ArrayList<>()).add(billData);
                }

                // 日志: 分组统计
                int totalRows = groupMap.values().stream().mapToInt(List::size).sum();
                logger.info("[DecAdjImport] sortData start: key={}, totalRows={}, groups={}, PUSH_MAX_COUNT={}",
                        key, totalRows, groupMap.size(), PUSH_MAX_COUNT);

                // 遍历分组，将数据进行入库（合并小组至 PUSH_MAX_COUNT，超过则单独一次入库）
                List<ImportBillData> batchBuffer = new ArrayList<>();
                int batchIndex = 0;
                for (Map.Entry<String, List<ImportBillData>> entry : groupMap.entrySet()) {
                    List<ImportBillData> groupData = entry.getValue();
                    if (groupData.size() >= PUSH_MAX_COUNT) {
                        // 先把缓冲区中已积累的数据单独入库（避免与大组混合后超限）
                        if (!batchBuffer.isEmpty()) {
                            batchIndex++;
                            logger.info("[DecAdjImport] pushInstore batch#{}: empNumber=flushing-buffer, count={}",
                                    batchIndex, batchBuffer.size());
                            // Each push holds one permit of the framework's group semaphore.
                            args.getGroupSemaphore().acquire();
                            args.pushInstore(batchBuffer);
                            args.getGroupSemaphore().release();
                            // A new list is created rather than clearing the old one, so the list
                            // already passed to pushInstore is not changed afterwards.
                            batchBuffer = new ArrayList<>();
                        }
                        // 大组单独入库
                        batchIndex++;
                        logger.info("[DecAdjImport] pushInstore batch#{}: empNumber={}, count={}",
                                batchIndex, entry.getKey(), groupData.size());
                        args.getGroupSemaphore().acquire();
                        args.pushInstore(groupData);
                        args.getGroupSemaphore().release();
                    } else if (batchBuffer.size() + groupData.size() >= PUSH_MAX_COUNT) {
                        // 合并后会超限，把当前缓冲区入库后重新开始
                        batchIndex++;
                        logger.info("[DecAdjImport] pushInstore batch#{}: empNumber={}, count={} (buffer full, empNumber={} deferred)",
                                batchIndex, "merged-batch", batchBuffer.size(), entry.getKey());
                        args.getGroupSemaphore().acquire();
                        args.pushInstore(batchBuffer);
                        args.getGroupSemaphore().release();
                        // The buffer restarts as a copy of the current group, which had not yet
                        // been pushed.
                        batchBuffer = new ArrayList<>(groupData);
                    } else {
                        // 合并到缓冲区（累积）
                        batchBuffer.addAll(groupData);
                    }
                }
                // 最后入库缓冲区中剩余数据
                if (!batchBuffer.isEmpty()) {
                    batchIndex++;
                    logger.info("[DecAdjImport] pushInstore batch#{}: empNumber=last-batch, count={}",
                            batchIndex, batchBuffer.size());
                    args.getGroupSemaphore().acquire();
                    args.pushInstore(batchBuffer);
                    args.getGroupSemaphore().release();
                }
                logger.info("[DecAdjImport] sortData done: key={}, totalBatches={}, totalRows={}", key, batchIndex, totalRows);
            } catch (Throwable e) {
                logger.error(e);
                String errorMsg = ResManager.loadKDString("导入失败，请联系管理员。", "DecAdjInfoHRImportPlugin_0", "swc-hcdm-formplugin");
                throw new KDBizException(e, new ErrorCode("", errorMsg));
            }

        });

    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // 复用定调薪导入的公共功能
        String entityId = args.getBaseDataName();
        // The shared helper runs for every base-data lookup. Only adjustment-file lookups get the
        // extra handling below.
        DecAdjCommonImportHelper.beforeQueryRefBd(args);

        // 导入定调薪档案时, 只保留编号过滤条件并补充版本、状态字段
        if (SWCStringUtils.equals(entityId, "hcdm_adjfileinfo")) {
            // Fills salaryFileTempDataMap from this batch's rows. afterF7Matched later uses it to
            // restrict employee candidates.
            parseSalaryFileTempDataMap(args);
            this.adjFileInfoFilter(args);
        }
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HRImportPlugin.super.afterF7Matched(args);
        String fieldId = args.getFieldId();

        // When several file versions match, the first candidate marked as current is kept alone.
        // If none is current, the candidate list is left unchanged.
        if ("adjfile".equalsIgnoreCase(fieldId)) {
            List<DynamicObject> baseDataDys = args.getBaseDataDys();

            if (CollectionUtils.isEmpty(baseDataDys)) {
                return;
            }

            for (DynamicObject baseDataDy : baseDataDys) {
                // 只取当前版本的档案
                if (baseDataDy.getBoolean("iscurrentversion")) {
                    args.setBaseDataDys(Collections.singletonList(baseDataDy));
                    break;
                }
            }

            return;
        }

        // 人员只保留属于所填定调薪档案的数据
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
            Set<Long> employeeIds = salaryFileTempDataMap.get(fileNumber);
            List<DynamicObject> result = new ArrayList<>(10);
            List<DynamicObject> baseDataDys = args.getBaseDataDys();

            if (CollectionUtils.isEmpty(baseDataDys) || CollectionUtils.isEmpty(employeeIds)) {
                return;
            }

            for (DynamicObject baseDataDy : baseDataDys) {
                // If no candidate's id belongs to the file, an empty list is set and the employee
                // stays unmatched.
                long tempId = baseDataDy.getLong("id");
                if (employeeIds.contains(tempId)) {
                    result.add(baseDataDy);
                }
            }

            args.setBaseDataDys(result);
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {


        // Only lookups made by the import itself are deduplicated.
        if (!args.isImportInvoke()) {
            return;
        }

        String baseDataName = args.getBaseDataName();
        // 按工号+姓名对人员去重
        if (SWCStringUtils.equals(baseDataName, "hsbs_employee") || SWCStringUtils.equals(baseDataName, "hrpi_employee")) {
            DynamicObject[] datas = args.getDatas();
            if (ArrayUtils.isEmpty(datas)) {
                return;
            }

            Set<String> empNumberAndNameSet = new HashSet<>(datas.length);
            List<DynamicObject> employeeList = new ArrayList<>(datas.length);
            for (DynamicObject dataObj : datas) {
                String empNumber = dataObj.getString("empnumber");
                String name = dataObj.getString("name");

                // The key joins employee number and name with "###". The first object for each
                // pair is kept and the original order is preserved. For example, two objects both
                // with number E001 and name Li reduce to the first one.
                if (empNumberAndNameSet.add(empNumber + "###" + name)) {
                    employeeList.add(dataObj);
                }
            }

            args.setDatas(employeeList.toArray(new DynamicObject[employeeList.size()]));
        }
    }

    /**
     * Adds iscurrentversion, enable and status to the selected fields; afterF7Matched needs
     * iscurrentversion to pick the current version.
     */
    private void adjFileInfoFilter(BeforeQueryRefBdEventArgs args) {
        QFilter[] filters = args.getFilters();
        List<String> addFields = Arrays.asList("iscurrentversion", "enable", "status");
        args.getSelectFields().addAll(addFields);
        //只保留编号字段的过滤条件
        for (QFilter filter: filters) {
            String property = filter.getProperty();
            if ("number".equalsIgnoreCase(property)) {
                args.setFilters(new QFilter[]{filter});
                return;
            }
        }
    }

    /**
     * Maps adjustment-file number to the employee ids on its current version. It is written in
     * parseSalaryFileTempDataMap and read in afterF7Matched. When a query returns no rows, the
     * earlier contents stay as they were.
     */
    private Map<String, Set<Long>> salaryFileTempDataMap = new NullableConcurrentHashMap(16, true);


    /**
     * Collects the distinct adjfile numbers from this batch's rows. Rows without a record object
     * or without adjfile are skipped, and an empty set returns without querying.
     */
    private void parseSalaryFileTempDataMap(BeforeQueryRefBdEventArgs args) {
        List<ImportBillData> billDataList = args.getBillDataList();

        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }

        Set<String> fileNumberSet = new HashSet<>(16);
        for (ImportBillData importBillData : billDataList) {
            JSONObject data = importBillData.getData();
            JSONObject jsonObject = data.getJSONObject("hcdm_decadjrecord");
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

        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        // Only current-version files are loaded, each with its number and employee id.
        DynamicObject[] dynamicObjects = swcDataServiceHelper.queryOriginalArray("id,number,employee.id", new QFilter[]{new QFilter("number", "in", fileNumberSet), new QFilter("iscurrentversion", "=", "1")});

        if (dynamicObjects != null && dynamicObjects.length != 0) {
            // Groups employee ids by file number. For example, two rows of file F1 with employees
            // 11 and 12 give {"F1": {11, 12}}, and this replaces the whole map.
            salaryFileTempDataMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(item -> {
                return item.getString("number");
            }, Collectors.mapping(item -> {
                return item.getLong("employee.id");
            }, Collectors.toSet())));
        }


    }


    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // The operation variables are set on every operation, in delete mode as well, before the
        // mode check below.
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        if (operateOptions != null) {
            operateOptions.forEach((key, operateOption) -> {
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("skipCheckDataPermission", "false");
                operateOption.setVariableValue("skipCheckSpecialDataPermission", "false");
                operateOption.setVariableValue("operationSource", "operationSourceImport");
            });
        }
        // 删除不需要后续逻辑
        if (isDelete(args.getContext())) {
            return;
        }

        // 收集本次更新的定调薪数据
        Set<Long> updateIds = this.collectUpdateIds(args.getImportBillDatas());
        // Records are filled from the standard-table results before termination runs. Termination
        // then reads salaryadjustrsn, assignment and startdate from the filled records.
        this.resetDecAdjRecordInfo(args, updateIds);

        // 根据薪酬参数判断是否按分配终止原记录
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_salaryadjparam");
        // The needcuttdata parameter defaults to true when it is missing, so termination runs
        // unless it is explicitly turned off.
        boolean needCutData = MapUtils.getBoolean(param, "needcuttdata", true);

        logger.info("DecAdjInfoHRImportPlugin.beforeCallOperation needCutData:{}", needCutData);

        if (needCutData) {
            // 截断历史数据
            terminateByAssignment(args, updateIds);
        }
    }

    /**
     * Ends earlier records on each assignment that new imported records supersede. Records being
     * updated are ignored throughout, and each early return means no service call is made.
     */
    private void terminateByAssignment(BeforeCallOperationEventArgs args, Set<Long> updateIds) {
        Object[] dynamicObjects = args.getDynamicObjects();
        Set<Long> salaryAdjustRsnSet = new HashSet<>(dynamicObjects.length);

        // 从动态对象中收集 salaryAdjustRsnSet, 排除更新的数据
        for (Object obj : dynamicObjects) {
            if (!(obj instanceof DynamicObject)) {
                continue;
            }

            DynamicObject record = (DynamicObject) obj;
            if (updateIds.contains(record.getLong("id"))) {
                continue;
            }

            // A missing adjustment reason reads as 0, which can never match a queried id in the
            // step below.
            salaryAdjustRsnSet.add(record.getLong("salaryadjustrsn.id"));
        }

        // 没有薪酬调整原因, 提前结束
        if (salaryAdjustRsnSet.isEmpty()) {
            return;
        }

        // 调整原因中没有定调薪归属类型的, 提前结束
        Set<Long> decTypeIds = this.queryDecTypeIds(salaryAdjustRsnSet);
        if (decTypeIds.isEmpty()) {
            return;
        }

        // 依据分配分组, 并筛选导入日期最小值
        Map<Long, Date> assignmentToMinStartDate
                = this.collectMinStartDateByAssignment(dynamicObjects, decTypeIds, updateIds);
        if (assignmentToMinStartDate.isEmpty()) {
            return;
        }

        List<Map<String, Object>> dataList = new ArrayList<>(assignmentToMinStartDate.size());
        // 将每个分配的最小导入日期-1作为原数据的结束日期
        for (Map.Entry<Long, Date> entry : assignmentToMinStartDate.entrySet()) {
            Map<String, Object> dataMap = new HashMap<>(2);
            dataMap.put("assignmentId", entry.getKey());
            // The end date is one day before the earliest new start date on that assignment. If
            // the earliest new record starts on day D, earlier records end on D - 1.
            dataMap.put("endDate", SWCDateTimeUtils.addDay(entry.getValue(), -1L));
            dataList.add(dataMap);
        }
        logger.info("terminateByAssignment params is :{}", dataList);
        Map<String, Object> param = new HashMap<>(16);
        param.put("data", dataList);
        // Sends one call to the record SPI service with {"data": [{assignmentId, endDate}, ...]}.
        IDecAdjRecordSpiService.get().terminateByAssignment(param);
    }

    /**
     * Returns the primary keys of rows whose operation type is "update", compared
     * case-insensitively. Only non-zero Long keys count. A null or empty list gives an empty set.
     */
    private Set<Long> collectUpdateIds(List<ImportBillData> importBillDatas) {
        if (CollectionUtils.isEmpty(importBillDatas)) {
            return Collections.emptySet();
        }

        Set<Long> updateIds = new HashSet<>(importBillDatas.size());
        for (ImportBillData billData : importBillDatas) {
            String opType = billData.getOpType();
            if ("update".equalsIgnoreCase(opType)) {
                Object pkId = billData.getPkId();
                if (pkId instanceof Long && ((long) pkId) != 0L) {
                    updateIds.add((long) pkId);
                }
            }
        }

        return updateIds;
    }

    /**
     * Builds a map from assignment id to the earliest start date among new records whose reason is
     * a decision-type reason. Records with no start date or a zero assignment id are skipped.
     */
    private Map<Long, Date> collectMinStartDateByAssignment(Object[] dynamicObjects, Set<Long> decTypeIds,
                                                            Set<Long> updateIds) {
        Map<Long, Date> result = new HashMap<>(decTypeIds.size());

        for (Object obj : dynamicObjects) {
            if (!(obj instanceof DynamicObject)) {
                continue;
            }

            DynamicObject record = (DynamicObject) obj;
            // 说明是更新数据, 不做处理
            if (updateIds.contains(record.getLong("id"))) {
                continue;
            }
            // 只记录归属类型为定调薪的调整原因数据
            long salaryAdjustRsnId = record.getLong("salaryadjustrsn.id");
            if (!decTypeIds.contains(salaryAdjustRsnId)) {
                continue;
            }

            long assignmentId = record.getLong("assignment.id");
            Date startDate = record.getDate("startdate");
            if (startDate == null || assignmentId == 0L) {
                continue;
            }

            // The merge keeps the earlier date. For assignment 7 with start dates on day 10 and
            // day 5, day 5 is kept.
            result.merge(assignmentId, startDate, (existing, newDate)
                    -> newDate.before(existing) ? newDate : existing);
        }

        return result;
    }

    /**
     * Keeps only the given reasons whose attributiontype equals the DECATTRTYPE code. Returns an
     * empty set when none match.
     */
    private Set<Long> queryDecTypeIds(Set<Long> salaryAdjustRsnIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryadjustrsn");
        QFilter filter = new QFilter("id", "in", salaryAdjustRsnIds);
        filter.and("attributiontype", "=", AdjAttributionTypeEnum.DECATTRTYPE.getCode());
        DynamicObjectCollection coll = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if (coll == null || coll.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Long> result = new HashSet<>(coll.size());
        for (DynamicObject obj : coll) {
            result.add(obj.getLong("id"));
        }
        return result;
    }

    private void resetDecAdjRecordInfo(BeforeCallOperationEventArgs args, Set<Long> updateIds) {
        Object[] dynamicObjects = args.getDynamicObjects();
        Map<Long, DynamicObject> orgMap = this.getOrgMap();
        Date maxEndDate = TimelineServiceHelper.getSysMaxEffEndDate();
        for (Object obj : dynamicObjects) {
            if (!(obj instanceof DynamicObject)) {
                continue;
            }

            DynamicObject decAdjRecordObj = (DynamicObject) obj;
            String employeeId = decAdjRecordObj.getString("employee.id");
            String standardItemId = decAdjRecordObj.getString("standarditem.id");
            Date startDate = decAdjRecordObj.getDate("startdate");
            // The key must be built the same way the validator stored it: employee id, standard
            // item id and start date formatted yyyy-MM-dd. Any other format would find no entry.
            String unionId = ApplyBillValidateHelper.combineStrings(
                    employeeId, standardItemId, SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
            Map<String, Object> stdTableMap = this.matchStdTableResult.get(unionId);
            // Records without a standard-table result are left entirely untouched: no fields, data
            // source or org are set.
            if (stdTableMap == null || stdTableMap.size() == 0) {
                continue;
            }

            DataEntityPropertyCollection decAdjRecordProp = decAdjRecordObj.getDataEntityType().getProperties();
            boolean isUpdate = updateIds.contains(decAdjRecordObj.getLong("id"));
            this.buildDecAdjRecordInfo(stdTableMap, decAdjRecordObj, decAdjRecordProp, maxEndDate, isUpdate);
            if (!isUpdate) {
                // Only new records get the import data source, so updated records keep whatever
                // source they already had.
                decAdjRecordObj.set("datasource", DecAdjRecordDataSourceEnum.IMPORT.getCode()); // 设置导入数据来源
            }
            // The org reference is replaced by the loaded bos_org object. If the id is not in
            // orgMap, the field is set to null.
            decAdjRecordObj.set("hcdmorg", orgMap.get(decAdjRecordObj.getLong("hcdmorg.id")));
        }
        // The modified array is handed back so the operation saves the filled records.
        args.setDynamicObjects(dynamicObjects);
    }

    private void buildDecAdjRecordInfo(Map<String, Object> stdTableMap, DynamicObject decAdjRecordObj,
                                  DataEntityPropertyCollection decAdjRecordProp, Date maxEndDate,
                                  boolean isUpdate) {
        // Copies each standard-table value onto the record. Keys that are not properties of the
        // record entity, and null values, are skipped.
        for (Map.Entry<String, Object> entry : stdTableMap.entrySet()) {
            String fieldKey = entry.getKey();
            DynamicProperty property = (DynamicProperty) decAdjRecordProp.get(fieldKey);
            if (property == null) {
                continue;
            }
            Object valObj = stdTableMap.get(fieldKey);
            if (valObj == null) {
                continue;
            }
            // 单条基础数据
            if (property instanceof BasedataProp) {
                // 优先匹配基础数据的, 如果有则不需要使用标准表导入同键数据
                if (SWCStringUtils.equals(fieldKey, "currency")
                        && decAdjRecordObj.get("currency") != null) {
                    continue;
                }
                // 如果定调薪中没有币别，但是有标准表金额币别则使用标准表设置币别
                if (SWCStringUtils.equals(fieldKey, "stdcurrency")
                        && valObj != null
                        && decAdjRecordObj.get("currency") == null) {
                    SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("bd_currency");
                    DynamicObject obj = dataHelper.generateEmptyDynamicObject();
                    if (valObj instanceof Long) {
                        obj.set("id", (long) valObj);
                        decAdjRecordObj.set("currency", obj);
                    } else if (valObj instanceof Integer) {
                        obj.set("id", Long.valueOf(String.valueOf((int) valObj)));
                        decAdjRecordObj.set("currency", obj);
                    }
                    continue;
                }

                // 查询属性, 如果有, 则直接使用查询到的缓存数据
                if (valObj instanceof Long) {
                    Map<Object, DynamicObject> longDynamicObjectMap = baseDataMap.get(fieldKey);
                    if (longDynamicObjectMap != null && longDynamicObjectMap.get((Long) valObj) != null) {
                        decAdjRecordObj.set(fieldKey, longDynamicObjectMap.get((Long) valObj));
                        continue;
                    }
                    DynamicObject obj = new DynamicObject(((BasedataProp)property).getDynamicComplexPropertyType());
                    obj.set("id", (Long) valObj);
                    decAdjRecordObj.set(fieldKey, obj);

                } else if (valObj instanceof Integer) {
                    DynamicObject obj = new DynamicObject(((BasedataProp)property).getDynamicComplexPropertyType());
                    obj.set("id", Long.valueOf(String.valueOf((int) valObj)));
                    decAdjRecordObj.set(fieldKey, obj);
                }
            // 多条基础数据
            } else if (property instanceof MulBasedataProp) {
                // The new collection fully replaces the existing entries. Each entry carries its
                // base-data id in fbasedataid.
                DynamicObjectCollection mulBaseDataColl = decAdjRecordObj.getDynamicObjectCollection(fieldKey);

                // 多条基础数据的 valObj 都是 arrayList, 直接强转成 List 解析
                List<Object> valList = (List<Object>) valObj;

                DynamicObjectCollection coll = new DynamicObjectCollection();

                for (Object val : valList) {
                    DynamicObject obj = new DynamicObject(mulBaseDataColl.getDynamicObjectType());
                    if (val instanceof Long) {
                        obj.set("fbasedataid", (Long) val);
                    } else if (val instanceof Integer) {
                        obj.set("fbasedataid", Long.valueOf(String.valueOf(((Integer) val).intValue())));
                    }
                    coll.add(obj);
                }
                decAdjRecordObj.set(fieldKey, coll);
            // 基础类型
            } else {
                // Plain fields take the standard-table value as it is.
                decAdjRecordObj.set(fieldKey, valObj);
            }
        }

        // 是新增, 且结束日期为 null, 则需要填写默认定调薪结束日期
        if (decAdjRecordObj.get("enddate") == null && !isUpdate) {
            decAdjRecordObj.set("enddate", maxEndDate);
        }
    }

    /**
     * Loads id and number of every hcdmorg referenced in the shared standard-table results, in one
     * query, mapped by org id.
     */
    private Map<Long, DynamicObject> getOrgMap() {
        // 加载组织
        Set<Long> orgIds = this.matchStdTableResult.values().stream()
                .map(map -> (Long) map.get("hcdmorg"))
                .collect(Collectors.toSet());

        QFilter filter = new QFilter("id", "in", orgIds);
        SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("bos_org");
        DynamicObject[] orgs = orgHelper.load("id, number", new QFilter[]{filter});
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgs)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        return orgMap;
    }

    /**
     * A null context counts as not deleting. The import type is compared to "delete"
     * case-insensitively.
     */
    private boolean isDelete(ImptPluginContext context) {
        if (context == null){
            return false;
        }
        return "delete".equalsIgnoreCase(context.getImporttype());
    }

    /**
     * Returns true unless byEmpPos is explicitly true. When the flag is absent it defaults to
     * false, which means deletion goes by adjustment file.
     */
    private boolean hasAdjFileField(BeforeInitValidatorEventArgs args) {
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        return !MapUtils.getBoolean(customParams, "byEmpPos", Boolean.FALSE);
    }
}
