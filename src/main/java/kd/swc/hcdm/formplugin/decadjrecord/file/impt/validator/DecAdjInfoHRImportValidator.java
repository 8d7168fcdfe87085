/*
 * Validates a batch of imported salary decision and adjustment record rows before they are saved,
 * and attaches errors to single rows through the import log so that each later check only sees
 * rows that are still error-free. validate runs a fixed pipeline. It starts with per-row field
 * checks and one batch-wide lookup of every referenced base data value. It then runs file,
 * employee and duplicate checks, and builds one match parameter map per row keyed by a unionId.
 * PersonAdjHelper uses these maps to match file versions and standard tables and to calculate
 * results, and the last checks read those calculated results. Two maps are shared with the caller
 * through the constructor: one receives the calculated results, the other caches base data objects
 * by property and primary key. Within one call, a local batch cache maps each property to its
 * imported value and the objects found for it, and most checks read it through
 * DecAdjRecordImportHelper.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.rpc.holders.StringHolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckResult;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl;
import kd.swc.hcdm.business.application.sdkservice.StdTableSpiServiceImpl;
import kd.swc.hcdm.business.domain.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.domain.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.domain.applybill.ApplyBillService;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.business.domain.decadj.check.DecAdjInTransitCheckHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.business.domain.decadj.last.DecAdjIsNeedLastSalaryHelper;
import kd.swc.hcdm.business.domain.decadjrecord.adjfile.DecAdjRecordImportHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Apart from the two caller-owned maps, all working data lives in local variables of validate.
 * Those two maps only ever gain entries here, through put, putAll and computeIfAbsent, so repeated
 * calls on one instance keep adding to the same maps.
 */
public class DecAdjInfoHRImportValidator extends AbstractValidateHandler {

    private static final Log logger = LogFactory.getLog(DecAdjInfoHRImportValidator.class);
    /**
     * 必录项字段
     */
    private static final String salMustCol = "employee,salaryadjustrsn,standarditem,startdate";
    /**
     * 标准表匹配结果，全局变量，避免重复传值
     */
    private Map<String, Map<String, Object>> matchStdTableResult;
    /**
     * 基础资料缓存结果，全局变量，避免重复传值
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap;

    /**
     * Both maps are stored by reference, so entries added during validate are visible to the
     * caller afterwards. Both must be non-null and mutable, because validate writes into them
     * without creating them.
     */
    public DecAdjInfoHRImportValidator(Map<String, Map<String, Object>> matchStdTableResult, Map<String, Map<Object, DynamicObject>> baseDataMap) {
        this.matchStdTableResult = matchStdTableResult;
        this.baseDataMap = baseDataMap;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    /**
     * Every check begins by asking for the rows that still carry no error, so the call order below
     * works as a filter chain. A row rejected by an earlier check is not examined again. Later
     * checks also depend on state set by earlier ones, such as the batch cache filled by
     * loadBaseDataWithPermission or the adjfile JSON that importAdjfileValidate injects for
     * employees with a single file.
     */
    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {
        // 员工的导入属性校验
        employeeImptAttrCheck(dataList, importLog);

        // Works only on the raw Excel JSON, before any base data is loaded. It compares each row's
        // employee number with the salary files queried for that number. It reads the employee
        // object's empnumber key, which employeeImptAttrCheck has just required as the employee
        // import attribute.
        employeeAndAdjFileCheck(dataList, importLog);

        // 获取定调薪记录实体的属性集合
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        // The empty record object is built only to reach the entity's property metadata. That
        // property collection then drives base data loading, the existence checks, the
        // required-field and format checks, and the all-column duplicate key.
        DynamicObject decAdjRecordEmptyObj = helper.generateEmptyDynamicObject();
        DataEntityPropertyCollection decAdjRecordProp = decAdjRecordEmptyObj.getDynamicObjectType().getProperties();

        // 批次基础资料缓存：属性 -> (导入值 -> 基础资料)
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = new HashMap<>(16);

        // 加载基础资料字段数据
        loadBaseDataWithPermission(dataList, importLog, baseDataMap, decAdjRecordProp);

        // 基础资料检验
        checkBaseDataExist(dataList, importLog, baseDataMap, decAdjRecordProp);

        // 必录项校验
        mustInputFieldCheck(dataList, importLog, decAdjRecordProp);

        // 同一档案不允许既定薪又调薪
        attributionTypeCheck(dataList, importLog, baseDataMap);

        // 校验人员档案
        importAdjfileValidate(dataList, importLog, baseDataMap);

        // 定调薪档案证件校验
        adjFileCertValidate(dataList, importLog, baseDataMap);

        // 定调薪记录数据重复校验
        repeatDataCheck(dataList, importLog, baseDataMap);

        // 定薪信息重复校验
        allFieldDataRepeatCheck(dataList, importLog, baseDataMap, decAdjRecordProp);

        // 生效失效日期校验
        bsedDateValidate(dataList, importLog, baseDataMap);

        // Relates a row's bill index to its unionId. The unionId is the key of every result map
        // below (match parameters, messages, calculated results), and getUnionIdByBillData uses
        // this map together with the batch cache to find the unionId for a row again.
        Map<Integer, String> indexAndUnionIdMap = new HashMap<>(16);
        // One entry per row that produced usable parameters: the ids of file, item, reason type
        // and dates, plus any optional values filled in Excel. This map is the input to version
        // matching, message generation and the person data query.
        Map<String, Map<String, Object>> adjFileVMatchParams = new HashMap<>(16);
        // Batch-level settings shared by every PersonAdjHelper call below.
        // buildAdjFileVMatchParams fills them: the entity id, the names of user-filled fields, the
        // application scope, the operation name, and the keys excTableId and rateDate, both set to
        // null.
        Map<String, Object> commonParams = new HashMap<>(16);
        // 构建匹配参数，设置公用变量commonParams
        Boolean isNeedQueryLastSalary = buildAdjFileVMatchParams(dataList, importLog, indexAndUnionIdMap, adjFileVMatchParams, commonParams, baseDataMap);
        logger.info("DecAdjInfoHRImportValidator.validate adjFileVMatchParams size: {}", adjFileVMatchParams.size());
        // Reached when no row yielded parameters, for example because every row already failed or
        // lacked a resolvable file, item, start date or reason. The method returns before any
        // matching, so matchStdTableResult receives nothing from this call.
        if(adjFileVMatchParams.size() == 0){
            return;
        }
        // Returns, per unionId, the file version that applies to the row's dates. Each matched
        // version is then cached under "adjfilev" by its id, so later import stages can read it
        // from the shared map instead of querying again.
        Map<String, DynamicObject> adjFileVersionObject = PersonAdjHelper.matchAdjFileVersion(adjFileVMatchParams, commonParams);

        // 将匹配到的档案版本数据存入缓存
        if(!CollectionUtils.isEmpty(adjFileVersionObject)){
            for (DynamicObject value : adjFileVersionObject.values()) {
                // computeIfAbsent creates the "adjfilev" inner map only on the first pass and
                // returns the existing map afterwards. Entries cached earlier by
                // importAdjfileValidate therefore stay next to the matched versions.
                Map<Object, DynamicObject> dataMap = this.baseDataMap.computeIfAbsent("adjfilev", item -> new HashMap<>());
                dataMap.put(value.getLong("id"), value);
            }
        }

        // 生成并获取后台校验提示信息（unionId -> 错误信息）
        Map<String, List<String>> msgResult =
                PersonAdjHelper.generateErrorMsg(adjFileVMatchParams, commonParams, "hcdm_decadjrecord", PersonAdjMsgShowPriority.BACKEND.getLevel(),
                        PersonAdjMsgShowPriority.BACKEND.getLevel());
        // Messages of backend priority are joined per unionId and attached to the matching rows.
        // Those rows then drop out of every following check, including the standard-table matching
        // below.
        writeErrorMsg(dataList, importLog, indexAndUnionIdMap, baseDataMap, msgResult);

        // 查询人员的基础信息
        Map<String, Map<String, Object>> rawPersonDetailData = PersonAdjHelper.queryPersonData(adjFileVMatchParams, commonParams);

        // 需要上次定调薪数据时，以上次定调薪数据为基准匹配标准表
        Map<String, Map<String, Object>> matchResult = null;
        // The null test guards against unboxing a null Boolean. Whenever adjFileVMatchParams is
        // non-empty, buildAdjFileVMatchParams has already set the flag, and only the first stored
        // row's reason decides it for the whole batch.
        if (isNeedQueryLastSalary != null && isNeedQueryLastSalary) {
            // When the reason needs the previous salary, the previous record's data replaces the
            // raw person data as the matching base. calAmountFields is applied to that data before
            // it is matched against the standard tables.
            Map<String, Map<String, Object>> lastDecAdjSalary = PersonAdjHelper.queryLastDecAdjSalary(rawPersonDetailData, commonParams);
            ApplyBillCommonHelper.calAmountFields(lastDecAdjSalary);
            // Both branches produce the same shape: unionId to a result map. That result map is
            // then calculated, checked, repaired and finally copied into matchStdTableResult.
            matchResult = PersonAdjHelper.matchStdTable(lastDecAdjSalary, commonParams);
        } else {
            matchResult = PersonAdjHelper.matchStdTable(rawPersonDetailData, commonParams);
        }

        // 将005的错误先过滤再单独处理
        Map<String, Map<String, Object>> removed = PersonAdjHelper.filterMsgByErrorCode(matchResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);
        // filterMsgByErrorCode returns the entries carrying ERROR_005 so that they can be worded
        // by generateErrorMsgByErrorCode. The backend messages written earlier were generated
        // before matching, so this code would otherwise have no text for its rows.
        if (!CollectionUtils.isEmpty(removed)) {
            // Only the removed entries are passed in, so the message map contains just the rows
            // affected by ERROR_005. writeErrorMsg then attaches one joined message to each of
            // those rows.
            Map<String, List<String>> removedResult = PersonAdjHelper.generateErrorMsgByErrorCode(removed, commonParams, "hcdm_decadjrecord",
                    ImmutableSet.of(PersonAdjBizMsg.ERROR_005));
            writeErrorMsg(dataList, importLog, indexAndUnionIdMap, baseDataMap, removedResult);
        }

        // 计算定调薪数据
        Map<String, Map<String, Object>> calculateResult = PersonAdjHelper.calculate(matchResult, commonParams);

        // 校验定调薪项目是否属于薪酬体系
        itemValidate(dataList, importLog, baseDataMap, calculateResult, indexAndUnionIdMap);

        // 校验档案关联的任职是否有效
        checkEmpposorgrelAvailable(dataList, importLog, indexAndUnionIdMap, baseDataMap, calculateResult);

        // 标准表校验（标准表、币种、频度、基本薪资金额、薪等、薪档）
        stdTableValidate(dataList, importLog, baseDataMap, indexAndUnionIdMap, calculateResult);

        // 实际幅度、实际金额补齐
        actualRangeAndAmountRepair(dataList, importLog, calculateResult, indexAndUnionIdMap, baseDataMap, decAdjRecordProp);

        // 未计算校验
        unCalCheck(dataList, importLog, indexAndUnionIdMap, baseDataMap, calculateResult);

        // 超标准校验
        checkIsOverStandard(dataList, importLog, indexAndUnionIdMap, baseDataMap, calculateResult);

        // 在途定调薪校验
        checkRepeatDecAdj(dataList, importLog, indexAndUnionIdMap, baseDataMap, calculateResult);

        // 移除匹配时补充的定调薪档案字段
        removeEmployeeInfo(dataList);

        // 将标准表结果拷贝至全局变量，避免重复计算
        matchStdTableResult.putAll(calculateResult);
    }

    /**
     * Sorts each error-free row into one of three cases by how many salary files share its
     * employee number: none, exactly one, or several. A row fails when no file exists, when its
     * single file's number differs from the filled-in one, or when there are several files and the
     * file number is empty or not among them.
     */
    private void employeeAndAdjFileCheck(List<ImportBillData> dataList, ImportLog importLog) {
        // Rows already rejected are left out, so an employee number that failed elsewhere is not
        // queried or reported twice.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // Only non-empty numbers are collected, so rows without an employee number never reach the
        // query. When no row has a number, the method returns without reporting anything.
        Set<String> empNumberSet = new HashSet<>(dataList.size());
        for (ImportBillData billData : checkPassDataList) {
            String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            if (SWCStringUtils.isNotEmpty(empNumber)) {
                empNumberSet.add(empNumber);
            }
        }

        if (empNumberSet.size() == 0) {
            return;
        }

        // 构建提示信息
        String nullMatchAdjFileErrorMsg = ResManager.loadKDString("工号（{0}）：该人员未匹配到定调薪档案，请调整。",
                "DecAdjInfoHRImportValidator_0", "swc-hcdm-formplugin");

        // 根据工号查询定调薪档案
        DynamicObjectCollection adjFileColl = ApplyBillValidateHelper.getAdjFileInfoByEmpnumbers(empNumberSet);
        // The query found no file for any collected number. Every error-free row then gets the "no
        // file matched" message with its own employee number, and the per-row grouping below is
        // skipped.
        if (adjFileColl == null || adjFileColl.size() == 0) {
            for (ImportBillData billData : checkPassDataList) {
                String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
                addErrorMsg(billData, importLog, MessageFormat.format(nullMatchAdjFileErrorMsg, empNumber));
            }
            return;
        }

        // 校验员工匹配到多个定调薪档案或者没有匹配到的情况
        Map<String, List<DynamicObject>> empNumberToAdjFileMap = adjFileColl.stream().collect(Collectors.groupingBy(adjFile -> adjFile.getString("employee.empnumber")));
        for (ImportBillData billData : checkPassDataList) {
            String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            String adjFileNumber = null;
            if (billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("adjfile") != null) {
                adjFileNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("adjfile").getString("number");
            }
            // groupingBy on employee.empnumber gives one list per employee number. A number
            // missing from the map means no file was found for it, and the row is reported just
            // like in the empty-result case above.
            List<DynamicObject> adjFileList = empNumberToAdjFileMap.get(empNumber);
            if (adjFileList == null || adjFileList.size() == 0) {
                addErrorMsg(billData, importLog, MessageFormat.format(nullMatchAdjFileErrorMsg, empNumber));
                continue;
            } else if (adjFileList.size() == 1) {
                // A single file with no file number filled is accepted as it is.
                // importAdjfileValidate later fills in the file for such rows.
                if (SWCStringUtils.isEmpty(adjFileNumber)) {
                    continue;
                } else {
                    DynamicObject adjFile = adjFileList.get(0);
                    String matchAdjFileNumber = adjFile.getString("number");
                    // Example: employee E1 has only file F1, and a row names F2. The row is
                    // rejected, and the message shows the employee number, the matched F1 and the
                    // filled-in F2.
                    if (!SWCStringUtils.equals(adjFileNumber, matchAdjFileNumber)) {
                        String errorMsg = ResManager.loadKDString("工号（{0}）匹配的定调薪档案（{1}）与填写的定调薪档案（{2}）不匹配，请调整。",
                                "DecAdjInfoHRImportValidator_1", "swc-hcdm-formplugin");
                        addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber, matchAdjFileNumber, adjFileNumber));
                        continue;
                    }
                }
            } else {
                // With two or more files, the file number is what picks one of them, so an empty
                // number cannot be resolved and the row is rejected.
                if (SWCStringUtils.isEmpty(adjFileNumber)) {
                    String errorMsg = ResManager.loadKDString("工号（{0}）匹配到多个定调薪档案，请调整。",
                            "DecAdjInfoHRImportValidator_2", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber));
                    continue;
                } else {
                    // adjFileNumber->adjFile
                    Map<String, DynamicObject> adjFileNumberToAdjFileMap =
                            adjFileList.stream().collect(Collectors.toMap(adjFile -> adjFile.getString("number"), adjFile -> adjFile));
                    // Collectors.toMap throws IllegalStateException on duplicate keys, so this
                    // relies on the file numbers being distinct among one employee's files. A
                    // filled-in number that is not among them is rejected in the next step.
                    DynamicObject matchAdjFile = adjFileNumberToAdjFileMap.get(adjFileNumber);
                    // 填写的档案编号是否在匹配到的档案中
                    if (SWCObjectUtils.isEmpty(matchAdjFile)) {
                        String errorMsg = ResManager.loadKDString("工号（{0}）关联的定调薪档案与填写的定调薪档案（{1}）不匹配，请调整。",
                                "DecAdjInfoHRImportValidator_3", "swc-hcdm-formplugin");
                        addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber, adjFileNumber));
                        continue;
                    } else {
                        // 用匹配到的档案补充员工的boid和id
                        JSONObject data = billData.getData();
                        // The matched file's employee boid and id are written into the
                        // applybillent.employee object of the row. Rows whose data has no
                        // applybillent object are skipped without an error.
                        if (data == null) {
                            continue;
                        }
                        JSONObject applyBillEnt = data.getJSONObject("applybillent");
                        if (applyBillEnt == null) {
                            continue;
                        }
                        JSONObject excelEmployeeObj = applyBillEnt.getJSONObject("employee");

                        // Written into the employee object from the Excel row, which is the same
                        // JSONObject that getJSONObject returned, so the change lands directly in
                        // the row data.
                        Long matchEmployeeBoid = matchAdjFile.getLong("employee.boid");
                        excelEmployeeObj.put("boid", matchEmployeeBoid);

                        long matchEmployeeId = matchAdjFile.getLong("employee.id");
                        excelEmployeeObj.put("id", matchEmployeeId);
                    }
                }
            }
        }
    }

    /**
     * Attaches the messages from msgResult to rows, matched by unionId. A row whose unionId is
     * empty or has no messages is left untouched.
     */
    private void writeErrorMsg(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
                               Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, List<String>> msgResult) {
        if (msgResult == null || msgResult.size() == 0) {
            return;
        }

        // Only rows without errors are considered, so a row rejected by an earlier check never
        // receives a second message from the helper results.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        for (int index = 0; index < checkPassDataList.size(); index++) {
            ImportBillData billData = checkPassDataList.get(index);
            // The unionId is worked out from the row and the two maps. An empty result means the
            // row never got match parameters, so no helper output can belong to it.
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);

            // 按unionId写入错误信息
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            List<String> errorMsgList = msgResult.get(unionId);
            if (errorMsgList == null || errorMsgList.size() == 0) {
                continue;
            }

            // All messages for one row are joined with <br> into a single error entry. Example:
            // messages [A, B, C] become "A<br>B<br>C", logged once.
            StringBuilder sb = new StringBuilder(errorMsgList.get(0));
            for (int i = 1; i < errorMsgList.size(); i++) {
                sb.append("<br>").append(errorMsgList.get(i));
            }
            addErrorMsg(billData, importLog, sb.toString());
        }
    }

    /**
     * 构建档案版本匹配参数
     *
     * @param dataList
     * @param importLog
     * @param indexAndUnionIdMap      关系（seq -> unionId）
     * @param adjFileVMatchParams     关系：（unionId ->匹配参数）
     * @param commonParams            公用参数
     * @param baseDataMap             批次基础资料缓存
     * @return 是否需要查询上次定调薪数据
     */
    private Boolean buildAdjFileVMatchParams(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
                                             Map<String, Map<String, Object>> adjFileVMatchParams, Map<String, Object> commonParams,
                                             Map<String, Map<String, List<DynamicObject>>> baseDataMap) {

        // 判断是否需要查询上次定调薪的数据
        Boolean isNeedQueryLastSalary = null;

        // The batch cache must already hold the "adjfile" and "standarditem" groups, because both
        // are used below without a null check. For "adjfile", importAdjfileValidate also adds the
        // numbers of single-file employees.
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");
        // 未填写失效日期时默认使用系统最大失效日期
        Date maxBsled = TimelineServiceHelper.getSysMaxEffEndDate();

        // The "currency" group may be absent when no row filled a currency, which is why currency
        // is null-checked before use further down.
        Map<String, List<DynamicObject>> currencyDataMap = baseDataMap.get("currency");

        logger.info("DecAdjInfoHRImportValidator.buildAdjFileVMatchParams dataList size: {}", dataList.size());
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            // A null return means "not decided". validate treats null like false, but it also
            // returns before that point because no parameters were built.
            return isNeedQueryLastSalary;
        }
        logger.info("DecAdjInfoHRImportValidator.buildAdjFileVMatchParams checkPassDataList size: {}", checkPassDataList.size());
        for (ImportBillData billData : checkPassDataList) {
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);

            // Without a unionId, a row cannot be tied to any helper result. It is skipped silently
            // and then gets none of the result-based checks that follow.
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            String adjFileVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "adjfile", false);
            String standardItemVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "standarditem", false);
            List<DynamicObject> adjFileDys = adjFileDataMap.get(adjFileVal);
            List<DynamicObject> itemDys = itemDataMap.get(standardItemVal);
            if (adjFileDys == null || adjFileDys.isEmpty()||itemDys==null||itemDys.isEmpty()) {
                continue;
            }
            // 基础资料封装
            DynamicObject fileObj = adjFileDys.get(0);
            // Only the first object of each lookup list is used. The loads in
            // loadBaseDataWithPermission sort by "id asc" and groupingBy keeps that order, so when
            // a value matches several records (for example two items with the same name), the one
            // with the lowest id is taken.
            DynamicObject itemObj = itemDys.get(0);
            if (SWCObjectUtils.isEmpty(fileObj) || SWCObjectUtils.isEmpty(itemObj)) {
                continue;
            }
            // An id of 0 is treated as missing, the same as null. Such a row gets no parameters
            // but also no error here.
            Long fileId = fileObj.getLong("id");
            if (fileId == null || fileId == 0) {
                continue;
            }
            Long itemId = itemObj.getLong("id");
            if (itemId == null || itemId == 0) {
                continue;
            }
            // A start date is needed for version matching. Rows without one are skipped here, and
            // bsedDateValidate has already reported them.
            Date startDate = billData.getData().getJSONObject("hcdm_decadjrecord").getDate("startdate");
            if (startDate == null) {
                continue;
            }
            Date endDate = null;
            String opType = billData.getOpType();
            // When enddate is left empty, rows of any operation type other than "update" get the
            // system maximum end date, which makes them open-ended. "update" rows keep null, so
            // the existing end date is not overwritten by the maximum.
            if (billData.getData().getJSONObject("hcdm_decadjrecord").get("enddate") != null) {
                endDate = billData.getData().getJSONObject("hcdm_decadjrecord").getDate("enddate");
            } else if (!"update".equalsIgnoreCase(opType)) {
                endDate = maxBsled;
            }
            // The keys mirror field names of the record entity. Dotted keys such as adjfile.number
            // and employee.name carry display text, and underscore keys carry extra settings. The
            // whole map is the per-row input passed to PersonAdjHelper.
            Map<String, Object> temMap = new HashMap<>(16);
            temMap.put("seq", billData.getBillIndex());
            // 业务表单数据封装
            temMap.put("adjfile", fileId);
            temMap.put("standarditem", itemId);
            temMap.put("startdate", startDate);
            temMap.put("enddate", endDate);

            temMap.put("adjfile.number", fileObj.getString("number"));
            temMap.put("employee.name", fileObj.get("employee.name"));
            temMap.put("employee.empnumber", fileObj.get("employee.empnumber"));
            temMap.put("standarditem.name", itemObj.getString("name"));

            // The currency id is set only when the filled value resolved in the batch cache. An
            // unresolved or empty currency leaves the key absent, so matching can supply it.
            String currencyVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "currency", false);
            if (SWCStringUtils.isNotEmpty(currencyVal) && currencyDataMap != null) {
                List<DynamicObject> currencyObjList = currencyDataMap.get(currencyVal);
                if (currencyObjList != null && currencyObjList.size() > 0) {
                    temMap.put("currency", currencyObjList.get(0).getLong("id"));
                }
            }
            // Grade and rank are read straight from the id inside the Excel JSON, not through the
            // batch cache, so they are present only when the import layer already resolved an id.
            JSONObject excelGradeObj = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salarygrade");
            if (excelGradeObj != null) {
                temMap.put("salarygrade", excelGradeObj.getLong("id"));
            }
            JSONObject excelRankObj = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salaryrank");
            if (excelRankObj != null) {
                temMap.put("salaryrank", excelRankObj.getLong("id"));
            }

            String excelAmount = billData.getData().getJSONObject("hcdm_decadjrecord").getString("amount");
            if (SWCStringUtils.isNotEmpty(excelAmount)) {
                temMap.put("amount", new BigDecimal(excelAmount));
            }
            // actualamount and actualrange go through getImportBigDecimalVal, while amount above
            // is converted from its text directly with new BigDecimal.
            BigDecimal excelActualAmount = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualamount");
            if (excelActualAmount != null) {
                temMap.put("actualamount", excelActualAmount);
            }
            BigDecimal excelActualRange = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualrange");
            if (excelActualRange != null) {
                temMap.put("actualrange", excelActualRange);
            }
            JSONObject excelFrequencyObj = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("frequency");
            if (excelFrequencyObj != null) {
                temMap.put("frequency", excelFrequencyObj.getLong("id"));
            }
            // The employee is resolved through the batch cache, so a row whose employee value was
            // not found simply leaves the "employee" key out.
            DynamicObject employeeObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "employee", baseDataMap);
            if (!SWCObjectUtils.isEmpty(employeeObj)) {
                temMap.put("employee", employeeObj.getLong("id"));
            }
            // 操作名称
            temMap.put("_operateName", ResManager.loadKDString("导入", "DecAdjInfoHRImportValidator_4", "swc-hcdm-formplugin"));
            // A row whose reason cannot be resolved is dropped here even though its parameter map
            // is already filled. That map is never stored, so the row gets no later result checks.
            DynamicObject salaryAdjustRsnObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "salaryadjustrsn", baseDataMap);
            if (SWCObjectUtils.isEmpty(salaryAdjustRsnObj)) {
                continue;
            }
            // The reason's attributiontype is stored under _attributionType. The first stored
            // row's value also decides whether the previous salary is queried for the batch.
            String attributionType = salaryAdjustRsnObj.getString("attributiontype");
            // 定调薪原因的属性类型
            temMap.put("_attributionType", attributionType);
            // Always true for imports. It goes to the helpers with every row.
            temMap.put("_isUseSectionTime", true);

            // 其他未特殊处理的基础资料字段
            temMap.putAll(getOtherDataMap(billData));

            // Map.put replaces an earlier row with the same unionId, so only the last such row's
            // parameters reach the matching.
            adjFileVMatchParams.put(unionId, temMap);

            // 以第一条有效数据的定调薪原因判断是否需要查询上次定调薪
            if (isNeedQueryLastSalary != null) {
                continue;
            }

            // Once the first stored row has set the flag, the check above skips this for all later
            // rows. If that first reason needs the previous salary, the whole batch is matched on
            // previous salary data, even when later rows' reasons would not need it.
            if (DecAdjIsNeedLastSalaryHelper.isNeedQueryLastSalary(attributionType)) {
                isNeedQueryLastSalary = Boolean.TRUE;
            } else {
                isNeedQueryLastSalary = Boolean.FALSE;
            }
        }
        // commonParams构造
        commonParams.put("baseEntityId", "hcdm_decadjrecord");

        // 收集所有Excel中填写的字段，用于后续匹配时不覆盖这些字段
        Set<String> userFilledFields = collectAllExcelFields(dataList);
        // 以下字段始终视为用户填写的
        userFilledFields.add("amount");
        // These four fields are added even when no row filled them, so matching always treats them
        // as user-provided. The rest of the set comes from collectAllExcelFields, which reads
        // every row, including rejected ones.
        userFilledFields.add("salarygrade");
        userFilledFields.add("salaryrank");
        userFilledFields.add("frequency");
        commonParams.put("userFilledFields", userFilledFields);

        // Both keys are put with null values rather than left out, so helpers that test for the
        // key see it present.
        commonParams.put("excTableId", null);
        commonParams.put("rateDate", null);
        // The same apply-bill application scope code is used later for the scheme entry info and
        // the item scope query, so all lookups read one scope.
        commonParams.put("appScope", StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode());
        commonParams.put("opName", ResManager.loadKDString("导入", "DecAdjInfoHRImportValidator_4", "swc-hcdm-formplugin"));
        return isNeedQueryLastSalary;
    }


    /**
     * 获取其他未特殊处理的基础资料字段的ID
     */
    private Map<String, Object> getOtherDataMap(ImportBillData billData) {
        // Collects base data references from template columns that have no dedicated handling
        // above, so extra columns still reach matching as ids. Returns an empty map when the row
        // has no record object or it is empty.
        JSONObject decAdjRecordJson = billData.getData().getJSONObject("hcdm_decadjrecord");
        if (decAdjRecordJson == null || decAdjRecordJson.isEmpty()) {
            return Collections.emptyMap();
        }

        // 已在主方法中处理过的字段，跳过
        List<String> alreadyHandledFields = Arrays.asList("adjfile", "standarditem", "startdate", "enddate", "currency", "salarygrade", "salaryrank",
                "amount", "actualamount", "actualrange", "frequency", "employee", "salaryadjustrsn");

        // Only keys with a usable id are put here. validate merges the result into the parameter
        // map last, after all dedicated keys have been set.
        Map<String, Object> otherDataMap = new HashMap<>(16);
        // Keys starting with $ are import metadata (for example $imptattr), and null values carry
        // nothing. Both are skipped together with the dedicated fields listed above.
        for (Map.Entry<String, Object> entry : decAdjRecordJson.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 跳过已处理的字段和元数据字段
            if (key.startsWith("$") || value == null || alreadyHandledFields.contains(key)) {
                continue;
            }

            // 检查是否为对象类型（基础资料引用）
            if (value instanceof JSONObject) {
                // Only JSON objects with a non-zero Long id or a non-empty String id are kept.
                // Plain text or number cells and objects without an id are dropped. Example:
                // {"id": 0} is skipped, while {"id": "123"} is kept with its String id.
                Object id = ((JSONObject) value).get("id");
                if (id instanceof Long && (Long) id != 0) {
                    otherDataMap.put(key, id);
                } else if (id instanceof String && SWCStringUtils.isNotEmpty((String) id)) {
                    otherDataMap.put(key, id);
                }
            }
        }
        return otherDataMap;
    }

    /**
     * Rejects every row of an employee number when that number's rows in this batch carry more
     * than one attribution type. The check is switched off when the salary parameter needcuttdata
     * is false.
     */
    private void attributionTypeCheck(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // 判断是否切分数据，默认为true
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_salaryadjparam");
        // MapUtils.getBoolean falls back to the given default true when the parameter map is null
        // or lacks the key, so the check runs unless the parameter says otherwise.
        boolean needCutData = MapUtils.getBoolean(param, "needcuttdata", true);
        logger.info("DecAdjInfoHRImportValidator.attributionTypeCheck needCutData:{}", needCutData);
        if (!needCutData) {
            return;
        }

        // 根据工号，收集所有定调薪原因的属性类型
        Map<String, Set<String>> empnumberToAttributionTypeMap = new HashMap<>(checkPassDataList.size());
        // Rows whose reason did not resolve are left out of the grouping, so they neither trigger
        // nor receive this error.
        for (ImportBillData billData : checkPassDataList) {
            DynamicObject salaryAdjustRsnObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "salaryadjustrsn", baseDataMap);
            if (SWCObjectUtils.isEmpty(salaryAdjustRsnObj)) {
                continue;
            }
            String attributionType = salaryAdjustRsnObj.getString("attributiontype");
            String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            Set<String> attributionTypeSet = empnumberToAttributionTypeMap.get(empNumber);
            if (attributionTypeSet == null) {
                attributionTypeSet = new HashSet<>(2);
            }
            // Null attribution types are collected as well, so they count as a distinct value.
            // Example: rows for E1 with types A and B give {A, B} and both rows are rejected,
            // while rows with A and A give {A} and pass.
            attributionTypeSet.add(attributionType);
            empnumberToAttributionTypeMap.put(empNumber, attributionTypeSet);
        }

        // 同一工号不能既定薪又调薪
        String errorMsg =
                ResManager.loadKDString("同一个档案不允许在同一个导入模板中既定薪又调薪，请调整。", "DecAdjInfoHRImportValidator_6",
                        "swc-hcdm-formplugin");
        for (ImportBillData billData : checkPassDataList) {
            String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            Set<String> attributionTypeSet = empnumberToAttributionTypeMap.get(empNumber);
            // A set with one or zero entries passes. Every row of a conflicting employee is
            // reported, not just the second one.
            if (attributionTypeSet == null || attributionTypeSet.size() <= 1) {
                continue;
            }
            addErrorMsg(billData, importLog, errorMsg);
        }
    }

    private Object getValue(DynamicObject adjRecord, String key) {
        // Reads the key from the record, or returns null instead of throwing when the record is
        // null.
        return adjRecord == null? null : adjRecord.get(key);
    }

    /**
     * @description 在途定调薪校验
     * @param dataList 导入数据
     * @param importLog 导入日志
     * @param indexAndUnionIdMap 索引和unionId的对应关系
     * @param baseDataMap 基础数据Map
     * @param matchAdjFileMap 匹配的档案信息Map
     */
    private void checkRepeatDecAdj(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
                                   Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> matchAdjFileMap) {
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // The in-transit check runs only when an enabled hrcs_bizrule record exists in the fixed
        // rule library id used below. If none exists, every row passes without the helper being
        // called.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrcs_bizrule");
        // The filter combines the library id with enable = "1", so a disabled rule in that library
        // does not switch the check on.
        QFilter filter = new QFilter("bizrulelibrary", "=", 2424721580954385408L);
        filter.and("enable", "=", "1");
        if (!helper.isExists(new QFilter[]{filter})) {
            return;
        }

        // matchAdjFileMap is the calculated result from validate. It supplies both the helper
        // parameters and the display values adjFileNumber, empName and empnumber used in messages.
        if (matchAdjFileMap == null) {
            return;
        }

        // Builds one in-transit parameter per unionId from the rows and their calculated data. An
        // empty map means no row qualified, and the method returns before calling the helper.
        Map<String,  DecAdjInTransitCheckParam> inTransitCheckParamMap =
                DecAdjRecordImportHelper.getInTransitCheckParam(checkPassDataList, importLog, indexAndUnionIdMap, baseDataMap, matchAdjFileMap);
        if (inTransitCheckParamMap.isEmpty()) {
            return;
        }

        // 记录每个unionId对应参数的下标
        Map<String, Integer> paramMapIndex = new HashMap<>(inTransitCheckParamMap.size());
        List<DecAdjInTransitCheckParam> inTransitCheckParams = new ArrayList<>(inTransitCheckParamMap.size());
        // The helper takes a list and returns results in that same order. Each unionId's position
        // is therefore recorded while the parameter map is iterated once, and a row's result is
        // later found by that position rather than by key.
        int index = 0;
        for(Map.Entry<String, DecAdjInTransitCheckParam> mapEntry : inTransitCheckParamMap.entrySet()){
            paramMapIndex.put(mapEntry.getKey(), index);
            index ++;
            inTransitCheckParams.add(mapEntry.getValue());
        }

        // 在途校验
        List<DecAdjInTransitCheckResult> inTransitCheckResults = DecAdjInTransitCheckHelper.inTransitCheckForDecAdjRecord(inTransitCheckParams);

        String repeatOldBillMessage = ResManager.loadKDString("档案编号（{0}）: {1}（{2}） 在单据编号（{3}）员工定调薪申请单中已有正在进行中的定调薪。",
                "DecAdjInfoHRImportValidator_7", "swc-hcdm-opplugin");
        for (ImportBillData billData : checkPassDataList) {
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            // A row with no calculated data was never given a parameter. It is skipped before its
            // index is looked up.
            Map<String, Object> adjFileResult = matchAdjFileMap.get(unionId);
            if(adjFileResult == null || adjFileResult.size() == 0){
                continue;
            }

            Integer paramIndex = paramMapIndex.get(unionId);
            if(paramIndex == null){
                continue;
            }

            // The index comes from the single iteration above, so it lines up with the result list
            // returned by inTransitCheckForDecAdjRecord.
            DecAdjInTransitCheckResult result = inTransitCheckResults.get(paramIndex);
            if (!result.isInTransit()) {
                continue;
            }
            Map<String, List<String>> billEntityBillNoMap = result.getBillEntityBillNoMap();
            String adjFileNumber = MapUtils.getString(adjFileResult, "adjFileNumber");
            String empName = MapUtils.getString(adjFileResult, "empName");
            String empNumber = MapUtils.getString(adjFileResult, "empnumber");

            // 有申请单
            List<String> billNos = billEntityBillNoMap.get("hcdm_applybill");
            // An open apply bill takes precedence. The row gets that message listing the bill
            // numbers, and the candidate approval bill check below is skipped for it.
            if (billNos != null && !billNos.isEmpty()) {
                String formatMsg = MessageFormat.format(repeatOldBillMessage, adjFileNumber, empName, empNumber, Joiner.on(",").join(billNos));
                addErrorMsg(billData, importLog, formatMsg);
                continue;
            }
            // 有候选人定调薪审批单
            List<String> cBillNos = billEntityBillNoMap.get("hcdm_canddecapprbill");
            // Candidate approval bills are reported through the HCDMErrInfoEnum message. Several
            // bill numbers are joined with commas in both cases.
            if (cBillNos != null && !cBillNos.isEmpty()) {
                String errorMsg = HCDMErrInfoEnum.ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE.getMsg(empName, empNumber, Joiner.on(",").join(cBillNos));
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * @description 校验任职记录是否有效
     * @param dataList
     * @param importLog
     */
    private void checkEmpposorgrelAvailable(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
                                            Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> matchAdjFileMap) {
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        if (matchAdjFileMap == null || matchAdjFileMap.size() == 0) {
            return;
        }

        // Collects the employee ids of the matched file versions. If none are found, the method
        // returns and no row is reported.
        Set<Long> employeeIdSet = DecAdjRecordImportHelper.getAdjFileVersionEmployeeIdSet(checkPassDataList, importLog, indexAndUnionIdMap, baseDataMap, matchAdjFileMap);
        if (employeeIdSet.size() == 0) {
            return;
        }

        ApplyBillService applyBillService = new ApplyBillService();
        // 查询人员任职记录，档案关联的任职不在其中则提示错误
        DynamicObjectCollection empPosOrgRelColl = applyBillService.getEmpPosOrgRelInfoByEmployeeId(employeeIdSet);
        // Holds the ids of the employees' assignment records returned by
        // getEmpPosOrgRelInfoByEmployeeId. A row whose calculated empposorgrel id is not in this
        // set is reported.
        Set<Long> empPosOrgRelIdSet = new HashSet<>(16);
        for (DynamicObject empPosOrgRelObj : empPosOrgRelColl) {
            empPosOrgRelIdSet.add(empPosOrgRelObj.getLong("id"));
        }

        String messageTpl = ResManager.loadKDString("工号（{0}）：档案关联的任职已废弃，请调整。", "DecAdjInfoHRImportValidator_8", "swc-hcdm-formplugin");
        for (ImportBillData billData : checkPassDataList) {
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            Map<String, Object> adjFileResult = matchAdjFileMap.get(unionId);
            if(adjFileResult == null || adjFileResult.size() == 0){
                continue;
            }
            // MapUtils.getLong returns null for a missing key, and this set holds only ids read
            // with getLong, never null. A calculated result without empposorgrel is therefore also
            // reported.
            Long empPosOrgRelId = MapUtils.getLong(adjFileResult, "empposorgrel");
            String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            if (!empPosOrgRelIdSet.contains(empPosOrgRelId)) {
                String errorMsg = MessageFormat.format(messageTpl, empNumber);
                addErrorMsg(billData, importLog, errorMsg);
            }
        }

    }


    /**
     * 超标准校验：超标准控制为不可超标准，且金额低于下限或高于上限时提示错误
     */
    private void checkIsOverStandard(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
                                     Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> stdTableResult) {
        // The calculated overstandardtype and excesscontrol values decide the outcome. The
        // employee name and number and the item name in the message come from the batch cache, not
        // from the calculated result.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        // These templates use positional %1$s placeholders and are filled with String.format under
        // Locale.ROOT, unlike the {0} templates formatted with MessageFormat elsewhere.
        String msgTplOfLowCanNot = ResManager.loadKDString("%1$s（%2$s）：%3$s的金额低于下限。", "DecAdjInfoHRImportValidator_9",
            "swc-hcdm-opplugin");

        String msgTplOfHighCanNot = ResManager.loadKDString("%1$s（%2$s）：%3$s的金额高于上限。", "DecAdjInfoHRImportValidator_10",
            "swc-hcdm-opplugin");

        for (ImportBillData billData : checkPassDataList) {

            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            Map<String, Object> stdTableMap = stdTableResult.get(unionId);
            if(stdTableMap == null || stdTableMap.size() == 0){
                continue;
            }

            DynamicObject employeeObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "employee", baseDataMap);
            DynamicObject stdItemObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "standarditem", baseDataMap);
            if (SWCObjectUtils.isEmpty(employeeObj) || SWCObjectUtils.isEmpty(stdItemObj)) {
                continue;
            }
            String name = employeeObj.getString("name");
            String number = employeeObj.getString("empnumber");
            String standardItemName = stdItemObj.getString("name");

            // 超标准校验
            String excessControl = (String) stdTableMap.get("excesscontrol");
            String overStandardType = (String) stdTableMap.get("overstandardtype");

            // Only the "cannot exceed" control combined with a below-limit or above-limit type
            // produces an error. Any other combination passes, including a null control or a null
            // type.
            if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl) && (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType)
                    || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                if (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType)) {
                    String errorMsg = String.format(Locale.ROOT, msgTplOfLowCanNot, name, number, standardItemName);
                    addErrorMsg(billData, importLog, errorMsg);
                } else {
                    String errorMsg = String.format(Locale.ROOT, msgTplOfHighCanNot, name, number, standardItemName);
                    addErrorMsg(billData, importLog, errorMsg);
                }
            }
        }


    }

    /**
     * 未计算校验
     */
    private void unCalCheck(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
                            Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> stdTableResult) {
        // Builds one check parameter per row that has a calculated result, copying the
        // standard-table figures from that result. The service answers with a map keyed by the
        // same unionId.
        List<DecAdjCalcCheckParam> checkParamList = new ArrayList<>(dataList.size());
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        for (ImportBillData billData : checkPassDataList) {
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            Map<String, Object> stdTableMap = stdTableResult.get(unionId);
            if(stdTableMap == null || stdTableMap.size() == 0){
                continue;
            }
            // The unionId set here is what links a service result back to its row in the second
            // loop.
            DecAdjCalcCheckParam decAdjDetailCheckParam = new DecAdjCalcCheckParam();
            decAdjDetailCheckParam.setUnionId(unionId);
            decAdjDetailCheckParam.setExcessControl((String) stdTableMap.get("excesscontrol"));
            decAdjDetailCheckParam.setOverStandardType((String) stdTableMap.get("overstandardtype"));
            decAdjDetailCheckParam.setSalaryPercent((BigDecimal) stdTableMap.get("salarypercent"));
            decAdjDetailCheckParam.setSalarySeeprate((BigDecimal) stdTableMap.get("salaryseeprate"));
            decAdjDetailCheckParam.setMatchType(MapUtils.getString(stdTableMap, "matchtype"));
            decAdjDetailCheckParam.setMinAmount((BigDecimal) stdTableMap.get("intervalmin"));
            decAdjDetailCheckParam.setMiddleAmount((BigDecimal) stdTableMap.get("stdmiddlevalue"));
            decAdjDetailCheckParam.setMaxAmount((BigDecimal) stdTableMap.get("intervalmax"));
            decAdjDetailCheckParam.setGradeRankRange(MapUtils.getString(stdTableMap, "graderankrange"));
            decAdjDetailCheckParam.setStdTableId(MapUtils.getLong(stdTableMap, "salarystdv"));
            decAdjDetailCheckParam.setStdItemId(MapUtils.getLong(stdTableMap, "standarditem"));
            checkParamList.add(decAdjDetailCheckParam);
        }

        if (checkParamList.size() == 0) {
            return;
        }
        // api接口
        IHcdmCommonSpiService service = new HcdmCommonSpiServiceImpl();
        // <unionId, result>
        Map<String, DecAdjCalcCheckResult> checkResultMap = service.checkIsCalculate(checkParamList);
        // An empty answer means no row is reported. Rows missing from a non-empty answer are
        // skipped one by one below.
        if (checkResultMap == null || checkResultMap.size() == 0) {
            return;
        }

        for (ImportBillData billData : checkPassDataList) {
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            Map<String, Object> stdTableMap = stdTableResult.get(unionId);
            if(stdTableMap == null || stdTableMap.size() == 0){
                continue;
            }
            // Only rows that have both a calculated result and a service answer reach the message
            // step.
            DecAdjCalcCheckResult decAdjDetailCHeckResult = checkResultMap.get(unionId);
            if (decAdjDetailCHeckResult == null) {
                continue;
            }
            // The file number and employee name and number come from the batch cache. A row whose
            // file or employee is not cached gets no message.
            DynamicObject adjFileObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "adjfile", baseDataMap);
            DynamicObject employeeObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "employee", baseDataMap);
            if (SWCObjectUtils.isEmpty(adjFileObj) || SWCObjectUtils.isEmpty(employeeObj)) {
                continue;
            }
            String fileNumber = adjFileObj.getString("number");
            String empName = employeeObj.getString("name");
            String empNumber = employeeObj.getString("empnumber");
            String errorMsg = buildUnCalErrorMsg(decAdjDetailCHeckResult, fileNumber, empName, empNumber);
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                addErrorMsg(billData, importLog, errorMsg);
            }
        }

    }

    /**
     * Combines the three pass flags of one result into a single message. An empty string means all
     * passed, and the caller adds nothing. Example: only the CR flag false gives one message
     * naming CR, and all three false name the three items joined by 、.
     */
    private String buildUnCalErrorMsg(DecAdjCalcCheckResult decAdjDetailCHeckResult, String fileNumber, String empName, String empNumber) {
        // 分别校验三个字段
        boolean overStandardTypePass = decAdjDetailCHeckResult.isOverStandardTypePass();
        boolean salaryPercentPass = decAdjDetailCHeckResult.isSalaryPercentPass();
        boolean salarySeepratePass = decAdjDetailCHeckResult.isSalarySeepratePass();

        List<String> errorMsgList = new ArrayList<>(3);
        if (!overStandardTypePass) {
            errorMsgList.add (ResManager.loadKDString("超标准", "DecAdjInfoHRImportValidator_11", "swc-hcdm-opplugin"));
        }
        if (!salaryPercentPass) {
            errorMsgList.add (ResManager.loadKDString("薪酬比率（CR）", "DecAdjInfoHRImportValidator_12", "swc-hcdm-opplugin"));
        }
        if (!salarySeepratePass) {
            errorMsgList.add(ResManager.loadKDString("薪酬渗透率（PR）", "DecAdjInfoHRImportValidator_13", "swc-hcdm-opplugin"));
        }

        // Returning "" rather than null lets the caller test with isNotEmpty alone.
        if(errorMsgList.isEmpty()){
            return "";
        }else{
            return ResManager.loadKDString("档案编号（{0}）: {1}（{2}）的{3}不能为空。", "DecAdjInfoHRImportValidator_14", "swc-hcdm-opplugin",
                    new Object[]{fileNumber, empName, empNumber, String.join("、", errorMsgList)});
        }
    }

    /**
     * 实际幅度和实际金额补齐：
     * 1、定调薪原因属性不为调薪时，以Excel中填写的实际幅度、实际金额为准
     * 2、定调薪原因属性为调薪时，有调整前金额则只补齐为空的实际幅度、实际金额；否则以Excel中的实际幅度及基本薪资金额补齐
     */
    private void actualRangeAndAmountRepair(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, Object>> stdTableResult,
                                            Map<Integer, String> indexAndUnionIdMap, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                            DataEntityPropertyCollection decAdjRecordProp) {
        // Writes into the calculated result maps themselves, not into the row JSON. The repaired
        // values are therefore seen by the checks after this one and end up in matchStdTableResult
        // at the end of validate.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        for (ImportBillData billData : checkPassDataList) {
            DynamicObject salaryAdjustRsnObj = DecAdjRecordImportHelper.getImportDynamicObject(billData, "salaryadjustrsn", baseDataMap);
            if (SWCObjectUtils.isEmpty(salaryAdjustRsnObj)) {
                continue;
            }
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            Map<String, Object> stdTableMap = stdTableResult.get(unionId);
            if(stdTableMap == null || stdTableMap.size() == 0){
                continue;
            }
            String attributionType = salaryAdjustRsnObj.getString("attributiontype");
            // getByCode turns the stored attribution code into the enum. Only ADJATTRTYPE takes
            // the first branch, and any other or unrecognized code uses the last branch.
            AdjAttributionTypeEnum adjAttributionType = AdjAttributionTypeEnum.getByCode(attributionType);
            if (AdjAttributionTypeEnum.ADJATTRTYPE == adjAttributionType) {
                // With a pre-adjustment amount, the calculated values win and Excel only fills
                // gaps. Example: calculated actualrange null and Excel range 5 writes 5, while
                // calculated actualamount 1000 and Excel 1200 keeps 1000.
                BigDecimal preAmount = (BigDecimal) stdTableMap.get("preamount");
                // 有调整前金额时，只补齐为空的字段
                if (preAmount != null) {
                    // Both Excel values are read only in this branch. The continue below skips the
                    // amount fallback that applies when there is no pre-amount.
                    BigDecimal excelActualAmount = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualamount");
                    BigDecimal excelActualRange = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualrange");
                    BigDecimal actualAmount = (BigDecimal) stdTableMap.get("actualamount");
                    BigDecimal actualRange = (BigDecimal) stdTableMap.get("actualrange");
                    if (actualRange == null && excelActualRange != null) {
                        stdTableMap.put("actualrange", excelActualRange);
                    }
                    if (actualAmount == null && excelActualAmount != null) {
                        stdTableMap.put("actualamount", excelActualAmount);
                    }
                    continue;
                }

                // Without a pre-adjustment amount, a filled Excel range always overwrites the
                // calculated one.
                BigDecimal excelActualRange = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualrange");
                if (excelActualRange != null) {
                    stdTableMap.put("actualrange", excelActualRange);
                }
                // actualamount is taken from the Excel amount column if it is filled, otherwise
                // from the calculated amount. Example: empty Excel amount and calculated amount
                // 8000 give actualamount 8000. If both are empty, the calculated actualamount
                // stays as it is.
                BigDecimal excelAmount = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "amount");
                if (excelAmount != null) {
                    stdTableMap.put("actualamount", excelAmount);
                } else {
                    BigDecimal amount = (BigDecimal) stdTableMap.get("amount");
                    if (amount != null) {
                        stdTableMap.put("actualamount", amount);
                    }
                }

            } else {
                // For other attribution types, filled Excel values overwrite the calculated actual
                // amount and range, and empty ones leave them untouched.
                BigDecimal excelActualAmount = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualamount");
                BigDecimal excelActualRange = DecAdjRecordImportHelper.getImportBigDecimalVal(billData, "actualrange");
                if (excelActualAmount != null) {
                    stdTableMap.put("actualamount", excelActualAmount);
                }
                if (excelActualRange != null) {
                    stdTableMap.put("actualrange", excelActualRange);
                }
            }
        }
    }

    /**
     * 移除匹配时补充的定调薪档案字段
     *
     * @param dataList
     */
    private void removeEmployeeInfo(List<ImportBillData> dataList) {
        // Runs over every row, rejected ones included, and removes the adjfile object that
        // importAdjfileValidate injected for single-file employees, so the row data goes on
        // without it. The adjFileRemove flag itself stays in the JSON.
        for (ImportBillData billData : dataList) {
            // getBoolean returns null when the flag was never set, so rows whose adjfile came from
            // Excel keep it.
            Boolean adjFileRemove = billData.getData().getJSONObject("hcdm_decadjrecord").getBoolean("adjFileRemove");
            if (adjFileRemove != null && adjFileRemove) {
                billData.getData().getJSONObject("hcdm_decadjrecord").remove("adjfile");
            }
        }
    }

    /**
     * The first pass records which item ids each file boid uses. The second pass reports missing
     * start dates and end dates that come before their start dates.
     */
    private void bsedDateValidate(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        String dateFormatMsg = ResManager.loadKDString("工号（%s）：生效日期格式填写有误，请填写正确的格式。",
                "DecAdjInfoHRImportValidator_15", "swc-hcdm-formplugin");

        // 基础资料缓存：定调薪项目
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");
        // 基础资料缓存：定调薪档案
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        // 档案boid -> 定调薪项目ID集合
        Map<Long, Set<Long>> fileBoidToItemIdMap = new HashMap<>(16);
        // The system maximum end date is used as the end for rows without an enddate. Open-ended
        // rows can therefore never fail the order check.
        Date maxBsled = TimelineServiceHelper.getSysMaxEffEndDate();
        for (ImportBillData billData : checkPassDataList) {
            String fileVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "adjfile", false);
            String itemVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "standarditem", false);
            DynamicObject fileObj = adjFileDataMap.get(fileVal).get(0);
            DynamicObject itemObj = itemDataMap.get(itemVal).get(0);

            // A row without a start date adds nothing in this pass but is still visited in the
            // second pass, where it gets the format error.
            Date startDate = billData.getData().getJSONObject("hcdm_decadjrecord").getDate("startdate");
            if (startDate == null) {
                continue;
            }
            Date endDate = null;
            if (billData.getData().getJSONObject("hcdm_decadjrecord").get("enddate") != null) {
                endDate = billData.getData().getJSONObject("hcdm_decadjrecord").getDate("enddate");
            } else {
                // The same default as in buildAdjFileVMatchParams, but applied regardless of the
                // operation type.
                endDate = maxBsled;
            }

            // 收集定调薪项目和档案的关系
            if (startDate == null || endDate == null || fileObj == null || itemObj == null) {
                continue;
            }
            // Keyed by the file's boid (loaded for adjfile in loadBaseDataWithPermission), so rows
            // of file versions that share one boid collect their item ids into one set.
            Set<Long> itemSet = fileBoidToItemIdMap.computeIfAbsent(fileObj.getLong("boid"), val -> new HashSet<>(16));
            itemSet.add(itemObj.getLong("id"));
        }

        // The second pass runs only if at least one row had a start date, a file and an item.
        if (MapUtils.isEmpty(fileBoidToItemIdMap)) {
            return;
        }

        String empNum;
        Date startDate;
        Date endDate;
        // The dates are read again rather than kept from the first pass, so each row's check uses
        // only its own values.
        for (ImportBillData billData : checkPassDataList) {
            startDate = billData.getData().getJSONObject("hcdm_decadjrecord").getDate("startdate");
            if (billData.getData().getJSONObject("hcdm_decadjrecord").get("enddate") != null) {
                endDate = billData.getData().getJSONObject("hcdm_decadjrecord").getDate("enddate");
            } else {
                endDate = maxBsled;
            }
            empNum = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");


            // 生效失效日期校验
            if (startDate == null) {
                String errorMsg = String.format(Locale.ROOT, dateFormatMsg, empNum);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }

            // Both dates are formatted only for the message text, after the null test, so endDate
            // always has a value here.
            String formatEntBsed = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
            String formatEntBsled = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
            // Equal dates pass. Example: a start on the 10th and an end on the 9th of the same
            // month fail, while start and end on the same day pass.
            if (endDate.compareTo(startDate) < 0) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。", "DecAdjInfoHRImportValidator_16",
                                "swc-hcdm-opplugin"), empNum,
                        formatEntBsed, formatEntBsled);
                addErrorMsg(billData, importLog, errorMsg);
            }
        }

    }

    private Map<String, Map<String, Object>> stdTableValidate(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                                              Map<Integer, String> indexAndUnionIdMap, Map<String, Map<String, Object>> calculateResult) {
        // The returned map is the same calculateResult object passed in. validate ignores the
        // return value, so the checks only act through the errors they add.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return Collections.emptyMap();
        }
        // unionId -> 导入数据
        Map<String, ImportBillData> importBillDataMap = new HashMap<>(16);
        // Rows are keyed by unionId, so when two rows share one, only the last is validated here.
        for (ImportBillData billData : checkPassDataList) {
            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            importBillDataMap.put(unionId, billData);
        }
        // Returning calculateResult unchanged keeps the result consistent with the other early
        // exits.
        if (MapUtils.isEmpty(importBillDataMap)) {
            return calculateResult;
        }

        // 提示信息
        String frequencyMustInputMsg = ResManager.loadKDString("请填写“频度”。", "DecAdjInfoHRImportValidator_17", "swc-hcdm-formplugin");
        String currencyMustInputMsg = ResManager.loadKDString("请填写“币种”。", "DecAdjInfoHRImportValidator_56", "swc-hcdm-formplugin");

        // A single service instance is used for the rank-use query and for range parsing in
        // stdTableGradeRankCheck.
        IStdTableSpiService salaryStdService = new StdTableSpiServiceImpl();

        // 收集必要信息
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");
        // Filled by collectStdTableValidatorParam with one table-item pair per calculated result,
        // so it has the same number of entries as the non-empty results.
        List<StdItemUseRankParam> stdItemUseRankParamList = new ArrayList<>(calculateResult.size());
        Set<Long> stdTableVids = new HashSet<>(16);
        Set<Long> stdScmVIdSet = new HashSet<>(16);

        // Also collects the table version ids used for the grade and rank queries, and the scheme
        // version ids used for the entry names shown in messages.
        collectStdTableValidatorParam(calculateResult, stdItemUseRankParamList, stdTableVids, stdScmVIdSet);

        // 根据标准表和项目查询使用的薪档
        List<StdItemUseRankResult> stdItemUseRankResultList = salaryStdService.getStdItemUseRankIds(stdItemUseRankParamList);
        // A null answer ends the check for every row. An empty list still continues, and items
        // then count as using no ranks.
        if (stdItemUseRankResultList == null) {
            return calculateResult;
        }

        // Maps a scheme version id to its entry info. getStdAndStructNameBean reads the structure
        // and table names from it for the detailed messages.
        Map<Long, Map<String, Object>> stdScmEntryInfoMap = DecAdjRecordImportHelper
                .getStdScmEntryInfo(stdScmVIdSet, StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode());

        // 根据标准表和定调薪项目构建是否启用薪档缓存
        Map<Long, Map<Long, Boolean>> stdItemIsUseRankMap = DecAdjCommonImportHelper.collectStdTableItemUseRankMap(calculateResult);

        // 查询标准表的薪等、薪档
        Map<Long, List<SalaryGradeEntity>> gradeEntities = GradeRankHelper.queryGradeEntities(stdTableVids);
        // Grades and ranks are fetched once per table version for all rows, then used to parse
        // each row's grade-rank range.
        Map<Long, List<SalaryRankEntity>> salaryRankEntities = GradeRankHelper.querySalaryRankEntities(stdTableVids, true);
        // A table keyed by (table version id, item id) holding the rank ids that item uses.
        // salaryRankCheck intersects these with the ranks allowed under a grade.
        Table<Long, Long, List<Long>> cacheStdTableUseRankTable = GradeRankHelper.stdItemUseRankToTable(stdItemUseRankParamList, stdItemUseRankResultList);

        for (Map.Entry<String, ImportBillData> entry : importBillDataMap.entrySet()) {
            String unionId = entry.getKey();
            // Rows without calculated data are skipped, since they failed earlier or were never
            // matched.
            Map<String, Object> stdTableMap = calculateResult.get(unionId);

            if(stdTableMap == null || stdTableMap.size() == 0){
                continue;
            }

            ImportBillData billData = entry.getValue();
            // The match type from the salary scheme decides which branches apply. Empty,
            // contrast-property and standard-data each get different checks below.
            String matchType = MapUtils.getString(stdTableMap, "matchtype");

            // 直接从stdTableMap获取错误信息，避免重复校验
            List<PersonAdjErrorEntity> errorEntities =
                    (List<PersonAdjErrorEntity>) stdTableMap.getOrDefault("_errorMsgList", Collections.emptyList());

            // ERROR_010 in the calculated error list means the item is not in the matched table.
            // That is reported with item and table names, and no other check runs for the row.
            if (!CollectionUtils.isEmpty(errorEntities)) {
                Optional<PersonAdjErrorEntity> error =
                        errorEntities.stream().filter(item -> item.getErrorMsg() == PersonAdjBizMsg.ERROR_010).findAny();
                if (error.isPresent()) {
                    String itemName = MapUtils.getString(stdTableMap, "standarditem.name");
                    String stdName = MapUtils.getString(stdTableMap, "salarystdv.name");
                    addErrorMsg(billData, importLog, ResManager.loadKDString("{0}未包含在{1}中，无法进行标准表匹配，请先检查数据。",
                            "DecAdjInfoHRImportValidator_54", "swc-hcdm-opplugin", new Object[]{itemName, stdName}));
                    continue;
                }
            }

            // An empty match type means the scheme does not match by grade and rank, so any filled
            // grade or rank is rejected.
            if (SWCStringUtils.isEmpty(matchType)) {
                // Excel中的薪等和薪档
                String excelGrade = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "salarygrade", false);
                String excelRank = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "salaryrank", false);
                Object stdScmVNameObject = MapUtils.getObject(stdTableMap, "stdscmv.name");
                String stdScmVName = "";
                // The scheme version name may be a multilingual OrmLocaleValue or a plain value.
                // String.valueOf turns a missing name into the text "null".
                if(stdScmVNameObject instanceof OrmLocaleValue){
                    stdScmVName = ((OrmLocaleValue)stdScmVNameObject).getLocaleValue();
                }else{
                    stdScmVName = String.valueOf(stdScmVNameObject);
                }
                if (SWCStringUtils.isNotEmpty(excelGrade) || SWCStringUtils.isNotEmpty(excelRank)) {
                    addErrorMsg(billData, importLog, ResManager.loadKDString("该人员所属{0}薪酬体系匹配类型为空，无需填写薪等、薪档。", "DecAdjInfoHRImportValidator_53", "swc-hcdm-business", stdScmVName));
                    continue;
                }
            }

            // These two match types require a linked table version, so a missing or 0 salarystdv
            // is reported here before the frequency and grade checks.
            if(SWCStringUtils.equals(matchType, StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode())
                    || SWCStringUtils.equals(matchType, StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode())){
                // 对照属性匹配或标准数据匹配时，薪酬标准表不能为空
                Long stdTableVId = MapUtils.getLong(stdTableMap, "salarystdv");
                if (stdTableVId == null || stdTableVId == 0) {
                    String errorMsg =
                            ResManager.loadKDString("薪酬体系设置分录中，匹配类型为对照属性匹配或标准数据匹配时，薪酬标准表不能为空。", "DecAdjInfoHRImportValidator_18",
                                    "swc-hcdm-business");
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
            }

            String adjFileVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "adjfile", false);
            String standardItemVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "standarditem", false);
            List<DynamicObject> itemDys = itemDataMap.get(standardItemVal);
            List<DynamicObject> adjFileList = adjFileDataMap.get(adjFileVal);
            // Without a resolved item or file, the row cannot be checked further and passes this
            // method.
            if (itemDys == null || itemDys.isEmpty() || adjFileList == null || adjFileList.size() == 0) {
                continue;
            }

            // 校验：频度
            String frequencyVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "frequency", false);
            Long stdTableVid = MapUtils.getLong(stdTableMap, "salarystdv");
            // 关联了标准表或填写了频度时，进行校验
            if (stdTableVid != null && stdTableVid != 0 || !SWCStringUtils.isEmpty(frequencyVal)) {
                // Grade and rank text are read under their own import attribute, for example
                // number or name, so they compare with what the user typed.
                String gradeImportAttr = DecAdjRecordImportHelper.getImportAttr(billData, "salarygrade", false);
                String rankImportAttr = DecAdjRecordImportHelper.getImportAttr(billData, "salaryrank", false);

                String excelGrade = "";
                if (billData.getData().getJSONObject("hcdm_decadjrecord").get("salarygrade") != null) {
                    excelGrade = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salarygrade").getString(gradeImportAttr);
                }
                String excelRank = "";
                if (billData.getData().getJSONObject("hcdm_decadjrecord").get("salaryrank") != null) {
                    excelRank = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salaryrank").getString(rankImportAttr);
                }

                // unionId的第二段为定调薪项目id
                long itemId = Long.parseLong(unionId.split("&")[1]);

                // 项目是否启用薪档，默认启用
                boolean isItemUseRank = true;
                // Items use ranks unless the cache holds false for this table and item. Example: a
                // cache of {T: {I: false}} turns rank checks off for table T and item I, and a
                // missing entry keeps the default true.
                Map<Long, Boolean> itemIsOpMap = stdItemIsUseRankMap.get(stdTableVid);
                if (itemIsOpMap != null && itemIsOpMap.get(itemId) != null) {
                    isItemUseRank = itemIsOpMap.get(itemId);
                }

                // Frequency passes when matching supplied one or the row filled one. The first
                // failing check ends the row's validation with its own message.
                if (stdTableMap.get("frequency") == null && SWCStringUtils.isEmpty(frequencyVal)) {
                    addErrorMsg(billData, importLog, frequencyMustInputMsg);
                    continue;
                }

                // 币种校验
                String currencyVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "currency", false);
                // Currency follows the same rule as frequency: a calculated value or a filled cell
                // is enough.
                if (stdTableMap.get("currency") == null && SWCStringUtils.isEmpty(currencyVal)) {
                    addErrorMsg(billData, importLog, currencyMustInputMsg);
                    continue;
                }

                // The grade and rank check adds its own message before returning false, so the
                // caller only moves on to the next row.
                if (!stdTableGradeRankCheck(importLog, salaryStdService, stdScmEntryInfoMap, gradeEntities, salaryRankEntities,
                        stdTableMap, billData, matchType, adjFileList, stdTableVid, excelGrade, excelRank, isItemUseRank, cacheStdTableUseRankTable)) {
                    continue;
                }

                // The amount must-input rule depends on match type, filled grade and rank, rank
                // use and the matched amount. A null result from the helper means the row passes.
                String excelAmount = billData.getData().getJSONObject("hcdm_decadjrecord").getString("amount");
                BigDecimal matchAmount = (BigDecimal)MapUtils.getObject(stdTableMap, "amount", null);
                String errorMsg2 = DecAdjCommonImportHelper.checkAmountMustInput(matchType, excelAmount, excelGrade, excelRank, isItemUseRank, matchAmount);
                if (errorMsg2 != null) {
                    addErrorMsg(billData, importLog, errorMsg2);
                }
            } else {
                // 未关联标准表且未填写频度
                String errorMsg =
                        ResManager.loadKDString("薪酬体系中未关联标准表，频度为必填项，需填写。", "DecAdjInfoHRImportValidator_19",
                                "swc-hcdm-business");

                // Reached when no table version is linked and no frequency is filled.
                addErrorMsg(billData, importLog, errorMsg);
            }

        }
        return calculateResult;
    }

    /**
     * 对照属性匹配或标准数据匹配时，校验薪等、薪档是否在标准表的薪等薪档范围内
     *
     * @param importLog
     * @param salaryStdService
     */
    private boolean stdTableGradeRankCheck(ImportLog importLog, IStdTableSpiService salaryStdService,
         Map<Long, Map<String, Object>> stdScmEntryInfoMap, Map<Long, List<SalaryGradeEntity>> gradeEntities,
         Map<Long, List<SalaryRankEntity>> salaryRankEntities, Map<String, Object> stdTableMap, ImportBillData billData,
         String matchType, List<DynamicObject> adjFileList, Long stdTableVid, String excelGrade, String excelRank, boolean isItemUseRank, Table<Long, Long, List<Long>> cacheStdTableUseRankTable) {
        // Only the contrast-property and standard-data match types are checked. Every other type
        // returns true without any message.
        if (SWCStringUtils.equals(matchType, StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode()) || SWCStringUtils
                .equals(matchType, StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode())) {

            // An empty range is reported as the person's attributes not matching the table. The
            // message takes the file number and employee from the first file in the lookup list.
            String gradeRankRange = MapUtils.getString(stdTableMap, "graderankrange");
            if (SWCStringUtils.isEmpty(gradeRankRange)) {
                String errorMsgTpl = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。",
                        "DecAdjInfoHRImportValidator_20", "swc-hcdm-formplugin");
                DynamicObject adjFile = adjFileList.get(0);
                String errorMsg = MessageFormat.format(errorMsgTpl, adjFile.getString("number"), adjFile.getString("employee.name"), adjFile.getString("employee.empnumber"));
                addErrorMsg(billData, importLog, errorMsg);
                return false;
            }

            // 解析薪等薪档区间
            Map<Long, List<Long>> gradeRankKeys =
                    salaryStdService.convertBinaryStringToIdMap(gradeRankRange, gradeEntities.get(stdTableVid), salaryRankEntities.get(stdTableVid));
            // The range string is parsed into grade id to allowed rank ids, using this table's
            // grade and rank lists. An empty result is reported as a parse error.
            if (MapUtils.isEmpty(gradeRankKeys)) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("薪等薪档区间解析错误。", "DecAdjInfoHRImportValidator_21","swc-hcdm-formplugin"));
                addErrorMsg(billData, importLog, errorMsg);
                return false;
            }

            // A rank needs a grade, so a filled rank with an empty grade fails before any range
            // lookup.
            if (SWCStringUtils.isEmpty(excelGrade) && SWCStringUtils.isNotEmpty(excelRank)) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("薪等为空时，不能填写薪档。", "DecAdjInfoHRImportValidator_22", "swc-hcdm-formplugin"));
                addErrorMsg(billData, importLog, errorMsg);
                return false;
            }

            // With no grade filled, there is nothing to check against the range, and the row
            // passes.
            if (SWCStringUtils.isEmpty(excelGrade)){
                return true;
            }

            // 校验薪等是否在范围内
            if (!salaryGradeAndRankRangeCheck(billData, importLog, stdTableMap, stdScmEntryInfoMap, gradeRankKeys)) {
                return false;
            }

            // A grade without a rank passes once the grade itself is in range.
            if (SWCStringUtils.isEmpty(excelRank)){
                return true;
            }
            // A filled rank is rejected when the item does not use ranks, before any rank range
            // lookup.
            if (!notOpenRankCheck(billData, importLog, isItemUseRank, excelRank)) {
                return false;
            }

            // The ids are read from the Excel JSON. If either is missing, the rank range check is
            // skipped and the row passes.
            Long gradeId = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salarygrade").getLong("id");
            Long rankId = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salaryrank").getLong("id");

            if (gradeId == null || rankId == null) {
                return true;
            }

            // Names are looked up only for the message. Empty names still let the check run.
            StdAndStructNameBean result = getStdAndStructNameBean(stdTableMap, stdScmEntryInfoMap);
            // 根据标准表id和项目id获取项目使用的薪档
            Long stdItemId = MapUtils.getLong(stdTableMap, "standarditem");
            // The rank ids this item uses under this table. A null value is treated as a failure
            // by salaryRankCheck.
            List<Long> itemUseRankIds = cacheStdTableUseRankTable.get(stdTableVid, stdItemId);
            return salaryRankCheck(billData, importLog, gradeId, rankId, gradeRankKeys, result.salStructurentName,
                    result.salaryStdName, stdTableMap, itemUseRankIds);
        }
        return true;
    }

    /**
     * Finds the structure and table names for messages under the key "structureId#itemId" inside
     * the scheme version's entry info. Example: structure 11 and item 22 give "11#22". Any missing
     * piece leaves both names empty.
     */
    private static StdAndStructNameBean getStdAndStructNameBean(Map<String, Object> stdTableMap, Map<Long, Map<String, Object>> stdScmEntryInfoMap) {
        Long stdScmVId = MapUtils.getLong(stdTableMap, "stdscmv");
        Map<String, Object> stdScmEntryInfo = stdScmEntryInfoMap.get(stdScmVId);
        String salStructurentName = "";
        String salaryStdName = "";
        // Both the scheme version id and its entry info must exist; otherwise empty names are
        // returned.
        if(stdScmVId != null && stdScmEntryInfo != null){
            Long salStructurentId = MapUtils.getLong(stdTableMap, "salarystructure");
            Long standardItemId = MapUtils.getLong(stdTableMap, "standarditem");
            if(salStructurentId != null && standardItemId != null){
                // Must match the "structure#item" key format of the entry info map. Example:
                // structure 7 and item 9 give "7#9".
                String matchKey = String.join("#", String.valueOf(salStructurentId), String.valueOf(standardItemId));
                // 从entryInfoMap中获取薪酬结构和标准表名称，用于错误提示
                Map<String, Object> entryInfoMap = (Map<String, Object>)stdScmEntryInfo.get(matchKey);
                if(entryInfoMap != null){
                    salStructurentName = MapUtils.getString(entryInfoMap, "salStructurentName");
                    salaryStdName = MapUtils.getString(entryInfoMap, "salaryStandardName");
                }
            }
        }
        return new StdAndStructNameBean(salStructurentName, salaryStdName);
    }

    /**
     * Immutable pair of the structure and table names, returned together so one lookup fills both
     * parts of a message.
     */
    private static class StdAndStructNameBean{

        public final String salStructurentName;
        public final String salaryStdName;

        public StdAndStructNameBean(String salStructurentName, String salaryStdName){
            this.salStructurentName = salStructurentName;
            this.salaryStdName = salaryStdName;
        }
    }

    /**
     * @description 收集标准表校验所需的参数
     * @param calculateResult 计算结果
     * @param stdItemUseRankParamList 标准表薪等薪档查询参数集合
     * @param stdTableVids 标准表VId集合
     * @param stdScmVIdSet 薪酬体系VId集合
     */
    private static void collectStdTableValidatorParam(Map<String, Map<String, Object>> calculateResult, List<StdItemUseRankParam> stdItemUseRankParamList, Set<Long> stdTableVids, Set<Long> stdScmVIdSet) {
        // Runs once over all calculated results. It adds one rank-use query parameter per
        // non-empty result and gathers the table and scheme version ids for the batch queries.
        for (Map.Entry<String, Map<String, Object>> entry : calculateResult.entrySet()) {
            Map<String, Object> stdTableMap = entry.getValue();
            if(stdTableMap == null || stdTableMap.size() == 0){
                continue;
            }
            // The table version id is added to both the id set and the rank-use parameter for this
            // result.
            Long salaryStdVID = MapUtils.getLong(stdTableMap, "salarystdv");
            stdTableVids.add(salaryStdVID);
            StdItemUseRankParam stdItemUseRankParam = new StdItemUseRankParam();
            stdItemUseRankParam.setStdTableId(salaryStdVID);
            String unionId = entry.getKey();
            // The item id is the second "&"-separated part of the unionId. Example: "A&42" gives
            // item 42. A unionId with fewer parts would throw here.
            long itemId = Long.parseLong(unionId.split("&")[1]);
            stdItemUseRankParam.setStdItemId(itemId);
            stdItemUseRankParamList.add(stdItemUseRankParam);

            Long stdScmVId = MapUtils.getLong(stdTableMap, "stdscmv");

            // Only non-zero scheme version ids are queried for entry info.
            if (stdScmVId != null && stdScmVId != 0) {
                stdScmVIdSet.add(stdScmVId);
            }
        }
    }

    /**
     * Checks only that the grade id is a key of the parsed range; ranks are checked later in
     * salaryRankCheck. A null grade id passes.
     */
    private boolean salaryGradeAndRankRangeCheck(ImportBillData billData, ImportLog importLog, Map<String, Object> stdTableMap, Map<Long, Map<String, Object>> stdScmEntryInfoMap, Map<Long, List<Long>> gradeRankKeys) {
        StdAndStructNameBean getStdAndStructName = getStdAndStructNameBean(stdTableMap, stdScmEntryInfoMap);
        String salStructurentName = getStdAndStructName.salStructurentName;
        String salaryStdName = getStdAndStructName.salaryStdName;

        // 判断薪等是否在范围内
        Long gradeId = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("salarygrade").getLong("id");
        // When the grade is out of range, the detailed message with structure, table and
        // grade-rank display is used if both names were found, and a short message otherwise.
        if(gradeId != null){
            if (!gradeRankKeys.containsKey(gradeId)) {
                // 有薪酬结构和标准表名称时给出详细提示
                if (SWCStringUtils.isNotEmpty(salStructurentName) && SWCStringUtils.isNotEmpty(salaryStdName)) {
                    // graderankshow is taken from the calculated result as display text only.
                    String gradeRankShow = MapUtils.getString(stdTableMap, "graderankshow");
                    String errorMsg =
                            ResManager.loadKDString("薪等不在薪酬结构【{0}】匹配的薪酬标准表【{1}】薪等薪档：{2}范围内，请调整。",
                                    "DecAdjInfoHRImportValidator_26", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, salStructurentName, salaryStdName, gradeRankShow));
                } else {
                    String errorMsg = String.format(Locale.ROOT,
                            ResManager.loadKDString("薪等不在匹配的薪等范围中。", "DecAdjInfoHRImportValidator_27",
                                    "swc-hcdm-formplugin"));
                    addErrorMsg(billData, importLog, errorMsg);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false after adding an error when ranks are off for the item but a rank was filled.
     * Otherwise returns true.
     */
    private boolean notOpenRankCheck(ImportBillData billData, ImportLog importLog, boolean isOpenRank, String excelRank) {
        // 没有启用薪档，且填写了薪档，则报错
        if (!isOpenRank && SWCStringUtils.isNotEmpty(excelRank)) {
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("没有启用薪档，不能填写薪档。",
                    "DecAdjInfoHRImportValidator_28", "swc-hcdm-formplugin"));
            addErrorMsg(billData, importLog, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 薪档校验
     *
     * @param importLog
     * @param gradeId
     * @param rankId
     * @param gradeRankKeys
     * @param structureName
     * @param stdTableName
     */
    private boolean salaryRankCheck(ImportBillData billData, ImportLog importLog, Long gradeId, Long rankId, Map<Long, List<Long>> gradeRankKeys, String structureName, String stdTableName, Map<String, Object> stdTableMap, List<Long> itemUseRankIds) {
        // A rank is valid when it is among the ranks allowed under the grade and also among the
        // ranks the item uses. Example: the grade allows [1, 2, 3] and the item uses [2, 3, 4], so
        // ranks 2 and 3 pass and rank 1 fails.
        List<Long> rankIdList = gradeRankKeys.get(gradeId);

        String gradeRankShow = MapUtils.getString(stdTableMap, "graderankshow");
        // A missing or empty list on either side fails the row with the same message as an
        // out-of-range rank.
        if(rankIdList == null || rankIdList.isEmpty() || itemUseRankIds == null || itemUseRankIds.isEmpty()){
            addErrorMsg(billData, importLog, ResManager.loadKDString("薪档不在薪酬结构【{0}】匹配的薪酬标准表"
                    + "【{1}】薪等薪档：{2}范围内，请调整。", "DecAdjInfoHRImportValidator_29", "swc-hcdm-formplugin", structureName, stdTableName, gradeRankShow));
            return false;
        }

        // 薪等下的薪档与项目使用的薪档取交集
        ArrayList<Long> rankIds = new ArrayList<>(rankIdList);
        // retainAll runs on a copy, so the list inside gradeRankKeys stays intact for other uses.
        rankIds.retainAll(itemUseRankIds);

        // The rank is compared by Long equality against the intersected list.
        if(!rankIds.contains(rankId)){
            addErrorMsg(billData, importLog, ResManager.loadKDString("薪档不在薪酬结构【{0}】匹配的薪酬"
                    + "标准表【{1}】薪等薪档：{2}范围内，请调整。", "DecAdjInfoHRImportValidator_29", "swc-hcdm-formplugin", structureName, stdTableName, gradeRankShow));
            return false;
        }
        return true;
    }

    /**
     * 数据重复性校验
     *
     * @param dataList
     * @param importLog
     */
    private void allFieldDataRepeatCheck(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                         DataEntityPropertyCollection decAdjRecordProp) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        // Compares whole rows: two error-free rows with the same value in every template column
        // conflict, whatever their files.
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // Two templates, chosen below by the row's attribution type. Both take the employee number
        // and the earlier row's position.
        String decAllColRepeatMsg = ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，请调整。",
                "DecAdjInfoHRImportValidator_31", "swc-hcdm-formplugin");
        String adjAllColRepeatMsg = ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，请调整。",
                "DecAdjInfoHRImportValidator_32", "swc-hcdm-formplugin");

        // 工号 -> 定调薪档案
        Map<String, List<DynamicObject>> empNumAdjFilevMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        if (adjFileDataMap != null) {
            for (List<DynamicObject> adjFilevDys : adjFileDataMap.values()) {
                if (adjFilevDys == null) {
                    continue;
                }
                for (DynamicObject adjFilevDy : adjFilevDys) {
                    List<DynamicObject> dynamicObjects = empNumAdjFilevMap.computeIfAbsent(adjFilevDy.getString("employee.empnumber"), val -> new ArrayList<>(10));
                    dynamicObjects.add(adjFilevDy);
                }
            }
        } else {
            logger.error("adjFileDataMap is null");
        }

        String colKey;

        // 所有列的值 -> 首次出现的行号
        HashMap<String, Integer> allRowKey = Maps.newHashMapWithExpectedSize(checkPassDataList.size());
        // Positions count among the error-free rows, starting at 1, not Excel lines. Example:
        // identical rows at positions 2 and 5 make row 5's message point to row 2, while row 2
        // itself stays valid.
        for (int index = 0; index < checkPassDataList.size(); index++) {
            ImportBillData billData = checkPassDataList.get(index);
            String employeeNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            // buildColumnVal builds one text key from all template columns using the entity
            // properties, so any differing column makes the keys differ.
            colKey = DecAdjRecordImportHelper.buildColumnVal(billData, decAdjRecordProp);

            if (allRowKey.get(colKey) != null) {
                // 调薪和定薪的提示信息不同
                String attributionTypeStr = DecAdjRecordImportHelper.getAttributionType(billData, baseDataMap);
                String errorMsg;
                // The adjustment attribution type selects the adjustment wording. Every other or
                // unknown type, null included, uses the decision wording.
                if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionTypeStr)) {
                    errorMsg = String.format(Locale.ROOT, adjAllColRepeatMsg, employeeNumber, allRowKey.get(colKey));
                } else {
                    errorMsg = String.format(Locale.ROOT, decAllColRepeatMsg, employeeNumber, allRowKey.get(colKey));
                }

                addErrorMsg(billData, importLog, errorMsg);
            } else {
                // Only the first occurrence is stored, so every later duplicate cites the same
                // earlier row.
                allRowKey.put(colKey, index + 1);
            }
        }
    }

    /**
     * @description: 校验定调薪项目是否属于人员档案薪酬体系的应用范围
     * @param dataList
     * @param importLog     日志对象
     * @param baseDataMap   批次基础数据缓存
     * @param calculateResult 标准表计算结果
     * @param indexAndUnionIdMap
     * @return void
     */
    private void itemValidate(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> calculateResult, Map<Integer, String> indexAndUnionIdMap) {
        // Checks that each row's item, together with the matched salary structure, is listed in
        // the apply-bill scope of the row's salary scheme.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        // Lookup of the item objects by their imported value. Rows whose item value did not
        // resolve are skipped in both loops.
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");

        HashMap<Long, Map<Integer, List<DynamicObject>>> stdScmToItemMap = Maps.newHashMapWithExpectedSize(checkPassDataList.size());
        Set<Long> stdScmIdSet = new HashSet<>(checkPassDataList.size());
        for (int index = 0; index < checkPassDataList.size(); index++) {
            ImportBillData billData = checkPassDataList.get(index);

            String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);

            String standardItemVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "standarditem", false);
            List<DynamicObject> itemDys = itemDataMap.get(standardItemVal);
            if (itemDys == null || itemDys.isEmpty()) {
                continue;
            }

            Map<String, Object> matchMap = calculateResult.get(unionId);
            if (matchMap == null) {
                continue;
            }
            // Rows whose calculated data has no scheme id, or a scheme id of 0, are not checked.
            Long stdScmId = MapUtils.getLong(matchMap, "stdscm");
            if (stdScmId == null || stdScmId == 0) {
                continue;
            }

            // 收集薪酬体系
            stdScmIdSet.add(stdScmId);
            HashMap<Integer, List<DynamicObject>> stdScmSubMap = (HashMap)stdScmToItemMap.computeIfAbsent(stdScmId, key -> Maps.newHashMapWithExpectedSize(8));
            stdScmSubMap.put(index, itemDys);
        }

        // 从薪酬体系校验定调薪项目是否存在
        if (stdScmIdSet.size() > 0) {
            String itemNotBelongToStdScmMsg =
                    ResManager.loadKDString("工号{0}：{1}不属于该人员档案（{2}）{3}中的定调薪项目或薪酬体系应用范围未设置，请调整。",
                            "DecAdjInfoHRImportValidator_33", "swc-hcdm-formplugin");

            // Filled by queryScmItemMap as a second output, giving the scheme names used in the
            // message.
            Map<Long, String> stdScmIdToNameMap = new HashMap<>(16);

            // 薪酬体系 -> 应用范围中的“薪酬结构#定调薪项目”
            Map<Long, Set<String>> stdScmInfoMap = ApplyBillValidateHelper.queryScmItemMap(stdScmIdSet, StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode(), stdScmIdToNameMap);

            for (int index = 0; index < checkPassDataList.size(); index++) {
                ImportBillData billData = checkPassDataList.get(index);
                String unionId = DecAdjRecordImportHelper.getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);

                // 匹配结果中的薪酬结构id
                Map<String, Object> matchMap = calculateResult.get(unionId);
                if (matchMap == null) {
                    continue;
                }
                Long stdScmId = MapUtils.getLong(matchMap, "stdscm");
                // A scheme the query did not return is skipped, not reported.
                Set<String> structAndItemMap = stdScmInfoMap.get(stdScmId);
                if (structAndItemMap == null) {
                    continue;
                }

                // The structure id is read as text so it can be joined with the item id into the
                // "structure#item" form that the query returns.
                String salaystructureId = MapUtils.getString(matchMap, "salarystructure");
                String standardItemVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "standarditem", false);
                List<DynamicObject> itemDys = itemDataMap.get(standardItemVal);
                if(itemDys == null || itemDys.size() == 0){
                    continue;
                }
                // Example: structure 7 and item 9 give "7#9". If that text is not in the scheme's
                // set, the row gets an error naming the employee number, item value, file value
                // and scheme name.
                String checkStr = String.join("#", salaystructureId, itemDys.get(0).getString("id"));
                if (!structAndItemMap.contains(checkStr)) {
                    String stdScmName = stdScmIdToNameMap.get(stdScmId);
                    String empNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
                    String adjfileVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "adjfile", false);
                    String errorMsg = MessageFormat.format(itemNotBelongToStdScmMsg, empNumber, standardItemVal, adjfileVal, stdScmName);
                    addErrorMsg(billData, importLog, errorMsg);
                }
            }
        }
    }

    /**
     * 数据重复性校验
     *
     * @param dataList
     * @param importLog
     */
    private void repeatDataCheck(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        // Rejects later rows that repeat the same file, item and start date as an earlier
        // error-free row.
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        // 提示信息
        String decRepeatMsg = ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，同一个定调薪档案和生效日期中，不允许出现重复的定调薪项目。",
                "DecAdjInfoHRImportValidator_36", "swc-hcdm-formplugin");
        String adjRepeatMsg = ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，同一个定调薪档案和生效日期中，不允许出现重复的定调薪项目。",
                "DecAdjInfoHRImportValidator_37", "swc-hcdm-formplugin");
        // 档案
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        // With no file lookups in the batch cache, nothing is compared.
        if (MapUtils.isEmpty(adjFileDataMap)) {
            return;
        }
        // Positions are 1-based among the error-free rows, the same as in allFieldDataRepeatCheck.
        HashMap<String, Integer> firstRowKey = Maps.newHashMapWithExpectedSize(checkPassDataList.size());
        for (int index = 0; index < checkPassDataList.size(); index++) {
            ImportBillData billData = checkPassDataList.get(index);

            String employeeNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            String adjFileVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "adjfile", false);
            String salItemVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "standarditem", false);
            String startDateVal = billData.getData().getJSONObject("hcdm_decadjrecord").getString("startdate");
            // Rows missing any of the three parts are skipped and never become the first
            // occurrence.
            if (SWCStringUtils.isEmpty(adjFileVal) || SWCStringUtils.isEmpty(salItemVal) || SWCStringUtils.isEmpty(startDateVal)) {
                continue;
            }
            // 以定调薪档案、定调薪项目、生效日期作为重复判断的键
            String key = adjFileVal + "$#$" + salItemVal + "$#$" + startDateVal;
            // Example key: "F1$#$I1$#$" followed by the raw start date text. The date is compared
            // as text, so two rows are equal only when their file, item and start date strings all
            // match.
            if (firstRowKey.get(key) != null) {
                // 调薪和定薪的提示信息不同
                String attributionTypeStr = DecAdjRecordImportHelper.getAttributionType(billData, baseDataMap);
                String errorMsg;
                if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionTypeStr)) {
                    errorMsg = String.format(Locale.ROOT, adjRepeatMsg, employeeNumber, firstRowKey.get(key));
                } else {
                    errorMsg = String.format(Locale.ROOT, decRepeatMsg, employeeNumber, firstRowKey.get(key));
                }
                addErrorMsg(billData, importLog, errorMsg);
            } else {
                firstRowKey.put(key, index + 1);
            }
        }
    }

     /**
     * @description: 人员的定调薪档案是否存在证件信息校验
     * @param dataList
     * @param importLog 日志对象
     * @param baseDataMap 批次基础数据缓存
     * @return void
     */
    private void adjFileCertValidate(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // Asks the certificate helper about all resolved files at once. Each row whose file id
        // gets a non-empty message receives that message as its error.
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get("adjfile");

        // Collects the ids of the files that resolved for error-free rows.
        List<Long> adjFileIds = DecAdjRecordImportHelper.getAdjFileIds(checkPassDataList, importLog, baseAdjFileMap);


        // The result maps a file id to a message for files that fail the certificate check in the
        // import scene.
        Map<Long, String> certMessage = AdjFileCertCommonHelper.verifyExistFileWithMsgMap(adjFileIds, AdjFileCertSceneEnum.HCDM_DECADJRECORD_IMPORT);
        for (ImportBillData billData : checkPassDataList) {
            String adjFileVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, "adjfile", false);
            List<DynamicObject> files = baseAdjFileMap.get(adjFileVal);
            if (CollectionUtils.isEmpty(files)) {
                continue;
            }
            // The first file in the lookup list is used, the same choice as in the other checks.
            String msg = certMessage.get(files.get(0).getLong("id"));
            if (SWCStringUtils.isNotEmpty(msg)) {
                addErrorMsg(billData, importLog, msg);
            }
        }
    }

    /**
     * 根据人员查询定调薪档案并进行校验
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     */
    private void importAdjfileValidate(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        // For each error-free row, looks up the employee and the employee's salary files by
        // employee number. It rejects missing employees, missing or inactive files, and filled
        // file numbers that are wrong. For employees with exactly one active file, it writes that
        // file into the row.
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        // 提示信息
        String employeeNotExistMsg   = ResManager.loadKDString("工号%s：该人员在系统中不存在，请调整。",
                "DecAdjInfoHRImportValidator_38", "swc-hcdm-formplugin");
        String adjFileNotExistMsg = ResManager.loadKDString("工号%s：该工号对应的定调薪档案在系统中不存在，请调整。",
                "DecAdjInfoHRImportValidator_39", "swc-hcdm-formplugin");
        String fileStatusErrorMsg   = ResManager.loadKDString("工号%1$s：定调薪档案状态为%2$s，只有定调薪档案状态为已审核才能进行操作。",
                "DecAdjInfoHRImportValidator_40", "swc-hcdm-formplugin");
        String empNumNotIdentMsg   = ResManager.loadKDString("工号%1$s：%2$s的定调薪档案编号填写不正确，请确认并调整。",
                "DecAdjInfoHRImportValidator_41", "swc-hcdm-formplugin");
        String fixMultiFileErrorMsg   = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需定薪，请填写档案编号。",
                "DecAdjInfoHRImportValidator_42", "swc-hcdm-formplugin");
        String adjMultiFileErrorMsg   = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需调薪，请填写档案编号。",
                "DecAdjInfoHRImportValidator_43", "swc-hcdm-formplugin");

        // 收集工号
        Set<String> employeeNumbers = new HashSet<>(checkPassDataList.size());
        // Empty employee numbers are left out of the query. Such rows then fail the employee
        // existence test below.
        checkPassDataList.stream()
                .filter(data -> SWCStringUtils.isNotEmpty(data.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber")))
                .forEach(obj -> employeeNumbers.add(obj.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber")));

        // 根据工号查询员工信息
        DynamicObjectCollection employeeDyns = ApplyBillValidateHelper.getEmployeeByEmpnumber("empnumber", employeeNumbers);
        // Employees are grouped by number, and their ids are used to load all their files in one
        // query.
        Map<String, List<DynamicObject>> employeeMap = employeeDyns.stream().collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        Set<Long> employeeIds = employeeDyns.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 根据员工ID查询定调薪档案
        DynamicObject[] adjFileLists = ApplyBillValidateHelper.getAdjFileList(employeeIds, null);
        // Files are grouped by their employee's number, so each row finds its files through its
        // own employee number.
        Map<String, List<DynamicObject>> selectAdjFileMap = Arrays.stream(adjFileLists).collect(Collectors.groupingBy(adjFile -> adjFile.getString("employee.empnumber")));


        // 将查询到的定调薪档案存入全局缓存
        for (DynamicObject adjFile : adjFileLists) {
            // Every file found is cached under both "adjfile" and "adjfilev" by its id, so later
            // stages can resolve either key from the shared map.
            Map<Object, DynamicObject> idDyMap = this.baseDataMap.computeIfAbsent("adjfile", val -> new HashMap<>());
            Map<Object, DynamicObject> idDyMap2 = this.baseDataMap.computeIfAbsent("adjfilev", val -> new HashMap<>());
            idDyMap.put(adjFile.get("id"), adjFile);
            idDyMap2.put(adjFile.get("id"), adjFile);
        }


        // Checks run in this order: employee exists, has files, has an active file, filled file
        // valid, then the count of active files. The first failure ends the row.
        for (ImportBillData billData : checkPassDataList) {
            String employeeNumber = billData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject("employee").getString("empnumber");
            // 填写的定调薪档案
            String adjFileValStr = DecAdjRecordImportHelper.getBaseDataImptVal(billData,"adjfile", false);

            List<DynamicObject> employeeInfo = employeeMap.get(employeeNumber);
            List<DynamicObject> adjFileInfo = selectAdjFileMap.get(employeeNumber);
            // Missing employee and missing files are told apart so the message names the right
            // cause.
            if (CollectionUtils.isEmpty(employeeInfo)) {
                String errorMsg = String.format(Locale.ROOT, employeeNotExistMsg, employeeNumber);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }

            if (CollectionUtils.isEmpty(adjFileInfo)) {
                String errorMsg = String.format(Locale.ROOT, adjFileNotExistMsg, employeeNumber);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }

            // The employee name is shown in the wrong-number and multiple-file messages.
            String personName = employeeInfo.get(0).getString("name");

            // The file values are read under the row's own file import attribute, so they compare
            // directly with what the row filled (a blank file cell has none: the number).
            String adjFileImptAttr = Optional.ofNullable(DecAdjRecordImportHelper.getImportAttr(billData, "adjfile", false)).orElse("number");
            // 档案状态为C或D的定调薪档案的导入属性值
            Set<String> adjFileNumberList = adjFileInfo.stream().filter(obj -> obj.getString("filestatus").equals("C") || obj.getString("filestatus").equals("D"))
                    .map(obj -> obj.getString(adjFileImptAttr)).collect(Collectors.toSet());
            logger.info("import employee has adjFileAuthorInfo is: {}", adjFileNumberList.stream().collect(Collectors.joining(",")));
            // Only files with status C or D count. curObj is the first of them, and it is the file
            // injected for single-file employees.
            DynamicObject curObj = adjFileInfo.stream().filter(obj -> obj.getString("filestatus").equals("C") || obj.getString("filestatus").equals("D")).findFirst().orElse(null);
            // When no file has status C or D, the message shows the status of the employee's first
            // file.
            if (curObj == null) {
                String errorMsg = String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber, AdjFileStatusEnum.getDisplayNameByCode(adjFileInfo.get(0).getString("filestatus")));
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }

            Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get("adjfile");
            // A filled file value must exist in the batch cache and have status C or D there,
            // otherwise the row is rejected before the count test.
            if (SWCStringUtils.isNotEmpty(adjFileValStr)) {
                // 填写了定调薪档案则校验其是否存在及状态
                if (CollectionUtils.isEmpty(baseAdjFileMap.get(adjFileValStr))) {
                    String errorMsg = ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。", "DecAdjInfoHRImportValidator_44", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }else if(!baseAdjFileMap.get(adjFileValStr).get(0).getString("filestatus").equals("C") && !baseAdjFileMap.get(adjFileValStr).get(0).getString("filestatus").equals("D")){
                    String errorMsg = String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber, AdjFileStatusEnum.getDisplayNameByCode(adjFileInfo.get(0).getString("filestatus")));
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
            }

            // Exactly one active file: a filled value must equal it, and an empty value is filled
            // in with that file.
            if (adjFileNumberList.size() == 1) { // 只有一份档案
                if (SWCStringUtils.isNotEmpty(adjFileValStr) && !adjFileNumberList.contains(adjFileValStr)) { // 填写的档案与查询到的档案不一致
                    String errorMsg = String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName);
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
                // 取档案的编号和名称
                String number = curObj.getString("number");
                String name = curObj.getString("name");
                // The injected object carries id, number and name. $imptattr is "number" when a
                // number exists, otherwise "name", so later lookups of the import value read the
                // right key.
                JSONObject adjFileObj = new JSONObject();
                adjFileObj.put("number", number);
                adjFileObj.put("name", name);
                adjFileObj.put("id", curObj.getLong("id"));
                if (SWCStringUtils.isNotEmpty(number)) {
                    adjFileObj.put("$imptattr", "number");
                } else {
                    adjFileObj.put("$imptattr", "name");
                }
                // Replaces any adjfile object the row had. The flag set next lets
                // removeEmployeeInfo drop it again at the end of validate.
                billData.getData().getJSONObject("hcdm_decadjrecord").put("adjfile", adjFileObj);
                // 标记最后需要移除补充的档案字段
                billData.getData().getJSONObject("hcdm_decadjrecord").put("adjFileRemove", Boolean.TRUE);
                if (baseAdjFileMap == null) {
                    baseAdjFileMap = new HashMap<>(16);
                }
                // The file is registered in the batch cache under its number, so later checks
                // resolve the injected value through the same lookup as typed values.
                baseAdjFileMap.put(number, Collections.singletonList(curObj));
                baseDataMap.put("adjfile", baseAdjFileMap);
            } else if (adjFileNumberList.size() >= 2) {
                if (StringUtils.isEmpty(adjFileValStr)) {
                    String attributionTypeStr = DecAdjRecordImportHelper.getAttributionType(billData, baseDataMap);
                    String errorMsg = String.format(Locale.ROOT, fixMultiFileErrorMsg, employeeNumber, personName);
                    if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionTypeStr)) {
                        errorMsg = String.format(Locale.ROOT, adjMultiFileErrorMsg, employeeNumber, personName);
                    }
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                } else if (SWCStringUtils.isNotEmpty(adjFileValStr) && !adjFileNumberList.contains(adjFileValStr)) {
                    String errorMsg = String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName);
                    addErrorMsg(billData, importLog, errorMsg);
                }

            }

        }
    }

    /**
     * 必录项校验
     *
     * @param dataList
     * @param importLog
     */
    private void mustInputFieldCheck(List<ImportBillData> dataList, ImportLog importLog, DataEntityPropertyCollection decAdjRecordProp) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        // Besides the four required fields, checks every template column that has a value for date
        // format and range, combo membership and text length.
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // Fixed list of required keys, checked on every row even when the template lacks the
        // column.
        String[] mustColArr = salMustCol.split(",");
        String dateRangeMsg =
                ResManager.loadKDString("“%1$s”导入失败，解析后的日期（%2$s）不在可选日期范围（%3$s ~ %4$s）之内。",
                        "DecAdjInfoHRImportValidator_45", "swc-hcdm-formplugin");
        String dateFormatMsg = ResManager.loadKDString("%s格式填写有误，请填写正确的格式。",
                "DecAdjInfoHRImportValidator_46", "swc-hcdm-formplugin");
        String maxLenthMsg = ResManager.loadKDString("字段“%1$s”输入长度超出限定范围[0,%2$s]。",
                "DecAdjInfoHRImportValidator_47", "swc-hcdm-formplugin");
        String mustInputMsg = ResManager
                .loadKDString("必填项：", "DecAdjInfoHRImportValidator_48", "swc-hcdm-formplugin");
        String emptyMsg = ResManager
                .loadKDString("未填写", "DecAdjInfoHRImportValidator_49", "swc-hcdm-formplugin");
        String notExistOrErrorMsg = ResManager
                .loadKDString("不存在或者不符合字段筛选条件,请调整。", "DecAdjInfoHRImportValidator_50", "swc-hcdm-formplugin");

        // Required and combo problems are collected per row and reported as one combined message
        // each. Date and length problems are added one by one.
        for (ImportBillData billData : checkPassDataList) {
            // 基于模板中的字段进行校验
            Set<String> entryProKeySet = DecAdjRecordImportHelper.getExcelPropKeySet(billData);
            List<String> mustInputFieldSet = Lists.newArrayList();
            List<String> valueExistFieldSet = Lists.newArrayList();
            // 收集未填写的必录项
            for (String entryProKey : mustColArr) {
                // An empty value of a required field adds its property name. Example: employee and
                // startdate empty give one message with both names joined by 、.
                String entryProValue = billData.getData().getJSONObject("hcdm_decadjrecord").getString(entryProKey);
                String entryProName = ((IDataEntityProperty)decAdjRecordProp.get(entryProKey)).getDisplayName().toString();
                if (SWCStringUtils.isEmpty(entryProValue)) {
                    mustInputFieldSet.add(entryProName);
                }
            }
            for (String entryProKey : entryProKeySet) {
                String entryProValue = billData.getData().getJSONObject("hcdm_decadjrecord").getString(entryProKey);
                String entryProName = ((IDataEntityProperty)decAdjRecordProp.get(entryProKey)).getDisplayName().toString();
                DynamicProperty property = (DynamicProperty)decAdjRecordProp.get(entryProKey);
                // Empty cells and columns that are not properties are skipped, so format checks
                // only apply to filled values.
                if (SWCStringUtils.isEmpty(entryProValue) || property == null) {
                    continue;
                }
                // 日期格式校验
                if (property instanceof DateProp) {
                    // Parsing uses the property's own DateFormat. A parse failure is caught,
                    // logged and reported as a format error naming the field.
                    try {
                        DateProp dateProp = (DateProp)property;
                        DateFormat dateFormat = dateProp.getDateFormat();

                        Date curDate = dateFormat.parse(entryProValue);
                        // A parsed date outside the range from the fixed lower bound to
                        // HRDateTimeUtils.getSysMaxDate is reported. The message shows the parsed
                        // date and the year bounds.
                        if (!SWCDateTimeUtils.isCover(curDate, dateFormat.parse("1900-01-01"), HRDateTimeUtils.getSysMaxDate())) {
                            String errorMsg = String.format(Locale.ROOT, dateRangeMsg,
                                    entryProName, SWCDateTimeUtils.format(curDate, "yyyy-MM-dd"), "1900", "2999");
                            addErrorMsg(billData, importLog, errorMsg);
                        }
                    } catch (Exception ex) {
                        logger.error("DecAdjInfoHRImportValidator.mustInputFieldCheck cellVal is{},Exception:{}", entryProValue,
                                ex.getMessage());
                        String errorMsg = String.format(Locale.ROOT, dateFormatMsg, entryProName);
                        addErrorMsg(billData, importLog, errorMsg);
                    }
                }
                // 枚举类型校验
                if (property instanceof ComboProp) {
                    // comboIsExist adds the field name to the list when the value is not among the
                    // combo items.
                    List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
                    DecAdjRecordImportHelper.comboIsExist(entryProValue, entryProName, comboItems, valueExistFieldSet);
                }
                // 长度校验
                if (property instanceof TextProp && SWCStringUtils.isNotEmpty(entryProValue)) {
                    // A maximum length of 0 means no limit. Example: a limit of 50 and a
                    // 51-character value give an error naming the field and the limit.
                    int maxLenth = ((TextProp)property).getMaxLenth();
                    // 最大长度为0时不校验
                    if (maxLenth != 0 && entryProValue.length() > maxLenth) {
                        String errorMsg = String.format(Locale.ROOT, maxLenthMsg, entryProName, maxLenth);
                        addErrorMsg(billData, importLog, errorMsg);
                    }
                }
            }

            // 必录项校验不通过
            if (!mustInputFieldSet.isEmpty()) {
                // One message per row lists all empty required fields, between the prefix and
                // suffix texts.
                String errorMsg = mustInputMsg + String.join("、", mustInputFieldSet) + emptyMsg;
                addErrorMsg(billData, importLog, errorMsg);
            }

            // 枚举校验
            if (!valueExistFieldSet.isEmpty()) {
                // All combo fields with unknown values share one message.
                String errorMsg = String.join("、", valueExistFieldSet) + notExistOrErrorMsg;
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * 基础资料存在性检验
     *
     * @param dataList
     * @param importLog
     */
    public void checkBaseDataExist(List<ImportBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                   DataEntityPropertyCollection decAdjRecordProp) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }
        // 提示信息
        String errorMsg = ResManager.loadKDString("%s属性值不存在或者状态无效，请检查。",
                "DecAdjInfoHRImportValidator_51", "swc-hcdm-formplugin");

        // Only template columns are checked, so properties not in the file never raise errors.
        for (ImportBillData billData : checkPassDataList) {
            // 只校验模板中的字段
            Set<String> propKeySet = DecAdjRecordImportHelper.getExcelPropKeySet(billData);
            for (String propKey : propKeySet) {
                // Only single and multiple base data properties are looked up. Other columns are
                // handled by mustInputFieldCheck.
                Object property = decAdjRecordProp.get(propKey);
                // 只校验基础资料属性
                if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                    continue;
                }
                // Properties the batch cache holds no map for are not checked here; an empty map
                // is, so values that matched no record get their error.
                Map<String, List<DynamicObject>> dataMap = baseDataMap.get(propKey);
                if (dataMap == null) {
                    continue;
                }
                boolean isMulBaseData = property instanceof MulBasedataProp;
                // The lookup key is the same import value used when loadBaseDataWithPermission
                // grouped the loaded objects. A value without a group gets the error with the
                // field's display name.
                String imptVal = DecAdjRecordImportHelper.getBaseDataImptVal(billData, propKey, isMulBaseData);
                if (SWCStringUtils.isEmpty(imptVal)) {
                    continue;
                }
                String fieldName = null;
                if(isMulBaseData){
                    fieldName = ((MulBasedataProp)property).getDisplayName().getLocaleValue();
                }else{
                    fieldName = ((BasedataProp)property).getDisplayName().getLocaleValue();
                }
                // An unmatched value gets an error built with String.format without a locale,
                // unlike most other messages.
                List<DynamicObject> baseDataList = dataMap.get(imptVal);
                if (baseDataList == null || baseDataList.size() == 0) {
                    addErrorMsg(billData, importLog, String.format(errorMsg, fieldName));
                }
            }
        }
    }

    /**
     * 按导入属性一次性加载批次中所有基础资料字段的数据
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     * @return 属性 -> (导入值 -> 基础资料)
     **/
    private Map<String, Map<String, List<DynamicObject>>> loadBaseDataWithPermission(List<ImportBillData> dataList,
                                                                                     ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                                                                     DataEntityPropertyCollection decAdjRecordProp) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        // Loads all referenced base data for the batch with one query per property, instead of one
        // per row. Each property's results are grouped by import value into the batch cache, then
        // copied by primary key into the shared map.
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return Collections.emptyMap();
        }
        // Every entity field key is examined, and only base data properties go on to a query.
        Set<String> propKeySet = DecAdjRecordImportHelper.getEntityFieldKeyList(decAdjRecordProp);

        // Records per property whether the import attribute is "number_name". It is overwritten
        // for each row, so the last row's attribute decides the query form.
        Map<String, Boolean> propImptAttrMap = new HashMap<>(propKeySet.size());
        for (String propKey : propKeySet) {
            Object property = decAdjRecordProp.get(propKey);
            // 只处理基础资料属性
            if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                continue;
            }
            String baseEntityId = "";
            // StringHolder keeps the import attribute in a mutable field of a final reference. The
            // groupingBy lambda further down can read it that way, because it may only capture
            // effectively final variables.
            StringHolder displayProp = new StringHolder();
            Set<String> values = new HashSet<>();
            Set<String> numberValues = new HashSet<>();
            Set<String> nameValues = new HashSet<>();
            Set<String> refProperties = new HashSet<>();
            boolean isMulBaseData = property instanceof MulBasedataProp;
            // 单/多基础资料分别提取导入属性和导入值
            if (!isMulBaseData) {
                // Single base data reads its entity id here. Its property names become the fields
                // loaded for each object.
                BasedataProp basedataProp = (BasedataProp)property;
                // 获取基础资料实体id
                baseEntityId = basedataProp.getBaseEntityId();
                basedataProp.getEditSearchProp();
                DataEntityPropertyCollection properties = basedataProp.getDynamicComplexPropertyType().getProperties();
                for (IDataEntityProperty dataEntityProperty : properties) {
                    refProperties.add(dataEntityProperty.getName());
                }
                // Loading files also fetches status, filestatus and boid, which
                // importAdjfileValidate and bsedDateValidate read from the cached objects.
                if (SWCStringUtils.equals(propKey, "adjfile")) {
                    refProperties.add("status");
                    refProperties.add("filestatus");
                    refProperties.add("boid");
                }

                // Collects the typed values of all error-free rows. Rows without the property
                // object contribute nothing.
                for (ImportBillData importData : checkPassDataList) {
                    String imptAttr = DecAdjRecordImportHelper.getImportAttr(importData, propKey, isMulBaseData);
                    // A blank cell carries no import attribute and leaves the query form to the filled rows.
                    if (imptAttr == null) {
                        continue;
                    }
                    boolean isNumberAndName = SWCStringUtils.equals(imptAttr, "number_name");

                    // Overwritten per row. Rows that mix import attributes for one property are
                    // all queried with the last row's form.
                    propImptAttrMap.put(propKey, isNumberAndName);

                    displayProp.value = imptAttr;
                    if (importData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject(propKey) == null) {
                        continue;
                    }
                    // "number_name" rows contribute to both the number set and the name set. Other
                    // rows contribute the value under their import attribute, and empty values are
                    // skipped.
                    if (isNumberAndName) {
                        String numberVal = importData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject(propKey)
                                .getString("number");
                        numberValues.add(numberVal);
                        String nameVal = importData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject(propKey)
                                .getString("name");
                        nameValues.add(nameVal);
                    }else{
                        String propVal = importData.getData().getJSONObject("hcdm_decadjrecord")
                                .getJSONObject(propKey).getString(displayProp.value);
                        if (SWCStringUtils.isNotEmpty(propVal)) {
                            values.add(propVal);
                        }
                    }
                }
            }
            else {
                // Multiple base data reads the values from a JSON array. The entity id is taken
                // after the loop.
                MulBasedataProp basedataProp = (MulBasedataProp)property;

                for (ImportBillData importData : checkPassDataList) {
                    String imptAttr = DecAdjRecordImportHelper.getImportAttr(importData, propKey, isMulBaseData);
                    boolean isNumberAndName = SWCStringUtils.equals(imptAttr, "number_name");

                    propImptAttrMap.put(propKey, isNumberAndName);

                    displayProp.value = imptAttr;
                    if (importData.getData().getJSONObject("hcdm_decadjrecord").getJSONObject(propKey) == null) {
                        continue;
                    }
                    if (isNumberAndName) {
                        JSONArray dataArr = importData.getData().getJSONObject("hcdm_decadjrecord").getJSONArray(propKey);
                        for (int index = 0; index < dataArr.size(); index++) {
                            JSONObject dataObj = dataArr.getJSONObject(index);
                            numberValues.add(dataObj.getString("number"));
                            nameValues.add(dataObj.getString("name"));
                        }
                    }else{
                        JSONArray dataArray = importData.getData().getJSONObject("hcdm_decadjrecord").getJSONArray(propKey);
                        for (int index = 0; index < dataArray.size(); index++) {
                            String propVal = dataArray.getJSONObject(index).getString(displayProp.value);
                            if (SWCStringUtils.isNotEmpty(propVal)) {
                                // A single cell can hold several comma-separated values, and each
                                // is added separately to the query set.
                                values.addAll(Arrays.asList(propVal.split(",")));
                            }
                        }
                    }
                }
                baseEntityId = basedataProp.getBaseEntityId();
            }
            // 没有导入值，不用查询
            if (StringUtils.isEmpty(baseEntityId) || StringUtils.isEmpty(displayProp.value) || (values.isEmpty()&&numberValues.isEmpty()&&nameValues.isEmpty())) {
                // Without an entity id, an import attribute or any value, the property is not
                // queried and gets no group in the batch cache.
                continue;
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            // Matches the typed values against the field named by the import attribute. Example:
            // with attribute "number", values {A, B} load the records numbered A or B.
            QFilter valueFilter = new QFilter(displayProp.value, "in", values);
            QFilter[] allFilter = {valueFilter};
            // 有版本的基础资料只查询当前版本
            if (dataEntityType.getProperty("iscurrentversion") != null) {
                // Base data with versions is limited to the current version, so old versions do
                // not add extra matches to a group.
                allFilter =
                        ArrayUtils.addAll(allFilter, new QFilter[] {new QFilter("iscurrentversion", "=", "1")});
            }

            // 有效数据过滤
            if (baseEntityId.equals("hsbs_standarditem")) {
                // Items are limited by the salary item filter from CommonHcdmBizHelper, and
                // frequencies to enabled ones.
                allFilter =
                        ArrayUtils.addAll(allFilter, new QFilter[] {CommonHcdmBizHelper.getSalaryItemBizFilter()});
            } else if (baseEntityId.equals("frequency")) {
                allFilter = ArrayUtils.addAll(allFilter, new QFilter[] {new QFilter("enable", "=", "1")});
            }
            // Frequency loads this fixed field list instead of all the property's fields.
            String frequencyQueryStr = "id,name,number,type,coefficient,areatype,country,country.id";
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseEntityId);
            // The loaded fields are id plus every field collected for the property, joined with
            // commas.
            String refProperty = SWCListUtils.join(refProperties, ",");

            DynamicObject[] objects = null;
            if(propImptAttrMap.get(propKey) == null){
                continue;
            }
            // The plain form uses the value filter with the version and validity filters. The
            // "number_name" form uses the number and name filter built below.
            if (!propImptAttrMap.get(propKey)) {
                if(SWCStringUtils.equals(propKey, "frequency")) {
                    // 频度只加载需要的属性
                    objects = serviceHelper.load(frequencyQueryStr, allFilter, "id asc");
                }else{
                    objects = serviceHelper.load("id," + refProperty, allFilter, "id asc");
                }
            } else {
                // Loads records whose number is among the typed numbers and whose name is among
                // the typed names.
                QFilter numAndNameFilter = new QFilter("number", "in", numberValues);
                numAndNameFilter.and("name", "in", nameValues);
                if(SWCStringUtils.equals(propKey, "frequency")) {
                    // 频度只加载需要的属性
                    objects = serviceHelper.load(frequencyQueryStr, new QFilter[]{numAndNameFilter}, "id asc");
                }else{
                    objects = serviceHelper.load("id," + refProperty, new QFilter[]{numAndNameFilter}, "id asc");
                }
            }
            // An empty result still registers an empty group, so checkBaseDataExist finds the
            // property loaded.
            if (!ArrayUtils.isNotEmpty(objects)) {
                baseDataMap.putIfAbsent(propKey, Maps.newHashMap());
            } else {
                // 分组的key与导入属性对应
                if (propImptAttrMap.get(propKey)) {
                    Map<String, List<DynamicObject>> groupObjs =
                            Arrays.stream(objects).collect(Collectors.groupingBy(obj -> obj.getString("number")));
                    baseDataMap.putIfAbsent(propKey, groupObjs);
                } else {
                    Map<String, List<DynamicObject>> groupObjs =
                            Arrays.stream(objects).collect(Collectors.groupingBy(obj -> obj.getString(displayProp.value)));
                    baseDataMap.putIfAbsent(propKey, groupObjs);
                }
            }
        }
        // Copies every loaded object into the shared map by primary key once all properties are
        // loaded.
        transferToBaseDataMap(baseDataMap);
        return baseDataMap;

    }

    /**
     * 将批次基础资料缓存转换为（属性 -> (主键 -> 基础资料)）存入全局缓存
     *
     * @param baseDataMap
     * @return void
     */
    private void transferToBaseDataMap(Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // Flattens each property's groups and stores the objects by primary key in the shared map.
        // Example: groups {"A": [o1], "B": [o2]} become {pk1: o1, pk2: o2}.
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entry : baseDataMap.entrySet()) {
            // computeIfAbsent creates an inner map even for properties with no objects, and keeps
            // entries that earlier calls had added.
            Map<Object, DynamicObject> idDyobjMap = this.baseDataMap.computeIfAbsent(entry.getKey(), key -> new HashMap<>(16));
            Map<String, List<DynamicObject>> value = entry.getValue();
            if (value != null) {
                List<DynamicObject> dynamicObjects =
                        value.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                // An object found under several typed values is stored once, because its primary
                // key is the same.
                dynamicObjects.forEach(dynamicObject -> idDyobjMap.put(dynamicObject.getPkValue(), dynamicObject));
            }

        }
    }

    /**
     * 员工导入属性必须为工号
     *
     * @param dataList
     * @param importLog
     */
    private void employeeImptAttrCheck(List<ImportBillData> dataList, ImportLog importLog) {
        // 筛选校验
        List<ImportBillData> checkPassDataList = getNotErrorImportBillData(dataList, importLog);
        // Only the first error-free row's employee import attribute is checked. When it is not
        // empnumber, every error-free row gets the error.
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // 以第一条数据的导入属性为准
        String employeeImptAttr = DecAdjRecordImportHelper.getImportAttr(checkPassDataList.get(0), "employee", false);
        // The later checks read the employee number from the employee object's empnumber key, so
        // another attribute would leave them without a number.
        if (!SWCStringUtils.equals(employeeImptAttr, "empnumber")) {

            String errorMsg = ResManager.loadKDString("员工的导入属性必须为编码，请检查。",
                    "DecAdjInfoHRImportValidator_52", "swc-hcdm-formplugin");
            for (ImportBillData billData : checkPassDataList) {
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * 添加错误消息到导入日志
     */
    private void addErrorMsg(ImportBillData billData, ImportLog importLog, String msg) {
        // Delegates to DecAdjCommonImportHelper so all checks record errors the same way.
        DecAdjCommonImportHelper.addErrorMsg(billData, importLog, msg);
    }

    /**
     * 获取没有错误的导入数据
     */
    private List<ImportBillData> getNotErrorImportBillData(List<ImportBillData> dataList, ImportLog importLog) {
        // Each check calls this at its start, so the rows returned follow the log as it stands
        // after the earlier checks.
        return DecAdjCommonImportHelper.getNotErrorImportBillData(dataList, importLog);
    }

    /**
     * 收集所有Excel中填写的字段
     * 用于判断哪些字段是用户填写的，避免覆盖
     *
     * @param dataList 导入数据列表
     * @return Excel中填写的字段集合
     */
    private Set<String> collectAllExcelFields(List<ImportBillData> dataList) {
        // Gathers the keys of every row's record object, rejected rows included. Example: rows
        // with {a, $imptattr} and {b} give {a, b}.
        Set<String> excelFields = new HashSet<>(16);

        if (dataList == null || dataList.isEmpty()) {
            return excelFields;
        }

        // 遍历所有数据项，收集Excel中填写的字段
        for (ImportBillData billData : dataList) {
            JSONObject entityData = billData.getData().getJSONObject("hcdm_decadjrecord");
            if (entityData == null) {
                continue;
            }

            // 收集此项数据中的所有非元数据字段
            for (String key : entityData.keySet()) {
                // Keys starting with $ are import metadata, not fields the user filled.
                if (!key.startsWith("$")) {
                    excelFields.add(key);
                }
            }
        }

        return excelFields;
    }
}
