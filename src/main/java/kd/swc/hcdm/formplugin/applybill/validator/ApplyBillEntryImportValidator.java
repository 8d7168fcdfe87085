/*
 * Validates spreadsheet rows being imported into the entry table of a salary apply bill before
 * they are saved, records each row's errors in the import log, and writes the matched values back
 * into each row's JSON. entryImportValidate runs a fixed chain of checks. Each check skips rows
 * that already carry an error, so a row collects messages only up to the step that first rejects
 * it. Rows are keyed by their start index as a string, and the maps built for and returned by
 * PersonAdjHelper use the same key. A shared baseDataMap, keyed by field and then by imported
 * value, holds the resolved base data, and the adjfile part of it is rewritten along the way.
 */
package kd.swc.hcdm.formplugin.applybill.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.application.sdkservice.StdTableSpiServiceImpl;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 定调薪申请单分录导入校验
 *
 */
public class ApplyBillEntryImportValidator extends AbstractEntryValidateHandler {

    private static final long serialVersionUID = 629643358760854453L;
    private static final Log logger = LogFactory.getLog(ApplyBillEntryImportValidator.class);

    /**
     * Entry rows already on the bill. They are read for the row limit, the employee count, the
     * attribution-type consistency check and existing item rows per file. Every reader copies them
     * into a CopyOnWriteArrayList before iterating and never adds rows to this collection.
     */
    private DynamicObjectCollection applyBillEntColl;

    /**
     * Bill header. Its adjustment reason, effective date, country, org, currency, exchange table
     * and scheme feed the checks and the common calculation parameters.
     */
    private DynamicObject applyBillObj;

    /**
     * Comma-separated keys of the columns every imported row must fill. mustInputFieldCheck splits
     * them and looks each key up in the entry property collection to get the field name used in
     * the message.
     */
    private static final String salMustCol = "employee,standarditem";

    /**
     * Prefix placed before the names of missing required fields, which are joined with 、 and
     * followed by emptyMsg.
     */
    private String mustInputMsg = ResManager.loadKDString("必填项：",
            "ApplyBillEntryImportValidator_0", "swc-hcdm-formplugin");

    private String emptyMsg = ResManager.loadKDString("未填写",
            "ApplyBillEntryImportValidator_1", "swc-hcdm-formplugin");

    /**
     * Four positional arguments: field display name, the parsed date formatted as yyyy-MM-dd,
     * range start and range end.
     */
    private String dateRangeMsg = ResManager.loadKDString("“%1$s”导入失败，解析后的日期（%2$s）不在可选日期范围（%3$s ~ %4$s）之内。",
            "ApplyBillEntryImportValidator_2", "swc-hcdm-formplugin");

    private String dateFormatMsg = ResManager.loadKDString("%s格式填写有误，请填写正确的格式。",
            "ApplyBillEntryImportValidator_3", "swc-hcdm-formplugin");

    /**
     * Takes the field display name and the property's configured maximum length.
     */
    private String maxLenthMsg = ResManager.loadKDString("字段“%1$s”输入长度超出限定范围[0,%2$s]。",
            "ApplyBillEntryImportValidator_4", "swc-hcdm-formplugin");

    /**
     * Appended after the joined display names of combo columns whose imported text matches no
     * combo item name.
     */
    private String notExistOrErrorMsg = ResManager.loadKDString("不存在或者不符合字段筛选条件,请调整。",
            "ApplyBillEntryImportValidator_5", "swc-hcdm-formplugin");

    /**
     * The templates from here to orgNoEqualErrorMsg are String.format patterns filled by
     * importAdjfileValidate, always with the employee number as the first argument.
     */
    private String employeeNotExistMsg = ResManager.loadKDString("工号%s：该人员在系统中不存在，请调整。",
            "ApplyBillEntryImportValidator_6", "swc-hcdm-formplugin");

    private String adjFileNotExistMsg = ResManager.loadKDString("工号%s：该工号对应的定调薪档案在系统中不存在，请调整。",
            "ApplyBillEntryImportValidator_7", "swc-hcdm-formplugin");

    private String empNumNotIdentMsg = ResManager.loadKDString("工号%1$s：%2$s的定调薪档案编号填写不正确，请确认并调整。",
            "ApplyBillEntryImportValidator_8", "swc-hcdm-formplugin");

    private String fileStatusErrorMsg = ResManager.loadKDString("工号%1$s：定调薪档案状态为%2$s，只有定调薪档案状态为已审核才能进行操作。",
            "ApplyBillEntryImportValidator_9", "swc-hcdm-formplugin");

    private String fixMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需定薪，请填写档案编号。",
            "ApplyBillEntryImportValidator_10", "swc-hcdm-formplugin");

    private String adjMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需调薪，请填写档案编号。",
            "ApplyBillEntryImportValidator_11", "swc-hcdm-formplugin");

    private String orgNoEqualErrorMsg = ResManager.loadKDString("工号%1$s：该人员薪酬管理组织不属于%2$s薪酬管理组织，请确认并调整。",
            "ApplyBillEntryImportValidator_12", "swc-hcdm-formplugin");

    private static final String IS_OVERWRITE_GRADEANDRANK = "_isOverwriteGradeAndRank";

    public DynamicObjectCollection getApplyBillEntColl() {
        return applyBillEntColl;
    }

    public void setApplyBillEntColl(DynamicObjectCollection applyBillEntColl) {
        this.applyBillEntColl = applyBillEntColl;
    }

    public DynamicObject getApplyBillObj() {
        return applyBillObj;
    }

    public void setApplyBillObj(DynamicObject applyBillObj) {
        this.applyBillObj = applyBillObj;
    }

    /**
     * Stores both arguments as given. Validation reads the bill and its entries but writes its
     * results only into the imported rows' JSON and the import log.
     */
    public ApplyBillEntryImportValidator(DynamicObject applyBillObj,
                                         DynamicObjectCollection applyBillEntColl) {
        this.applyBillEntColl = applyBillEntColl;
        this.applyBillObj = applyBillObj;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    /**
     * Entry point called by the import framework. An empty batch ends at once; otherwise all the
     * work happens in entryImportValidate.
     */
    @Override
    public void validate(List<EntryImptBillData> dataList, ImportLog importLog) {
        logger.debug("[ApplyBillEntryImportValidator] validate start");
        // 集合为空直接返回
        if (SWCListUtils.isEmpty(dataList)) {
            return;
        }
        // 导入校验
        entryImportValidate(dataList, importLog);
        logger.debug("ApplyBillEntryImportValidator validate end");
    }

    /**
     * 导入校验
     *
     * @param dataList
     * @param importLog
     */
    private void entryImportValidate(List<EntryImptBillData> dataList, ImportLog importLog) {
        // The attribution type of the bill's adjustment reason chooses the wording of the
        // row-limit and duplicate messages. It is also the type every imported file must share
        // with the existing entries for that file.
        String attributionTypeStr = applyBillObj.getString("salaryadjrsn.attributiontype");
        // A true result means every row has already been marked with a limit error, so no other
        // check runs.
        if (maxRowCheck(dataList, importLog, attributionTypeStr)) {
            return;
        }
        // Only the first row is asked for the employee's import attribute, so the whole batch is
        // treated as sharing one column setup. Any attribute other than empnumber fails every row,
        // because every later step looks employees up by number.
        String employeeImptAttr = ApplyBillValidateHelper.getImportAttr(dataList.get(0), "employee", false);
        if (!SWCStringUtils.equals(employeeImptAttr, "empnumber")) {
            String errorMsg = ResManager.loadKDString("员工的导入属性必须为编码，请检查。",
                    "ApplyBillEntryImportValidator_13", "swc-hcdm-formplugin");
            for (EntryImptBillData billData : dataList) {
                addErrorMsg(billData, importLog, errorMsg);
            }
            // Every row is already marked, so the rest of the chain is skipped.
            return;
        }
        // Runs before the base data checks. When an employee has several files and the typed file
        // number matches one of them, this step writes that file's employee id and boid into the
        // row JSON.
        employeeAndAdjFileCheck(dataList, importLog);

        // 分录字段数据类型对象
        DynamicObjectCollection applyBillEntryColl =
                applyBillObj.getDynamicObjectCollection("applybillent");
        // Property metadata of the entry type. The checks use it to tell base data, multi base
        // data, combo, date and text columns apart, and to look up display names.
        DataEntityPropertyCollection applyBillEntryProp =
                applyBillEntryColl.getDynamicObjectType().getProperties();
        // 基础资料记录
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = new HashMap<>(16);

        // 基础资料数据加载入缓存校验 校验使用权限
        ApplyBillValidateHelper.loadBaseDataWithPermission(dataList, baseDataMap, applyBillEntryProp);
        // 基础资料存在性校验
        checkBaseDataExist(dataList, importLog, baseDataMap, applyBillEntryProp);
        // 必填字段为空校验
        mustInputFieldCheck(dataList, importLog, applyBillEntryProp);
        // 定调薪档案校验
        importAdjfileValidate(dataList, importLog, baseDataMap, attributionTypeStr);
        // 档案类型一致性校验
        fileTypeConsistencyValidate(dataList, importLog, baseDataMap, attributionTypeStr);
        // 重复数据校验
        repeatDataValidate(dataList, importLog, baseDataMap, attributionTypeStr, applyBillEntryProp);
        // 定调薪档案及频度的国家/地区与单据国家/地区一致性校验
        String countryId = applyBillObj.getString("billcountry.id");
        // By this point importAdjfileValidate has set each single-file row's adjfile to the
        // current file's number and registered that number in baseDataMap. This and the later
        // steps depend on that to resolve the file from the row's value.
        countryValidate(dataList, importLog, baseDataMap, countryId);
        // 档案+项目重复校验，并取得档案ID集合
        Set<Long> adjFileIds = getAdjFileBoId(dataList, importLog, baseDataMap, attributionTypeStr);
         // fileId->{salaryItemId->itemEntryData}
        Map<Long, Map<Long, DynamicObject>> itemEntryData = buildItemEntryByFileId(adjFileIds);
        // 数据有效性校验:校验生效日期要小于等于失效日期
        bsedDateValidate(dataList, importLog, baseDataMap, itemEntryData);
        // 构造调薪数据通用参数
        Map<String, Map<String, Object>> adjFileVMatchParams = buildAdjFileVMatchParams(dataList, importLog, baseDataMap, itemEntryData, attributionTypeStr);
        // 公共参数
        Map<String, Object> commonParams = createCommonParams();
        // 数据为空
        if (CollectionUtils.isEmpty(adjFileVMatchParams)) {
            // No row kept both a resolved file and a resolved item with non-zero ids, so there is
            // nothing to match against file versions or standard tables.
            return;
        }
        /* ----------匹配调薪档案版本---------- */
        PersonAdjHelper.matchAdjFileVersion(adjFileVMatchParams, commonParams);
        // 版本匹配结果校验
        Map<String, List<String>> msgResult = PersonAdjHelper.generateErrorMsg(adjFileVMatchParams,
                commonParams, "hcdm_applybill", 10, 10);
        // 写入异常
        writeErrorMsg(dataList, importLog, baseDataMap, itemEntryData, msgResult);
        // 查询人员档案快照数据
        Map<String, Map<String, Object>> personDataMap = PersonAdjHelper
                .queryPersonData(adjFileVMatchParams, commonParams);
        // 附加定薪调薪信息
        String attributionType = applyBillObj.getString("salaryadjrsn.attributiontype");
        // 单据调薪原因ID
        Long billSalaryAdjRsnId = applyBillObj.getLong("salaryadjrsn.id");
        // Rows without an entry-level reason, or whose reason had no known attribution type, fall
        // back to the bill's reason and its attribution type. Every row therefore carries one
        // before the latest salary data is queried.
        adjFileVMatchParams.forEach((key, dataMap) -> {
            // MapUtils.getLong returns null when the key is absent. That is the normal case for
            // rows whose reason buildAdjFileVMatchParams did not record.
            Long tempId = MapUtils.getLong(dataMap, "entsalaryadjrsn");
            // 如果无值
            if (tempId == null || tempId == 0) {
                // 调薪原因ID
                dataMap.put("entsalaryadjrsn", billSalaryAdjRsnId);
                // 调薪原因-归属类型
                dataMap.put("salaryadjrsn.attributiontype", attributionType);
                // 归属类型，用于校验调薪时薪等薪档是否必填
                dataMap.put("_attributionType", attributionType);
            }
        });
        // 查询最新的定薪调薪信息
        Map<String, Map<String, Object>> lastDecAdjSalary = PersonAdjHelper.queryLastDecAdjSalary(personDataMap, commonParams);

        // 处理金额字段的设值
        ApplyBillCommonHelper.calAmountFields(lastDecAdjSalary);
        // 调薪标准表匹配
        Map<String, Map<String, Object>> matchResult = PersonAdjHelper.matchStdTable(lastDecAdjSalary, commonParams);
        // 标准表没有上期数据，剔除异常
        Map<String, Map<String, Object>> removedMap = PersonAdjHelper.filterMsgByErrorCode(matchResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005),
                true);
        // removedMap holds the entries the helper filtered for ERROR_005. When any exist, their
        // messages are generated and written, so the error-row checks in the later steps pass over
        // those rows.
        if (!CollectionUtils.isEmpty(removedMap)) {
            // 生成异常
            Map<String, List<String>> removedResult =
                    PersonAdjHelper.generateErrorMsgByErrorCode(removedMap, commonParams,
                            "hcdm_applybill", ImmutableSet.of(PersonAdjBizMsg.ERROR_005));
            // 写入异常
            writeErrorMsg(dataList, importLog, baseDataMap, itemEntryData, removedResult);
        }
        // 计算
        Map<String, Map<String, Object>> calculateResult = PersonAdjHelper.calculate(matchResult, commonParams);
        // 无上期金额且未算出实调幅度时，取excel中的实调幅度
        fillActualRange(dataList, calculateResult);
        // 薪资项目有效性校验
        itemValidate(dataList, importLog, baseDataMap, itemEntryData, calculateResult);
        // 校验档案关联的任职是否废弃
        checkEmpposorgrelAvailable(dataList, importLog, baseDataMap, adjFileVMatchParams);
        // 标准表校验
        stdTableValidate(dataList, importLog, baseDataMap, itemEntryData, calculateResult);
        // 校验通过的行回写匹配结果到分录数据
        reSetApplyBillEntryData(dataList, importLog, baseDataMap, calculateResult, itemEntryData, applyBillEntryProp);
    }


    /**
     * Covers rows that have no previous amount. When the calculation produced an amount but no
     * actual range, the range typed in the spreadsheet is copied, as the raw string, into the
     * calculation result, and reSetApplyBillEntryData later writes it into the row. Example:
     * preamount null, amount 5000, actualrange null and spreadsheet actualrange "10" give valueMap
     * actualrange "10". A result with preamount 4000 is left unchanged.
     */
    private void fillActualRange(List<EntryImptBillData> dataList,
                                 Map<String, Map<String, Object>> calculateResult) {
        if (CollectionUtils.isEmpty(dataList) || CollectionUtils.isEmpty(calculateResult)) {
            return;
        }
        // Rows keyed by start index, the same string key the calculation result uses. When two
        // rows share an index, the first one is kept.
        Map<String, EntryImptBillData> billDataMap = dataList.stream()
                .collect(Collectors.toMap(item->String.valueOf(item.getStartIndex()), Function.identity(),
                        (first, second)->first));
        calculateResult.forEach((key, valueMap)->{
            EntryImptBillData billData = billDataMap.get(key);
            // Result entries with no matching import row are ignored.
            if (billData == null) {
                return;
            }
            BigDecimal amount = (BigDecimal) MapUtils.getObject(valueMap, "amount");
            BigDecimal preAmount = (BigDecimal) MapUtils.getObject(valueMap, "preamount");
            BigDecimal actualRange = (BigDecimal) MapUtils.getObject(valueMap, "actualrange");
            if (preAmount == null && amount != null && actualRange == null) {
                JSONObject entObject = billData.getData().getJSONObject("applybillent");
                if (entObject == null) {
                    return;
                }
                String excelActualRange = entObject.getString("actualrange");
                if (SWCStringUtils.isNotEmpty(excelActualRange)) {
                    valueMap.put("actualrange", excelActualRange);
                }
            }
        });
    }

    /**
     * Rejects rows whose matched file points to an employment relation (empposorgrel) flagged
     * isdeleted. The relation ids are read from the match parameter map. buildAdjFileVMatchParams
     * does not put them there, so they exist only where the version match added them. All ids are
     * fetched in one query, and each row is then checked through its start-index key.
     */
    private void checkEmpposorgrelAvailable(List<EntryImptBillData> dataList,
                                            ImportLog importLog,
                                            Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                            Map<String, Map<String, Object>> matchAdjFileMap) {
        if (matchAdjFileMap == null || matchAdjFileMap.size() == 0) {
            return;
        }
        logger.debug("checkEmpposorgrelAvailable satart matchAdjFileMap.size() = {}", matchAdjFileMap.size());
        Set<Long> empPosOrgIdSet = new HashSet<>(matchAdjFileMap.size());
        matchAdjFileMap.forEach((key, valueMap) -> {
            // A missing or zero id means there is no relation to check.
            Long empPosId = MapUtils.getLong(valueMap, "empposorgrel", 0L);
            if (empPosId != 0L) {
                empPosOrgIdSet.add(empPosId);
            }
        });
        if (CollectionUtils.isEmpty(empPosOrgIdSet)) {
            return;
        }
        logger.debug("checkEmpposorgrelAvailable empPosOrgIdSet.size = {}", empPosOrgIdSet.size());

        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
        DynamicObject[] dynamicObjects = empHelper.queryOriginalArray("id,isdeleted",
                new QFilter[]{new QFilter("id", "in", empPosOrgIdSet)});
        // When ids repeat, the first record is kept. Ids that the query does not return simply
        // find no record below.
        Map<Long, DynamicObject> empPosDataMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item->item.getLong("id"), Function.identity(),
                (first, second)->first));
        String messageTpl = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）档案关联的任职已废弃，请调整。",
                "ApplyBillEntryImportValidator_14", "swc-hcdm-formplugin");
        for (EntryImptBillData billData: dataList) {
            String unionId = String.valueOf(billData.getStartIndex());
            Map<String, Object> adjFileResult = matchAdjFileMap.get(unionId);
            if (CollectionUtils.isEmpty(adjFileResult)) {
                continue;
            }
            Long empPosOrgRelId = MapUtils.getLong(adjFileResult, "empposorgrel", 0L);
            DynamicObject empPosOrgObject = empPosDataMap.get(empPosOrgRelId);
            // Only an explicit isdeleted flag fails the row. A relation that the query did not
            // return passes.
            if(empPosOrgObject != null && empPosOrgObject.getBoolean("isdeleted")) {
                // 被废弃
                logger.debug("checkEmpposorgrelAvailable fail empPosOrgRelId = {} ", empPosOrgRelId);
                String empNumber = MapUtils.getString(adjFileResult, "employee.empnumber");
                String empName = MapUtils.getString(adjFileResult, "employee.name");
                String fileNumber = MapUtils.getString(adjFileResult, "adjfile.number");
                // The placeholders {0}, {1} and {2} receive the file number, the employee name and
                // the employee number, in that order.
                addErrorMsg(billData, importLog, MessageFormat.format(messageTpl, fileNumber, empName, empNumber));
            }
        }
    }


    /**
     * 校验最大行数
     *  @param dataList 导入件
     * @param importLog 导入log
     * @param attributionTypeStr
     */
    private boolean maxRowCheck(List<EntryImptBillData> dataList, ImportLog importLog,
                                String attributionTypeStr) {
        // Two limits are checked. Breaking either one marks every imported row and returns true,
        // which stops validation. Existing rows plus imported rows must not exceed getMaxRowNum,
        // and the distinct employee ids across existing and imported rows must not exceed
        // getMaxFileNum. Example with a row limit of 100: 95 existing entries plus 10 imported
        // rows give 105 > 100, so all 10 rows get the row-limit message.
        List<DynamicObject> applyBillEntList = new CopyOnWriteArrayList<>(applyBillEntColl);
        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        if (applyBillEntList.size() + dataList.size() > maxRowNum) {
            String errorMsg = null;
            // The attribution type only chooses between the adjustment and the fixing wording of
            // the row-limit message.
            if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionTypeStr)) {
                errorMsg = ResManager.loadKDString("调薪明细信息不能超过{0}行。",
                        "ApplyBillEntryImportValidator_15", "swc-hcdm-formplugin");
            } else {
                errorMsg = ResManager.loadKDString("定薪明细信息不能超过{0}行。",
                        "ApplyBillEntryImportValidator_16", "swc-hcdm-formplugin");
            }
            for (EntryImptBillData billData : dataList) {
                addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, maxRowNum));
            }
            return true;
        }
        // Zero employee ids on existing entries are skipped, so entries without an employee are
        // not counted as one.
        Set<Long> employeeIdSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(applyBillEntList)) {
            for (DynamicObject dynamicObject : applyBillEntList) {
                long employeeId = dynamicObject.getLong("employee.id");
                if (employeeId != 0L) {
                    employeeIdSet.add(employeeId);
                }
            }
        }
        // An imported row adds its employee id only if its JSON already holds one. Rows lacking
        // the entry object, the employee object or the id are skipped without a message.
        for (EntryImptBillData billData : dataList) {
            JSONObject data = billData.getData();
            if (data == null) {
                continue;
            }
            JSONObject entObjects = data.getJSONObject("applybillent");
            if (entObjects == null) {
                continue;
            }
            JSONObject employee = entObjects.getJSONObject("employee");
            if (employee == null) {
                continue;
            }
            Long employeeId = employee.getLong("id");
            if (employeeId != null && employeeId != 0L) {
                employeeIdSet.add(employeeId);
            }
        }
        int maxFileNum = ApplyBillPersonHelper.getMaxFileNum();
        // Duplicate ids collapse in the set, so several rows for the same employee count once.
        // Example with a limit of 50: 48 employees already on the bill plus 3 new ones in the
        // import give 51, which fails every row.
        if (employeeIdSet.size() > maxFileNum) {
            // 同一个单据中，定调薪档案数量超出范围
            for (EntryImptBillData billData : dataList) {
                addErrorMsg(billData, importLog, ResManager
                        .loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。",
                                "ApplyBillEntryImportValidator_49", "swc-hcdm-formplugin",
                        maxFileNum, maxRowNum));
            }
            return true;
        }
        return false;
    }

    /**
     * 人员+调薪档案校验
     *
     * @param dataList  导入数据
     * @param importLog importLog
     */
    private void employeeAndAdjFileCheck(List<EntryImptBillData> dataList, ImportLog importLog) {
        // Matches each row's employee number to adjustment files in three stages. It first
        // collects the numbers of rows not yet in error, then fetches all their files in one call
        // and groups them by employee number. Finally, for each row, it compares the number of
        // files found with the file number typed in the row.
        Set<String> empNumberSet = new HashSet<>(dataList.size());
        for (EntryImptBillData billData : dataList) {
            // The error row set is fetched again for every row. Every loop in this class does the
            // same, so messages added by earlier steps are always taken into account.
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            //如果已经存在错误，则不进行当前行人员合法性校验，也不加入校验集合
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // JSONObjectWrapper keeps the chain null-tolerant. A missing applybillent or employee
            // object yields a null number instead of an exception, and such rows are left for
            // later checks.
            String empNumber = new JSONObjectWrapper(billData.getData())
                    .getJSONObjectWrapper("applybillent")
                    .getJSONObjectWrapper("employee")
                    .getString("empnumber");
            if (SWCStringUtils.isNotEmpty(empNumber)) {
                empNumberSet.add(empNumber);
            }
        }
        // No usable numbers means nothing to match. Rows without a number are reported by the
        // required-field check instead.
        if (empNumberSet.size() == 0) {
            return;
        }
        String nullMatchAdjFileErrorMsg =
                ResManager.loadKDString("工号（{0}）：该人员未匹配到定调薪档案，请调整。",
                        "ApplyBillEntryImportValidator_17", "swc-hcdm-formplugin");
        // 查询出当前所有的定调薪档案
        DynamicObjectCollection adjFileColl = ApplyBillValidateHelper.getAdjFileInfoByEmpnumbers(empNumberSet);
        // When the query finds no file for anyone, every row not yet in error gets the no-file
        // message.
        if (adjFileColl == null || adjFileColl.size() == 0) {
            // 当前所有人均未匹配到定调薪档案
            for (EntryImptBillData billData : dataList) {
                Set<Integer> errorRowSet = getErrorRowSet(importLog);
                //如果已经存在错误，则不进行当前行人员合法性校验，也不加入校验集合
                if (errorRowSet.contains(billData.getStartIndex())) {
                    continue;
                }
                String empNumber =
                        new JSONObjectWrapper(billData.getData())
                                .getJSONObjectWrapper("applybillent")
                                .getJSONObjectWrapper("employee")
                                .getString("empnumber");
                addErrorMsg(billData, importLog, MessageFormat.format(nullMatchAdjFileErrorMsg, empNumber));
            }
            return;
        }
        // 工号:List<档案>
        Map<String, List<DynamicObject>> empNumberToAdjFileMap = adjFileColl.stream().collect(
                Collectors.groupingBy(adjFile -> adjFile.getString("employee.empnumber")));
        // Per row: no file gives an error. With one file, a typed number must equal that file's
        // number, and an empty number is accepted. With several files, a number is required and
        // must match one of them; the matched file's employee id and boid are then written into
        // the row's employee JSON.
        for (EntryImptBillData billData : dataList) {
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            //如果已经存在错误，则不进行当前行人员合法性校验，也不加入校验集合
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            JSONObjectWrapper entWrapper =
                    new JSONObjectWrapper(billData.getData())
                            .getJSONObjectWrapper("applybillent");
            String empNumber =
                    entWrapper
                            .getJSONObjectWrapper("employee")
                            .getString("empnumber");
            String adjFileNumber = null;
            // currentJSONObject() is null when the row has no adjfile object. adjFileNumber then
            // stays null and is treated as not filled.
            if (entWrapper.getJSONObjectWrapper("adjfile").currentJSONObject() != null) {
                adjFileNumber = entWrapper.getJSONObjectWrapper("adjfile").getString("number");
            }
            List<DynamicObject> adjFileList = empNumberToAdjFileMap.get(empNumber);
            if (adjFileList == null || adjFileList.size() == 0) {
                addErrorMsg(billData, importLog, MessageFormat.format(nullMatchAdjFileErrorMsg, empNumber));
            } else if (adjFileList.size() == 1) {
                // 当前用户的定调薪档案只存在一个
                if (SWCStringUtils.isEmpty(adjFileNumber)) {
                    // 没有填写档案编号
                    continue;
                }
                // 档案编号存在
                DynamicObject adjFile = adjFileList.get(0);
                // The single file's number is compared as text with the typed value, e.g. typed
                // F02 against the matched F01 fails.
                String matchAdjFileNumber = adjFile.getString("number");
                if (!SWCStringUtils.equals(adjFileNumber, matchAdjFileNumber)) {
                    String errorMsg = ResManager.loadKDString("工号（{0}）匹配的定调薪档案（{1}）与填写的定调薪档案（{2}）不匹配，请调整。",
                                    "ApplyBillEntryImportValidator_18", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber,
                            matchAdjFileNumber, adjFileNumber));
                }
            } else {
                // 存在多份档案
                if (SWCStringUtils.isEmpty(adjFileNumber)) {
                    // 没有输入档案编号
                    String errorMsg = ResManager.loadKDString("工号（{0}）匹配到多个定调薪档案，请调整。",
                            "ApplyBillEntryImportValidator_19", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber));
                    continue;
                }
                // 按输入的档案编号匹配档案
                Map<String, DynamicObject> adjFileNumberToAdjFileMap = adjFileList.stream().collect(
                        Collectors.toMap(adjFile -> adjFile.getString("number"), adjFile -> adjFile));
                // The typed number picks one of the employee's files by exact number.
                DynamicObject matchAdjFile = adjFileNumberToAdjFileMap.get(adjFileNumber);
                if (SWCObjectUtils.isEmpty(matchAdjFile)) {
                    String errorMsg = ResManager.loadKDString("工号（{0}）关联的定调薪档案与填写的定调薪档案（{1}）不匹配，请调整。",
                            "ApplyBillEntryImportValidator_20", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber, adjFileNumber));
                } else {
                    JSONObject excelEmployeeObj = entWrapper.getJSONObjectWrapper("employee").currentJSONObject();
                    // 匹配到定调薪档案设置人员的boid
                    if (excelEmployeeObj != null) {
                        // 人员boid
                        Long matchEmployeeBoid = matchAdjFile.getLong("employee.boid");
                        // Only this branch writes ids into the row. For an employee with a single
                        // file, the employee JSON keeps what the import put there.
                        excelEmployeeObj.put("boid", matchEmployeeBoid);
                        // 人员id
                        long matchEmployeeId = matchAdjFile.getLong("employee.id");
                        excelEmployeeObj.put("id", matchEmployeeId);
                    }
                }
            }
        }
    }
    
    /**
     * 抛出所有行(校验结果)错误消息
     *
     * @param dataList  导入数据
     * @param importLog import log
     */
    private void writeErrorMsg(List<EntryImptBillData> dataList, ImportLog importLog,
                               Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                               Map<Long, Map<Long, DynamicObject>> itemEntryData,
                               Map<String, List<String>> msgResult) {
        // Writes the messages produced by PersonAdjHelper back to the import rows. For each row
        // not yet in error, its start-index key selects a message list, and all of that list's
        // messages are joined with the platform line separator into one log entry. Rows with no
        // list, or an empty one, are untouched.
        if (msgResult == null || msgResult.size() == 0) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则跳过该行
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String unionId = String.valueOf(billData.getStartIndex());
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            List<String> errorMsgList = msgResult.get(unionId);
            if (errorMsgList == null || errorMsgList.size() == 0) {
                continue;
            }
            addErrorMsg(billData, importLog, errorMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
        }
    }
    /**
     * 构造调薪数据通用参数
     *
     * @param dataList
     * @param baseDataMap
     * @param importLog
     * @param attributionTypeStr
     * @param itemEntryData
     * @return Map<String, Object>
     */
    private Map<String, Map<String, Object>> buildAdjFileVMatchParams(List<EntryImptBillData> dataList,
                                                           ImportLog importLog,
                                                           Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                                           Map<Long, Map<Long, DynamicObject>> itemEntryData,
                                                           String attributionTypeStr) {
        // Builds one parameter map per row for the version match, keyed by start index and kept in
        // row order by the LinkedHashMap. A row is included only if it is not yet in error and
        // both its file and its item resolve to records with non-zero ids. Dates come from
        // getDateFromExcel, with the bill's effective date and the system maximum end date as
        // defaults. Currency, grade, rank, amounts and range are added only when present.
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");
        // 单据计薪生效日期
        Date billEffectiveDate = applyBillObj.getDate("effectivedate");
        // 最大生效、失效时间
        Date maxBsled = TimelineServiceHelper.getSysMaxEffEndDate();
        Map<String, List<DynamicObject>> currencyDataMap = baseDataMap.get("currency");
        // 拿到薪酬调整原因对应的归属类型
        Map<Long, String> entSalaryAdjRsnAttrTypeMap = queryEntSalaryAdjRsnAttrTypeMap(dataList);
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则不生成该行数据
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            JSONObjectWrapper billEntWrapper = new JSONObjectWrapper(billData.getData())
                    .getJSONObjectWrapper("applybillent");
            String unionId = String.valueOf(billData.getStartIndex());
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            // 档案信息
            String adjFileVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "adjfile", false);
            List<DynamicObject> adjFileDys = adjFileDataMap.get(adjFileVal);
            // 定薪项目信息
            String itemVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "standarditem", false);
            List<DynamicObject> itemDys = itemDataMap.get(itemVal);
            // 不存在
            if (adjFileDys == null || adjFileDys.isEmpty()) {
                continue;
            }
            if (itemDys == null || itemDys.isEmpty()) {
                continue;
            }
            // Only the first record for an imported value is used; further records with the same
            // value are ignored.
            DynamicObject fileObj = adjFileDys.get(0);
            DynamicObject itemObj = itemDys.get(0);
            // 不存在
            if (SWCObjectUtils.isEmpty(fileObj) || SWCObjectUtils.isEmpty(itemObj)) {
                continue;
            }
            // A zero id is treated like a missing record, and the row produces no parameters.
            Long fileId = fileObj.getLong("id");
            if (fileId == null || fileId == 0) {
                // 档案不存在
                continue;
            }
            Long itemId = itemObj.getLong("id");
            if (itemId == null || itemId == 0) {
                continue;
            }
            // 定调薪分录行
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryData);
            // 生效日期
            Date entBsed = getDateFromExcel(entryRowObject, "startdate", billEffectiveDate, billData);
            // 失效日期
            Date entBsled = getDateFromExcel(entryRowObject, "enddate", maxBsled, billData);
            Map<String, Object> temMap = new HashMap<>(16);
            // _excelStartIndex keeps the row's start index inside the parameter map as well as in
            // its key.
            temMap.put("_excelStartIndex", billData.getStartIndex());
            temMap.put("seq", billData.getSeq());
            // 档案id
            temMap.put("adjfile", fileId);
            // 定薪项目ID
            temMap.put("standarditem", itemId);
            // 生效日期
            temMap.put("startdate", entBsed);
            // 失效日期
            temMap.put("enddate", entBsled);
            // 档案编号，异常信息显示使用
            temMap.put("adjfile.number", fileObj.getString("number"));
            // 员工姓名，异常信息显示使用
            temMap.put("employee.name", fileObj.get("employee.name"));
            // 工号，异常信息显示使用
            temMap.put("employee.empnumber", fileObj.get("employee.empnumber"));
            // 薪酬项目名称
            temMap.put("standarditem.name", itemObj.getString("name"));

            // 金额币别
            String currencyVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "currency", false);
            // The currency id is added only when the row names a currency that resolved in
            // baseDataMap; otherwise the key is absent.
            if (SWCStringUtils.isNotEmpty(currencyVal) && currencyDataMap != null) {
                List<DynamicObject> currencyObjList = currencyDataMap.get(currencyVal);
                if (currencyObjList != null && currencyObjList.size() > 0) {
                    temMap.put("currency", currencyObjList.get(0).getLong("id"));
                }
            }
            // 薪等
            Long gradeId = billEntWrapper
                    .getJSONObjectWrapper("salarygrade").getLong("id");
            // Grade and rank come from the id inside the row's JSON object. Without an id, the key
            // is left out.
            if (gradeId != null) {
                temMap.put("salarygrade", gradeId);
            }
            // 薪档
            Long rankId = billEntWrapper
                    .getJSONObjectWrapper("salaryrank").getLong("id");
            if (rankId != null) {
                temMap.put("salaryrank", rankId);
            }
            // 金额
            String excelAmount = billEntWrapper.getString("amount");
            if (SWCStringUtils.isNotEmpty(excelAmount)) {
                // Amounts are parsed from the spreadsheet text. For example, "1200.50" becomes
                // BigDecimal 1200.50 with its scale kept.
                temMap.put("amount", new BigDecimal(excelAmount));
            }
            // 员工ID
            temMap.put("employee", billEntWrapper
                    .getJSONObjectWrapper("employee").getLong("id"));
            // 实际金额
            String excelActualAmount = billEntWrapper.getString("actualamount");
            if (SWCStringUtils.isNotEmpty(excelActualAmount)) {
                temMap.put("actualamount", new BigDecimal(excelActualAmount));
            }
            // 实调幅度
            String excelActualRange = billEntWrapper.getString("actualrange");
            if (SWCStringUtils.isNotEmpty(excelActualRange)) {
                temMap.put("actualrange",
                        new BigDecimal(excelActualRange));
            }
            // 调薪操作类型用于校验薪等、薪档必填
            temMap.put("_operateName", ResManager.loadKDString("导入",
                    "ApplyBillEntryImportValidator_21",
                    "swc-hcdm-formplugin"));
            // Defaults to the bill's attribution type. It is overwritten below when the row's own
            // adjustment reason has a known attribution type.
            temMap.put("_attributionType", attributionTypeStr);

            // 这里需要设置归属类型，后续步骤重用
            Long entSalaryAdjRsnId = billEntWrapper.getJSONObjectWrapper
                    ("entsalaryadjrsn").getLong("id");
            // A row reason whose attribution type was not found is not recorded at all, so the
            // fallback in entryImportValidate later gives that row the bill's reason. Example: row
            // reason 7 mapped to type "A" sets entsalaryadjrsn to 7 and both type keys to "A".
            if (entSalaryAdjRsnId != null && entSalaryAdjRsnId != 0) {
                String entAttrType = entSalaryAdjRsnAttrTypeMap.get(entSalaryAdjRsnId);
                if (SWCStringUtils.isNotEmpty(entAttrType)) {
                    temMap.put("entsalaryadjrsn", entSalaryAdjRsnId);
                    temMap.put("salaryadjrsn.attributiontype", entAttrType);
                    temMap.put("_attributionType", entAttrType);
                }
            }
            result.put(unionId, temMap);
        }
        return result;
    }

    /**
     * 查询出 薪酬调整原因id-薪酬调整原因归属类型map
     *
     * @param dataList
     * @return Map<Long, String>
     */
    private Map<Long, String> queryEntSalaryAdjRsnAttrTypeMap(List<EntryImptBillData> dataList) {
        // Collects the distinct non-zero reason ids from all rows, including rows already in
        // error. It then queries hsbs_salaryadjustrsn once for id and attributiontype and maps
        // each id to its type, keeping the first record when ids repeat. The result is an empty
        // map when no ids are found or the query returns nothing.
        Set<Long> typeIds = new HashSet<>(16);
        for (EntryImptBillData billData : dataList) {
            JSONObject entryData = billData.getData().getJSONObject("applybillent");
            if (entryData == null) {
                continue;
            }
            JSONObject entSalaryAdjRsn = entryData.getJSONObject("entsalaryadjrsn");
            if (entSalaryAdjRsn == null) {
                continue;
            }
            Long typeId = entSalaryAdjRsn.getLong("id");
            if (typeId != null && typeId != 0) {
                typeIds.add(typeId);
            }
        }
        if (typeIds.isEmpty()) {
            return Collections.emptyMap();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryadjustrsn");
        DynamicObject[] objects =
                helper.queryOriginalArray("id,attributiontype", new QFilter[] {new QFilter("id", "in", typeIds)});
        if (objects == null || objects.length == 0) {
            return Collections.emptyMap();
        }
        return Arrays.stream(objects)
                .collect(Collectors.toMap(item -> item.getLong("id"),
                        item -> item.getString("attributiontype"), (first, second) -> first));
    }

    /**
     * 调薪计算公共参数
     *
     * @return Map<String, Object>
     */
    private Map<String, Object> createCommonParams() {
        // 公共参数
        Map<String, Object> commonParams = new HashMap<>(16);
        // Parameters shared by every PersonAdjHelper call in one validation run: the base entity
        // hcdm_applybill, the fields a row may fill itself, the exchange table, rate date and
        // billing currency from the bill header, the apply-bill application scope and the
        // operation name.
        commonParams.put("baseEntityId", "hcdm_applybill");
        // Names the entry fields that a row may supply itself, passed on to the helpers.
        commonParams.put("userFilledFields", ImmutableSet.of("salarygrade", "salaryrank", "amount", "currency"));
        // 汇率表ID
        commonParams.put("excTableId", applyBillObj.getLong("exctable.id"));
        // 调薪标准表汇率日期:计薪币种与标准表币种不一致时进行换算时，决定取哪天的汇率值
        commonParams.put("rateDate", applyBillObj.getDate("exchangeratedate"));
        // 获取该单据上的计薪币种
        commonParams.put("currencyId", applyBillObj.getLong("billcurrency.id"));

        // 设置应用范围为调薪申请单
        commonParams.put("appScope", StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode());
        // 操作名称
        commonParams.put("opName", ResManager.loadKDString("导入",
                "ApplyBillEntryImportValidator_21", "swc-hcdm-formplugin"));
        return commonParams;
    }

    /**
     * 匹配标准数据后重新设置 定调薪申请单 分录信息
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     * @param matchStdTableResult
     * @param itemEntryData
     * @param applyBillEntryProp
     */
    private void reSetApplyBillEntryData(List<EntryImptBillData> dataList, ImportLog importLog,
                                         Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                         Map<String, Map<String, Object>> matchStdTableResult,
                                         Map<Long, Map<Long, DynamicObject>> itemEntryData,
                                         DataEntityPropertyCollection applyBillEntryProp) {
        // Final step. For each row still free of errors and present in the calculation result, it
        // copies the calculated values into the row JSON. It then sets defaults: the system
        // maximum end date when enddate is absent, the bill's adjustment scheme when
        // entsalaryadjscm is absent, and isinpermscope set to true. Rows that failed any earlier
        // check are never written to.
        if (MapUtils.isEmpty(matchStdTableResult)) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则跳过该行
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String unionId = String.valueOf(billData.getStartIndex());
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            // 标准表比较结果数据
            Map<String, Object> stdTableMap = matchStdTableResult.get(unionId);
            if (MapUtils.isEmpty(stdTableMap)) {
                continue;
            }

            // Calculated values are applied first, so the defaults below only fill what neither
            // the spreadsheet nor the calculation provided.
            matchApplyBillEntryData(applyBillEntryProp, stdTableMap, billData);
            JSONObject applyBillEnt = billData.getData()
                    .getJSONObject("applybillent");
            // 结束时间设置最大时间
            if (applyBillEnt.get("enddate") == null) {
                // Applies only when the key is absent or null. A value present in the JSON is
                // kept.
                applyBillEnt.put("enddate", SWCDateTimeUtils.getMaxBsled());
            }
            if (applyBillEnt.get("entsalaryadjscm") == null) {
                // The value was just found to be null, so this lookup yields null and a new object
                // carrying the bill's scheme id is built.
                JSONObject json = applyBillEnt.getJSONObject("entsalaryadjscm");
                if (json == null) {
                    json = new JSONObject();
                }
                json.put("id", applyBillObj.getLong("salaryadjscm.id"));
                applyBillEnt.put("entsalaryadjscm", json);
            }
            // 是否有权查看
            applyBillEnt.put(
                    "isinpermscope", true);
        }
    }

    /**
     * 校验基础资料是否存在，不存在或状态无效时提示
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     * @param applyBillEntryProp
     */
    public void checkBaseDataExist(List<EntryImptBillData> dataList, ImportLog importLog,
                                         Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                         DataEntityPropertyCollection applyBillEntryProp) {
        // For every base data or multi base data column present in a row, reports the field when
        // its imported value found no record in baseDataMap. Fields with no loaded data, empty
        // values and rows already in error are skipped. A single row can therefore collect one
        // message per unresolved field.
        String errorMsg = ResManager.loadKDString("%s属性值不存在或者状态无效，请检查。",
                "ApplyBillEntryImportValidator_23", "swc-hcdm-formplugin");
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则跳过该行
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            Set<String> propKeySet = billData.getData()
                    .getJSONObject("applybillent").keySet();
            for (String propKey : propKeySet) {
                Object property = applyBillEntryProp.get(propKey);
                // Columns that are not base data are not checked here. Keys without a matching
                // property make get return null, which fails both instanceof tests, so they are
                // skipped as well.
                if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                    continue;
                }
                Map<String, List<DynamicObject>> dataMap = baseDataMap.get(propKey);
                if (dataMap == null || dataMap.size() == 0) {
                    continue;
                }
                boolean isMulBaseData = property instanceof MulBasedataProp;
                // isMulBaseData tells the helper how to read the column. The resulting string is
                // the key into this field's dataMap.
                String imptVal = ApplyBillValidateHelper
                        .getBaseDataImptAttrStr(billData, propKey, isMulBaseData);
                if (SWCStringUtils.isEmpty(imptVal)) {
                    continue;
                }
                String fieldName = null;
                if (isMulBaseData) {
                    fieldName = ((MulBasedataProp) property).getDisplayName().getLocaleValue();
                } else {
                    fieldName =
                            ((BasedataProp) property).getDisplayName().getLocaleValue();
                }
                List<DynamicObject> baseDataList = dataMap.get(imptVal);
                if (baseDataList == null || baseDataList.size() == 0) {
                    addErrorMsg(billData, importLog, String.format(errorMsg, fieldName));
                }
            }
        }
    }

    /**
     * Writes each calculated value whose key is an entry property into the row's applybillent
     * JSON, in the shape the import expects. Base data becomes {id}, multi base data an array of
     * {id}, combo values the item's display name, and anything else is written as is. Spreadsheet
     * values win for amount and frequency, and an existing multi base data array is kept.
     */
    private void matchApplyBillEntryData(DataEntityPropertyCollection applyBillEntryProp,
                                         Map<String, Object> stdTableMap,
                                         EntryImptBillData billData) {
        // 动态属性集合
        for (Map.Entry<String, Object> entry : stdTableMap.entrySet()) {
            String fieldKey = entry.getKey();
            DynamicProperty property = (DynamicProperty) applyBillEntryProp.get(fieldKey);
            // Result keys that are not entry properties are skipped.
            if (property == null) {
                continue;
            }
            JSONObject applyBillEnt = billData.getData().getJSONObject("applybillent");
            // excel中已填写金额时不覆盖
            if (SWCStringUtils.equals(fieldKey, "amount")) {
                // A non-empty amount typed in the spreadsheet is kept, and the calculated amount
                // is dropped for this row.
                String excelAmount = applyBillEnt.getString("amount");
                if (SWCStringUtils.isNotEmpty(excelAmount)) {
                    continue;
                }
            }
            Object valObj = stdTableMap.get(fieldKey);
            if (property instanceof BasedataProp) {
                if (SWCStringUtils.equals(fieldKey, "frequency")) {
                    // 先判断原来excel表中是否存在频度字段
                    String frequencyVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(
                            billData, "frequency", false);
                    if (SWCStringUtils.isNotEmpty(frequencyVal)) {
                        continue;
                    }
                }
                // An existing object is reused, so attributes the import already set on it stay
                // and only id is replaced. Example: Integer 12 and String "12" both become id 12L.
                // Other value types leave the object's id as it was.
                JSONObject json = applyBillEnt.getJSONObject(fieldKey);
                if (json == null) {
                    json = new JSONObject();
                }
                if (valObj instanceof String) {
                    json.put("id", Long.valueOf((String) valObj));
                } else if (valObj instanceof Long) {
                    json.put("id", (Long) valObj);
                } else if (valObj instanceof Integer) {
                    json.put("id", Long.valueOf(String.valueOf((Integer) valObj)));
                }
                applyBillEnt.put(fieldKey, json);
            } else if (property instanceof MulBasedataProp) {
                // An array already in the row means the spreadsheet supplied the values, so the
                // calculated ones are not applied.
                JSONArray dataArray = applyBillEnt.getJSONArray(fieldKey);
                if (dataArray != null) {
                    continue;
                }
                if (valObj instanceof List) {
                    // A List is parsed through its text form. For example, [3, 5] becomes ids 3
                    // and 5 and is written as [{"id":3},{"id":5}].
                    dataArray = JSONArray.parseArray(String.valueOf(valObj));
                } else if (valObj instanceof String) {
                    dataArray = JSONArray.parseArray((String) valObj);
                } else {
                    continue;
                }
                JSONArray allDataArray = new JSONArray();
                for (int index = 0; index < dataArray.size(); index++) {
                    Long dataVal = dataArray.getLong(index);
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("id", dataVal);
                    allDataArray.add(dataObj);
                }
                applyBillEnt.put(fieldKey, allDataArray);
            } else if (property instanceof ComboProp) {
                // Calculated combo values are stored codes. They are mapped back to display names,
                // the form mustInputFieldCheck accepts for combo columns. A code with no matching
                // item is written as null.
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                Map<String, String> valueToName = new HashMap<>(comboItems.size());
                for (ValueMapItem comboItem : comboItems) {
                    valueToName.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                }
                applyBillEnt.put(fieldKey, valueToName.get(String.valueOf(valObj)));
            } else {
                applyBillEnt.put(fieldKey, valObj);
            }
        }
    }

    /**
     * 生效日期<=失效日期的校验
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     * @param itemEntryData
     */
    private void bsedDateValidate(List<EntryImptBillData> dataList, ImportLog importLog,
                                  Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                  Map<Long, Map<Long, DynamicObject>> itemEntryData) {
        // Checks per row that the effective date is not after the end date. Dates are resolved as
        // in buildAdjFileVMatchParams: the spreadsheet first, then the existing entry for the same
        // file and item, then the bill effective date or the system maximum. A first pass collects
        // file boid to item ids for rows that resolve, and serves only to stop early when there
        // are none. A date that fails to parse throws from getDateFromExcel and ends the whole
        // validation.
        String dateFormatMsg =
                ResManager.loadKDString("工号%s：生效日期格式填写有误，请填写正确的格式。",
                        "ApplyBillEntryImportValidator_24", "swc-hcdm-formplugin");
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        Map<Long, Set<Long>> fileBoidToItemIdMap = new HashMap<>(16);
        // 最大生效、失效时间
        Date maxBsled = TimelineServiceHelper.getSysMaxEffEndDate();
        // 单据计薪生效日期
        Date billEffectiveDate = applyBillObj.getDate("effectivedate");
        // First pass: only rows whose file, item and both dates resolve are counted.
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则该行不做校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // 档案信息
            String fileVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "adjfile", false);
            // 定薪项目信息
            String itemVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "standarditem", false);
            DynamicObject fileObj = getFirstBaseData(adjFileDataMap, fileVal);
            DynamicObject itemObj = getFirstBaseData(itemDataMap, itemVal);
            // 定调薪分录行
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryData);
            // 生效日期
            Date entBsed = getDateFromExcel(entryRowObject, "startdate", billEffectiveDate, billData);
            // 失效日期
            Date entBsled = getDateFromExcel(entryRowObject, "enddate", maxBsled, billData);
            if (entBsed == null || entBsled == null || fileObj == null || itemObj == null) {
                continue;
            }
            Set<Long> itemSet =
                    fileBoidToItemIdMap.computeIfAbsent(fileObj.getLong("boid"), v -> new HashSet<>(16));
            itemSet.add(itemObj.getLong("id"));
        }
        // 定调薪档案无有效的行，无需校验
        if (MapUtils.isEmpty(fileBoidToItemIdMap)) {
            return;
        }
        // Second pass: every row not yet in error is checked and reported individually.
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则该行不做校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // 档案编号
            String fileVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "adjfile", false);
            DynamicObject fileObj = getFirstBaseData(adjFileDataMap, fileVal);
            // 薪酬项目编号
            String itemVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "standarditem", false);
            DynamicObject itemObj = getFirstBaseData(itemDataMap, itemVal);
            // 定调薪分录行
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryData);
            // 生效日期
            Date entBsed = getDateFromExcel(entryRowObject, "startdate", billEffectiveDate, billData);
            // 失效日期
            Date entBsled = getDateFromExcel(entryRowObject, "enddate", maxBsled, billData);

            // The wrapper starts at the entry object here, so only the employee level can be
            // missing.
            String empNum = new JSONObjectWrapper(billData.getData().getJSONObject("applybillent")).getJSONObjectWrapper("employee").getString("empnumber");
            // getDateFromExcel falls back to the bill's effective date. A null start date
            // therefore occurs only when no source supplies one and the bill has no effective date
            // either.
            if (entBsed == null) {
                String errorMsg = String.format(Locale.ROOT, dateFormatMsg, empNum);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }
            String formatEntBsed = SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd");
            String formatEntBsled = SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd");
            // 生效日期>失效日期判断
            if (entBsled.compareTo(entBsed) < 0) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。",
                                "ApplyBillEntryImportValidator_25", "swc-hcdm-opplugin"), empNum, formatEntBsed, formatEntBsled);
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * 校验“员工定调薪档案和频度的国家/地区”和“计薪国家/地区”是否一致
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     * @param countryId
     */
    private void countryValidate(List<EntryImptBillData> dataList, ImportLog importLog,
                                 Map<String, Map<String, List<DynamicObject>>> baseDataMap, String countryId) {
        // Rows must share the bill's country. The matched file's country, when set, must equal
        // countryId. When the batch has a frequency column, the named frequency must have at least
        // one record with no country or with the bill's country. Frequencies come from
        // baseDataMap, regrouped by their import attribute value. A file mismatch reports only the
        // file message and skips the frequency check for that row.
        String frequencyMsg =
                ResManager.loadKDString("工号%s：当前频度所属国家/地区与员工定调薪申请单基本信息中国家/地区不一致，请调整。",
                        "ApplyBillEntryImportValidator_26", "swc-hcdm-formplugin");
        String adjFileMsg =
                ResManager.loadKDString("工号%s：当前员工定调薪档案管理属地与员工定调薪申请单基本信息中国家/地区不一致，请调整。",
                        "ApplyBillEntryImportValidator_27", "swc-hcdm-formplugin");
        // 获取频度列对应的值
        EntryImptBillData firstBillData = dataList.get(0);
        // 频度字段是否需要校验
        boolean frequencyNeedValidate = firstBillData
                .getData().getJSONObject("applybillent").keySet().contains("frequency");

        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        // 频度数据
        Map<String, List<DynamicObject>> nameToFrequencyMap = Maps.newHashMapWithExpectedSize(16);
        // 频度名称集合
        Set<String> names = Sets.newHashSetWithExpectedSize(16);
        if (frequencyNeedValidate) {
            for (EntryImptBillData billData : dataList) {
                String val = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "frequency", false);
                if (SWCStringUtils.isNotEmpty(val)) {
                    names.add(val);
                }
            }
            if (!CollectionUtils.isEmpty(names)) {
                // 按名称从已加载的基础资料中取频度，不查询数据库
                List<DynamicObject> frequencyList = new ArrayList<>(10);
                Map<String, List<DynamicObject>> frequencyDataMap = baseDataMap
                        .get("frequency");
                if (frequencyDataMap != null && frequencyDataMap.size() > 0) {
                    for (String frequencyVal : names) {
                        List<DynamicObject> frequencyObjList = frequencyDataMap.get(frequencyVal);
                        if (frequencyObjList != null && frequencyObjList.size() > 0) {
                            frequencyList.addAll(frequencyObjList);
                        }
                    }
                }
                // The attribute used for the first row's frequency column decides how records are
                // regrouped, so rows can look frequencies up by their imported value.
                String imptAttr = ApplyBillValidateHelper
                        .getImportAttr(dataList.get(0), "frequency", false);
                for (DynamicObject frequencyObj : frequencyList) {
                    // 根据频度的导入属性作为key归档
                    String val = frequencyObj.getString(imptAttr);
                    if (SWCStringUtils.isEmpty(val)) {
                        continue;
                    }
                    // Records sharing an attribute value end up in one list, and each list may
                    // hold several frequencies.
                    List<DynamicObject> valList = nameToFrequencyMap.get(val);
                    if (valList == null) {
                        valList = new ArrayList<>(frequencyList.size());
                    }
                    valList.add(frequencyObj);
                    nameToFrequencyMap.put(val, valList);
                }
            }
        }
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则该行不做校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // 工号
            String empNum = new JSONObjectWrapper(billData.getData()
                    .getJSONObject("applybillent"))
                    .getJSONObjectWrapper("employee")
                    .getString("empnumber");
            String fileVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "adjfile", false);
            DynamicObject fileObj = adjFileDataMap.get(fileVal).get(0);
            // A file without a country is not compared. The ids are compared as text, e.g.
            // countryId "1001" against String.valueOf(1001L).
            if (ObjectUtils.isNotEmpty(fileObj) && ObjectUtils.isNotEmpty(fileObj.get("country"))
                    && !countryId.equals(String.valueOf(fileObj.getLong("country.id")))) {
                String errorMsg = String.format(Locale.ROOT, adjFileMsg, empNum);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }
            // 频度是否需要校验
            if (frequencyNeedValidate) {
                String frequency = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "frequency", false);
                // A frequency value that found no record is not reported here; checkBaseDataExist
                // has already dealt with unresolved values.
                if (StringUtils.isNotBlank(frequency) && nameToFrequencyMap != null && !CollectionUtils.isEmpty(nameToFrequencyMap.get(frequency))) {
                    List<DynamicObject> dyObjs = nameToFrequencyMap.get(frequency);
                    if (!isMatchFrequency(frequency, countryId, dyObjs)) {
                        addErrorMsg(billData, importLog, String.format(Locale.ROOT, frequencyMsg, empNum));
                    }
                }
            }
        }
    }

    /**
     * Returns true when any record in the list has no country, or has countryId as its country.
     * Example: records with countries 1001 and none, checked against bill country 2002, match
     * through the record without a country.
     */
    private boolean isMatchFrequency(String frequency, String countryId, List<DynamicObject> dyObjs) {
        boolean isMatch = false;
        // 1.国家地区为空
        // 2.国家地区不为空，但是值等于
        List<DynamicObject> matchList = dyObjs.stream().filter(obj -> ObjectUtils.isEmpty(obj.get("country"))
                || (ObjectUtils.isNotEmpty(obj.get("country")) && countryId
                        .equals(String.valueOf(obj.getLong("country.id"))))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(matchList)) {
            isMatch = true;
        }
        return isMatch;
    }

    /**
     * 标准表校验，对计算结果数据进行处理
     *
     * @param dataList
     * @param importLog
     * @param baseDataMap
     * @param itemEntryData
     * @param calculateResult
     * @return Map<String, Map<String, Object>>
     */
    private Map<String, Map<String, Object>> stdTableValidate(List<EntryImptBillData> dataList, ImportLog importLog,
                                                              Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                                              Map<Long, Map<Long, DynamicObject>> itemEntryData,
                                                            Map<String, Map<String, Object>> calculateResult) {
        // Checks each surviving row against its standard table match: ERROR_010 from the
        // calculation, the match type rules, grade and rank ranges, and whether an amount is
        // required. Data needed by every row is gathered in batch before the per-row loop: rank
        // usage per table and item, names of schemes, structures and tables, and grade and rank
        // entities per table. Results go only to the import log, and calculateResult is returned
        // unchanged.
        if (calculateResult == null || calculateResult.size() == 0) {
            logger.info("ApplyBillEntryImportValidator.stdTableValidate() match result is empty ");
            return null;
        }
        logger.info("ApplyBillEntryImportValidator.stdTableValidate() resultMap size:{}", calculateResult.size());
        // Rows still free of errors, keyed by start index. An empty map means nothing is left to
        // check.
        Map<String, EntryImptBillData> importBillDataMap = collectNeedValidatorData(dataList, importLog);
        if (MapUtils.isEmpty(importBillDataMap)) {
            return calculateResult;
        }
        IStdTableSpiService salaryStdService = new StdTableSpiServiceImpl();
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        // 采集薪酬项目是否启用薪档的查询参数
        List<StdItemUseRankParam> stdItemUseRankParamList = new ArrayList<>(calculateResult.size());
        // 采集标准表id
        Set<Long> stdTableVIds = new HashSet<>(16);
        // 采集薪酬体系id
        Set<Long> stdScmVIdSet = new HashSet<>(16);
        // 采集薪资结构id
        Set<Long> salaryStructureIdSet = new HashSet<>(calculateResult.size());
        collectStdTableValidatorParam(calculateResult, stdItemUseRankParamList, stdTableVIds, stdScmVIdSet,
                salaryStructureIdSet);

        // 查询薪酬项目是否启用的薪档
        List<StdItemUseRankResult> stdItemUseRankResultList = salaryStdService.getStdItemUseRankIds(stdItemUseRankParamList);
        // Without rank usage results, the check is skipped for every row.
        if (stdItemUseRankResultList == null) {
            return calculateResult;
        }

        // 查询薪酬体系、薪酬结构、标准表名称
        Map<Long, String> stdScmIdToNameMap = getEntityIdNameMap(stdScmVIdSet, "hcdm_stdscm");
        Map<Long, String> structIdToNameMap = getEntityIdNameMap(salaryStructureIdSet, "hcdm_salaystructure");
        Map<Long, String> stdTableIdToNameMap = getEntityIdNameMap(stdTableVIds, "hcdm_salarystandard");
        //查询标准表项目是否启用薪档
        Map<Long, Map<Long, Boolean>> stdItemIsUseRankMap = DecAdjCommonImportHelper.collectStdTableItemUseRankMap(calculateResult);
        // 标准表+薪酬项目 -> 启用的薪档
        Table<Long, Long, List<Long>> cacheStdTableUseRankTable = GradeRankHelper.stdItemUseRankToTable(stdItemUseRankParamList, stdItemUseRankResultList);
        Map<Long, List<SalaryGradeEntity>> gradeEntities = GradeRankHelper.queryGradeEntities(stdTableVIds);
        Map<Long, List<SalaryRankEntity>> salaryRankEntities = GradeRankHelper.querySalaryRankEntities(stdTableVIds, true);
        // Iterates the rows still free of errors, not the calculation result, so rows rejected
        // earlier are never re-reported.
        for (Map.Entry<String, EntryImptBillData> entry : importBillDataMap.entrySet()) {
            String unionId = entry.getKey();
            EntryImptBillData billData = entry.getValue();
            Map<String, Object> stdTableMap = calculateResult.get(unionId);
            if (stdTableMap == null || stdTableMap.size() == 0) {
                continue;
            }
            // 档案数据
            String adjFileVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "adjfile", false);
            List<DynamicObject> adjFileList = adjFileDataMap.get(adjFileVal);
            if (adjFileList == null || adjFileList.size() == 0) {
                continue;
            }
            Long stdTableVId = MapUtils.getLong(stdTableMap, "salarystdv");
            // 定薪调薪项目id
            Long itemId = MapUtils.getLong(stdTableMap, "standarditem");
            // 薪酬体系
            Long stdScmVId = MapUtils.getLong(stdTableMap, "stdscmv");
            // A missing scheme name becomes an empty string, so the messages still format.
            String stdScmName = stdScmIdToNameMap.get(stdScmVId) != null ? stdScmIdToNameMap.get(stdScmVId) : "";
            // 匹配类型
            String matchType = MapUtils.getString(stdTableMap, "matchtype");
            // 薪等
            String excelGrade = "";
            // Grade and rank text is read only when the column object exists. Otherwise the empty
            // string marks it as not filled.
            if (billData.getData().getJSONObject("applybillent")
                    .get("salarygrade") != null) {
                excelGrade = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "salarygrade", false);
            }
            // 薪档
            String excelRank = "";
            if (billData.getData().getJSONObject("applybillent")
                    .get("salaryrank") != null) {
                excelRank = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "salaryrank", false);
            }
            // 判断该薪酬项目是否启用薪档,默认启用薪档
            boolean isItemUseRank = true;
            Map<Long, Boolean> itemIsOpMap = stdItemIsUseRankMap.get(stdTableVId);
            if (itemIsOpMap != null && itemIsOpMap.get(itemId) != null) {
                isItemUseRank = itemIsOpMap.get(itemId);
            }

            // The calculation can attach _errorMsgList. An ERROR_010 entry in it ends the row with
            // a message naming the file, employee, item and standard table.
            List<PersonAdjErrorEntity> errorEntities = (List<PersonAdjErrorEntity>) stdTableMap.getOrDefault("_errorMsgList", Collections.emptyList());
            if(!CollectionUtils.isEmpty(errorEntities)){
                Optional<PersonAdjErrorEntity> error = errorEntities.stream().filter(item->item.getErrorMsg() == PersonAdjBizMsg.ERROR_010).findAny();
                if(error.isPresent() ){
                    String adjFileNumber = MapUtils.getString(stdTableMap, "adjfile.number");
                    String employeeName = MapUtils.getString(stdTableMap, "employee.name");
                    String empNumber = MapUtils.getString(stdTableMap, "employee.empnumber");

                    String itemName = MapUtils.getString(stdTableMap, "standarditem.name");
                    String stdName = MapUtils.getString(stdTableMap, "salarystdv.name");
                    addErrorMsg(billData, importLog, ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的{3}未包含在{4}中，无法进行标准表匹配，请先检查数据。",
                            "ApplyBillEntryImportValidator_48", "swc-hcdm-opplugin",
                            adjFileNumber, employeeName, empNumber, itemName, stdName));
                    continue;
                }
            }
            // 匹配类型与标准表校验
            if (!stdTableMatchTypeCheck(billData, importLog, matchType, stdTableVId, stdScmName, excelGrade, excelRank)) {
                continue;
            }
            // 计算结果匹配类型为对照属性匹配或标准数据匹配的必校验
            if (!stdTableGradeRankCheck(billData, importLog, matchType, stdTableMap,  adjFileList.get(0),
                    salaryStdService, excelGrade, excelRank, structIdToNameMap,
                    stdTableIdToNameMap, isItemUseRank, itemId, cacheStdTableUseRankTable, gradeEntities.get(stdTableVId), salaryRankEntities.get(stdTableVId))) {
                continue;
            }
            // 调薪金额
            String excelAmount = billData.getData().getJSONObject("applybillent")
                    .getString("amount");
            BigDecimal matchAmount = (BigDecimal) MapUtils.getObject(stdTableMap,
                    "amount", null);
            // matchAmount is the amount from the table match. The helper returns a message when
            // the spreadsheet must supply an amount and null otherwise.
            String errorMsg = DecAdjCommonImportHelper.checkAmountMustInput(matchType,
                    excelAmount, excelGrade, excelRank, isItemUseRank, matchAmount);
            // 调薪金额必填
            if (errorMsg != null) {
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
        return calculateResult;
    }

    /**
     * Maps id to name for the given entity ids with one query through ApplyBillValidateHelper. An
     * empty id set returns an empty map without a query. Used for schemes, structures and standard
     * tables.
     */
    private static Map<Long, String> getEntityIdNameMap(Set<Long> entityIds, String entity) {
        Map<Long, String> structIdToNameMap = new HashMap<>(entityIds.size());
        if (entityIds.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
            DynamicObjectCollection salaryStructureColl = ApplyBillValidateHelper
                    .getBaseDataInfo(helper, entityIds);
            for (DynamicObject salaryStructureObj : salaryStructureColl) {
                structIdToNameMap.put(salaryStructureObj.getLong("id"),
                        salaryStructureObj.getString("name"));
            }
        }
        return structIdToNameMap;
    }

    /**
     * One pass over the calculation result fills the caller's collections: table ids, structure
     * ids as MapUtils returns them, non-zero scheme ids, and one rank usage parameter per row
     * pairing its table with its item.
     */
    private static void collectStdTableValidatorParam(
            Map<String, Map<String, Object>> calculateResult,
            List<StdItemUseRankParam> stdItemUseRankParamList, Set<Long> stdTableVIds,
            Set<Long> stdScmVIdSet, Set<Long> salaryStructureIdSet) {
        for (Map.Entry<String, Map<String, Object>> entry : calculateResult.entrySet()) {
            Map<String, Object> stdTableMap = entry.getValue();
            if (stdTableMap == null || stdTableMap.size() == 0) {
                continue;
            }
            Long salaryStdVID = MapUtils.getLong(stdTableMap, "salarystdv");
            stdTableVIds.add(salaryStdVID);
            // 薪酬结构
            Long salaryStructure = MapUtils.getLong(stdTableMap, "salarystructure");
            salaryStructureIdSet.add(salaryStructure);
            // 薪酬体系
            Long salaryScmVId = MapUtils.getLong(stdTableMap, "stdscmv");
            if (salaryScmVId != null && salaryScmVId != 0L) {
                stdScmVIdSet.add(salaryScmVId);
            }
            // 定薪调薪项目校验是否启用薪等薪档
            StdItemUseRankParam stdItemUseRankParam = new StdItemUseRankParam();
            stdItemUseRankParam.setStdTableId(salaryStdVID);
            String unionId = entry.getKey();
            Long itemId = MapUtils.getLong(stdTableMap, "standarditem");
            stdItemUseRankParam.setStdItemId(itemId);
            stdItemUseRankParamList.add(stdItemUseRankParam);
        }
    }

    /**
     * Collects the rows not yet in error, keyed by start index. A later row with the same index
     * replaces an earlier one.
     */
    private Map<String, EntryImptBillData> collectNeedValidatorData(List<EntryImptBillData> dataList,
                                                                    ImportLog importLog) {
        Map<String, EntryImptBillData> importBillDataMap = new HashMap<>(16);
        for (EntryImptBillData billData : dataList) {
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String unionId = String.valueOf(billData.getStartIndex());
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            importBillDataMap.put(unionId, billData);
        }
        return importBillDataMap;
    }

    /**
     * Applies only to the contrast property and standard data match types; other types return
     * true. The match's grade-rank range string is converted into a map from grade id to allowed
     * rank ids. The row's grade must be a key, and its rank must be in the intersection of that
     * grade's ranks with the ranks the item uses. A false return stops the row's remaining checks,
     * even when grade or rank is simply empty and no message is written.
     */
    private boolean stdTableGradeRankCheck(EntryImptBillData billData, ImportLog importLog,
                                           String matchType, Map<String, Object> stdTableMap,
                                           DynamicObject adjFile,
                                           IStdTableSpiService salaryStdService, String excelGrade,
                                           String excelRank, Map<Long, String> structIdToNameMap,
                                           Map<Long, String> stdTableIdToNameMap,
                                           boolean isItemUseRank, Long stdItemId,
                                           Table<Long, Long, List<Long>> cacheStdTableUseRankTable,
                                           List<SalaryGradeEntity> gradeEntities,
                                           List<SalaryRankEntity> salaryRankEntities) {
        Long stdTableVId = MapUtils.getLong(stdTableMap, "salarystdv");
        JSONObjectWrapper entWrapper = new JSONObjectWrapper(billData.getData())
                .getJSONObjectWrapper("applybillent");
        // 匹配类型为标准数据匹配或对照属性匹配的规则
        if (SWCStringUtils.equals(matchType,
                StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode())
                || SWCStringUtils.equals(matchType,
                StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode())) {
            // 定薪调薪区间
            String gradeRankRange = MapUtils.getString(stdTableMap,
                    "graderankrange");
            // 无区间提示错误
            if (SWCStringUtils.isEmpty(gradeRankRange)) {
                addErrorMsg(billData, importLog, ResManager.loadKDString(
                        "档案编号（{0}）：{1}({2}）薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。",
                        "ApplyBillEntryImportValidator_28", "swc-hcdm-formplugin",
                        adjFile.getString("number"),
                        adjFile.getString("employee.name"),
                        adjFile.getString("employee.empnumber")));
                return false;
            }
            // The conversion needs this table's grade and rank entities. An empty result is
            // reported as a range parse error.
            Map<Long, List<Long>> gradeRankKeys = salaryStdService.convertBinaryStringToIdMap(gradeRankRange, gradeEntities, salaryRankEntities);
            if (MapUtils.isEmpty(gradeRankKeys)) {
                logger.info("gradeRankKeys error,gradeRankRange is:{}", gradeRankRange);
                addErrorMsg(billData, importLog,
                        ResManager.loadKDString("薪等薪档区间解析错误。",
                        "ApplyBillEntryImportValidator_39", "swc-hcdm-formplugin"));
                return false;
            }
            // A rank without a grade is rejected with a message. A blank grade on its own returns
            // false without one.
            if (StringUtils.isBlank(excelGrade) && SWCStringUtils.isNotEmpty(excelRank)) {
                addErrorMsg(billData, importLog, ResManager
                        .loadKDString("薪等为空时，不能填写薪档。",
                                "ApplyBillEntryImportValidator_40","swc-hcdm-formplugin"));
                return false;
            }
            if (StringUtils.isBlank(excelGrade)) {
                return false;
            }
            String empNumber = entWrapper.getJSONObjectWrapper("employee")
                    .getString("empnumber");
            // 薪酬结构名称
            String structureName = structIdToNameMap.get(MapUtils.getLong(stdTableMap,
                    "salarystructure"));
            // 薪酬标准表名称
            String stdTableName = stdTableIdToNameMap.get(MapUtils.getLong(stdTableMap,
                    "salarystdv"));
            String gradeRankShow = MapUtils.getString(stdTableMap,
                    "graderankshow");
            // 薪等
            Long gradeId = entWrapper.getJSONObjectWrapper("salarygrade")
                    .getLong("id");
            // A grade absent from the row's JSON skips this test.
            if (gradeId != null && !gradeRankKeys.containsKey(gradeId)) {
                addErrorMsg(billData, importLog, ResManager.
                                loadKDString("薪等不在薪酬结构【{0}】匹配的薪酬标准表【{1}】薪等薪档：{2}范围内，请调整。",
                                        "ApplyBillEntryImportValidator_22",
                                        "swc-hcdm-formplugin", structureName
                                        , stdTableName, gradeRankShow));
                return false;
            }
            // With a grade but no rank, the row stops here without a message.
            if (StringUtils.isBlank(excelRank)) {
                return false;
            }
            // Filling a rank for an item that does not use ranks is an error.
            if (!isItemUseRank) {
                addErrorMsg(billData, importLog, ResManager
                        .loadKDString("没有启用薪档，不能填写薪档。",
                                "ApplyBillEntryImportValidator_41","swc-hcdm-formplugin"));
                return false;
            }
            // 薪档
            Long rankId = entWrapper.getJSONObjectWrapper("salaryrank")
                    .getLong("id");
            if (gradeId != null && rankId != null) {
                List<Long> rankIdList = gradeRankKeys.get(gradeId);
                List<Long> itemUseRankIds = cacheStdTableUseRankTable.get(stdTableVId, stdItemId);
                // An empty rank list for the grade, or no usage entry for this table and item,
                // fails the rank with the out-of-range message.
                if (SWCListUtils.isEmpty(rankIdList) || SWCListUtils.isEmpty(itemUseRankIds)) {
                    addErrorMsg(billData, importLog, ResManager
                            .loadKDString("薪档不在薪酬结构【{0}】匹配的薪酬标准表【{1}】薪等薪档：{2}范围内，请调整。",
                                    "ApplyBillEntryImportValidator_43",
                                    "swc-hcdm-formplugin", new Object[] {structureName, stdTableName, gradeRankShow}));
                    return false;
                }
                // 薪等区间内的薪档与项目启用的薪档取交集
                List<Long> rankIds = new ArrayList<>(rankIdList);
                rankIds.retainAll(itemUseRankIds);
                if (!rankIds.contains(rankId)) {
                    addErrorMsg(billData, importLog, ResManager
                            .loadKDString("薪档不在薪酬结构【{0}】匹配的薪酬标准表【{1}】薪等薪档：{2}范围内，请调整。",
                                    "ApplyBillEntryImportValidator_43",
                                    "swc-hcdm-formplugin", new Object[] {structureName, stdTableName, gradeRankShow}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides by match type and by whether a standard table is linked. No match type with grade or
     * rank filled is an error. Otherwise, for any type other than contrast property or standard
     * data, or whenever a table is linked, the row passes if a table is linked or frequency is
     * filled; if not, frequency is reported as required. What remains, contrast or standard data
     * matching with no table, is always an error.
     */
    private boolean stdTableMatchTypeCheck(EntryImptBillData billData, ImportLog importLog,
                                           String matchType, Long stdTableVId, String stdScmName,
                                           String excelGrade, String excelRank) {
        // 匹配类型：空
        if (SWCStringUtils.isEmpty(matchType)
                && (SWCStringUtils.isNotEmpty(excelGrade)
                || SWCStringUtils.isNotEmpty(excelRank))) {
            String errorMsg = ResManager.loadKDString(
                    "该人员所属{0}薪酬体系匹配类型为空，无需填写薪等、薪档。",
                    "ApplyBillEntryImportValidator_30", "swc-hcdm-business", stdScmName);
            addErrorMsg(billData, importLog, errorMsg);
            return false;
        }
        // 匹配类型不是对照属性匹配、标准数据匹配，或已关联标准表
        if (!SWCStringUtils.equals(matchType,
                StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode())
                && !SWCStringUtils.equals(matchType,
                StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode())
                || stdTableVId != null && stdTableVId != 0L) {
            // 未关联标准表时频度必填
            String frequencyVal = ApplyBillValidateHelper.getBaseDataImptAttrStr
                    (billData, "frequency", false);
            // Example: no match type, no grade or rank, table id 0 and empty frequency enter this
            // branch and get the frequency-required message. With table id 5 the method returns
            // true at once.
            if (stdTableVId != null && stdTableVId != 0L || !SWCStringUtils.isEmpty(frequencyVal)) {
                return true;
            }
            String errorMsg = ResManager
                    .loadKDString("薪酬体系中未关联标准表，频度为必填项，需填写。",
                            "ApplyBillEntryImportValidator_34", "swc-hcdm-business");
            addErrorMsg(billData, importLog, errorMsg);
            return false;
        }
        // 匹配类型为对照属性匹配或标准数据匹配时，薪酬标准表不能为空
        String errorMsg = ResManager
                .loadKDString("薪酬体系设置分录中，匹配类型为对照属性匹配或标准数据匹配时，薪酬标准表不能为空。",
                        "ApplyBillEntryImportValidator_31", "swc-hcdm-business");
        // Reached only for contrast property or standard data matching without a linked table.
        addErrorMsg(billData, importLog, errorMsg);
        return false;
    }

    /**
     * 重复数据校验
     *
     * @param dataList    所有行的导入数据
     * @param importLog   importLog
     * @param baseDataMap
     * @param attributionTypeStr
     * @param applyBillEntryProp
     */
    private void repeatDataValidate(List<EntryImptBillData> dataList, ImportLog importLog,
                                    Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                    String attributionTypeStr,
                                    DataEntityPropertyCollection applyBillEntryProp) {
        // 重复数据校验
        String allColRepeatMsg;
        // 定薪
        if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionTypeStr)) {
            // Flags rows whose non-empty column values, joined by buildColumnVal, equal an earlier
            // row's; the message names the earlier row. Fixing-type bills use the fixing wording,
            // and every other type uses the adjustment wording.
            allColRepeatMsg =
                    ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，请调整。",
                            "ApplyBillEntryImportValidator_46",
                            "swc-hcdm-formplugin");
        } else {
            // 调薪
            allColRepeatMsg =
                    ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，请调整。",
                            "ApplyBillEntryImportValidator_47",
                            "swc-hcdm-formplugin");
        }
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap
                .get("adjfile");
        // 工号 -> 档案
        Map<String, List<DynamicObject>> empNumAdjFilevMap = new HashMap<>(16);
        if (adjFileDataMap != null) {
            for (List<DynamicObject> adjFilevDys : adjFileDataMap.values()) {
                if (adjFilevDys == null) {
                    continue;
                }
                for (DynamicObject adjFilevDy : adjFilevDys) {
                    List<DynamicObject> dynamicObjects = empNumAdjFilevMap.computeIfAbsent(
                            adjFilevDy.getString("employee.empnumber"), v -> new ArrayList<>(10));
                    dynamicObjects.add(adjFilevDy);
                }
            }
        } else {
            logger.error("adjFileDataMap is null");
        }

        // 列值key -> 首次出现的行号
        HashMap<String, Integer> allRowKey = Maps.newHashMapWithExpectedSize(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            //如果已经存在错误，则不进行当前行人员合法性校验，也不加入校验集合
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String employeeNumber = new JSONObjectWrapper(billData.getData()).
                    getJSONObjectWrapper("applybillent")
                    .getJSONObjectWrapper("employee")
                    .getString("empnumber");
            // 所有列值拼接为key，相同即为重复
            String colKey = buildColumnVal(billData, applyBillEntryProp);
            // 全部属性相同
            if (allRowKey.get(colKey) != null) {
                // The reported row number is the position of the first occurrence in this batch.
                String errorMsg = String.format(Locale.ROOT, allColRepeatMsg, employeeNumber,
                        allRowKey.get(colKey));
                addErrorMsg(billData, importLog, errorMsg);
            } else {
                // Only the first occurrence is stored, so every later duplicate points to the same
                // row. i + 1 is the 1-based position in dataList, e.g. index 0 is reported as row
                // 1. Rows skipped for earlier errors are never stored.
                allRowKey.put(colKey, i + 1);
            }
        }

    }

    /**
     * 档案类型一致性校验：同一档案本次导入行与分录已有数据的归属类型必须一致
     */
    private void fileTypeConsistencyValidate(List<EntryImptBillData> dataList, ImportLog importLog, Map<String, Map<String, List<DynamicObject>>> baseDataMap, String attributionTypeStr) {
        // A file may hold only one attribution type on the bill. Existing entries give a map from
        // file number to attribution type, where the first value seen wins. An imported row whose
        // file value maps to a type different from the bill's fails. Rows with an empty file
        // value, files not yet on the bill and bills without an attribution type all pass.
        if (SWCStringUtils.isEmpty(attributionTypeStr)) {
            return;
        }
        // 分录已有数据
        List<DynamicObject> existEntryList = new CopyOnWriteArrayList<>(applyBillEntColl);
        // 档案编号2归属类型映射
        Map<String, String> existFileAttrTypeMap = new HashMap<>(16);
        for (DynamicObject row : existEntryList) {
            // 档案编号
            String adjFileNumber = row.getString("adjfile.number");
            // 调薪、定薪原因归属类型
            String attrType = row.getString("entsalaryadjrsn.attributiontype");
            if (SWCStringUtils.isNotEmpty(adjFileNumber) && SWCStringUtils.isNotEmpty(attrType)) {
                existFileAttrTypeMap.putIfAbsent(adjFileNumber, attrType);
            }
        }

        if (existFileAttrTypeMap.isEmpty()) {
            return;
        }
        String errorMsg = ResManager.loadKDString("工号（{0}）：档案编号（{1}）在分录中已存在{2}类型数据，同一档案仅可归属于定薪或调薪类型中的一种，请调整。",
                "ApplyBillEntryImportValidator_51", "swc-hcdm-formplugin");
        // 校验本次导入的数据
        for (EntryImptBillData billData : dataList) {
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则不进行当前行人员合法性校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // 获取工号
            String empNumber = new JSONObjectWrapper(billData.getData()).getJSONObjectWrapper("applybillent")
                    .getJSONObjectWrapper("employee")
                    .getString("empnumber");

            // 获取档案编号
            String adjFileVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "adjfile", false);
            if (SWCStringUtils.isEmpty(adjFileVal)) {
                continue;
            }
            // Existing entries are keyed by file number, so a match requires the row's file value
            // to be that number.
            String existAttrType = existFileAttrTypeMap.get(adjFileVal);
            if (SWCStringUtils.isEmpty(existAttrType) || existAttrType.equals(attributionTypeStr)) {
                continue;
            }
            // Any type other than the fixing code is shown with the adjustment display name.
            String existTypeName = AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(existAttrType) ? AdjAttributionTypeEnum.DECATTRTYPE.getDisplayName() : AdjAttributionTypeEnum.ADJATTRTYPE.getDisplayName();
            // 存在冲突，加入错误信息，使用importLog统一处理
            addErrorMsg(billData, importLog, MessageFormat.format(errorMsg, empNumber, adjFileVal, existTypeName));
        }
    }

    /**
     * Joins every non-empty value of the row's entry JSON with '_', taking base data columns
     * through their imported value string, in the JSON object's key order. Example: employee E01,
     * file F01, item I01 and amount 100 give "E01_F01_I01_100". A row with no values gives "".
     */
    private String buildColumnVal(EntryImptBillData billData,
                                  DataEntityPropertyCollection applyBillEntryProp) {
        Set<String> keySet = billData.getData().getJSONObject("applybillent").keySet();
        // 属性值
        List<String> valueList = new ArrayList<>(keySet.size());
        for (String key : keySet) {
            DynamicProperty property = (DynamicProperty) applyBillEntryProp.get(key);
            String valueStr = "";
            if (property instanceof BasedataProp) {
                valueStr = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, key, false);
            } else if (property instanceof MulBasedataProp) {
                valueStr = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, key, true);
            } else {
                valueStr = billData.getData().getJSONObject("applybillent").getString(key);
            }
            if (SWCStringUtils.isNotEmpty(valueStr)) {
                valueList.add(valueStr);
            }
        }
        if (valueList.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int len = valueList.size();
        for (int i = 0; i < len; i++) {
            sb.append(valueList.get(i));
            if (i < len - 1) {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * 校验薪酬项目在档案关联的薪酬体系中是否存在
     *
     * @param dataList        所有行的导入数据
     * @param importLog       importLog
     * @param baseDataMap
     * @param itemEntryData
     * @param calculateResult
     */
    private void itemValidate(List<EntryImptBillData> dataList, ImportLog importLog,
                              Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                              Map<Long, Map<Long, DynamicObject>> itemEntryData,
                              Map<String, Map<String, Object>> calculateResult) {
        // Checks that each row's item belongs to its matched pay scheme under the matched salary
        // structure. Pass one gathers scheme ids from the calculation result for rows with a
        // resolved item. One query then returns, per scheme, a set of "structureId#itemId" strings
        // for the apply-bill scope, and also fills the scheme names. Pass two reports rows whose
        // scheme is missing from that result, or whose structure and item pair is not in the set.
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get("standarditem");
        // stdscmId -> {行次：薪酬项目集合}
        HashMap<Long, Map<Integer, List<DynamicObject>>> stdScmToItemMap = Maps.newHashMapWithExpectedSize(dataList.size());
        // 所有薪酬体系id集合
        Set<Long> stdScmIdSet = new HashSet<>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则不进行当前行人员合法性校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String unionId = String.valueOf(billData.getStartIndex());
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            // 定调薪项目数据
            String standardItemVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "standarditem", false);
            List<DynamicObject> itemDys = itemDataMap.get(standardItemVal);
            if (itemDys == null || itemDys.isEmpty()) {
                // 说明不存在，就不校验了
                continue;
            }
            // Rows with no calculation result have no matched scheme and are not checked.
            Map<String, Object> matchMap = calculateResult.get(unionId);
            if (matchMap == null || matchMap.size() == 0) {
                continue;
            }
            Long stdScmId = MapUtils.getLong(matchMap,
                    "stdscmv");
            stdScmIdSet.add(stdScmId);
            HashMap<Integer, List<DynamicObject>> stdScmSubMap =
                    (HashMap<Integer, List<DynamicObject>>) stdScmToItemMap
                            .computeIfAbsent(stdScmId, key -> Maps.newHashMapWithExpectedSize(8));
            stdScmSubMap.put(i, itemDys);
        }
        if (!(stdScmIdSet.size() > 0)) {
            return;
        }
        // 校验调整项目
        String itemNotBelongToStdScmMsg =
                ResManager.loadKDString(
                        "工号{0}：【{1}】不属于该人员档案（{2}）【{3}】薪酬体系中的定调薪项目或薪酬体系应用范围未设置，请调整。",
                        "ApplyBillEntryImportValidator_35",
                        "swc-hcdm-formplugin");

        Map<Long, String> stdScmIdToNameMap = new HashMap<>(16);
        Map<Long, Set<String>> stdScmInfoMap = ApplyBillValidateHelper
                .queryScmItemMap(stdScmIdSet, StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode(),
                        stdScmIdToNameMap);
        // 薪酬项目需要同时属于同一个薪酬结构
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则不进行当前行人员合法性校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String unionId = String.valueOf(billData.getStartIndex());
            if (SWCStringUtils.isEmpty(unionId)) {
                continue;
            }
            Map<String, Object> matchMap = calculateResult.get(unionId);
            if (matchMap == null || matchMap.size() == 0) {
                continue;
            }
            // 薪酬体系
            Long stdScmId = MapUtils.getLong(matchMap, "stdscmv");
            // 当前薪酬体系中的所有{所属薪资结构id}#{薪酬项目id}集合
            Set<String> structAndItemMap = stdScmInfoMap.get(stdScmId);
            // A scheme missing from the query result is reported with the name from the
            // calculation, which may be a localized value. Without a name, the row is skipped.
            if (structAndItemMap == null) {
                Object stdScmNameObject = MapUtils.getObject(matchMap, "stdscmv.name");
                if (stdScmNameObject == null) {
                    continue;
                }
                String stdScmName = String.valueOf(stdScmNameObject);
                if (stdScmNameObject instanceof OrmLocaleValue) {
                    stdScmName = ((OrmLocaleValue) stdScmNameObject).getLocaleValue();
                }

                String empNumber = new JSONObjectWrapper(billData.getData())
                        .getJSONObjectWrapper("applybillent")
                        .getJSONObjectWrapper("employee")
                        .getString("empnumber");
                Object standardItemVal = MapUtils.getObject(matchMap, "standarditem.name");
                String adjfileVal = ApplyBillValidateHelper
                        .getBaseDataImptAttrStr(billData, "adjfile", false);
                String errorMsg = MessageFormat
                        .format(itemNotBelongToStdScmMsg, empNumber, standardItemVal,
                                adjfileVal, stdScmName);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }
            // 当前行薪资项目所属的薪资结构
            Long salaystructureId = MapUtils.getLong(matchMap, "salarystructure");
            //薪酬项目
            String standardItemVal = ApplyBillValidateHelper
                    .getBaseDataImptAttrStr(billData, "standarditem", false);
            List<DynamicObject> itemDys = itemDataMap.get(standardItemVal);
            if (itemDys == null || itemDys.size() == 0) {
                //找不到项目，跳过
                continue;
            }
            // Example: structure 12 and item 34 give "12#34", which must be in the scheme's set.
            String checkStr = String.join("#", String.valueOf(salaystructureId),
                    itemDys.get(0).getString("id"));
            if (!structAndItemMap.contains(checkStr)) {
                String stdScmName = stdScmIdToNameMap.get(stdScmId);
                String empNumber = new JSONObjectWrapper(billData.getData())
                        .getJSONObjectWrapper("applybillent")
                        .getJSONObjectWrapper("employee")
                        .getString("empnumber");
                String adjfileVal = ApplyBillValidateHelper
                        .getBaseDataImptAttrStr(billData, "adjfile", false);
                String errorMsg = MessageFormat
                        .format(itemNotBelongToStdScmMsg, empNumber, standardItemVal,
                                adjfileVal, stdScmName);
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * 优先取导入的生效日期和失效日期，如果导入数据为空，则赋值为当前定调薪档案默认的生效日期和失效日期
     *
     * @param entryRowObject
     * @param entDatePropName 日期字段
     * @param defaultDate     默认日期值
     * @param billData
     * @return Date
     */
    private Date getDateFromExcel(DynamicObject entryRowObject, String entDatePropName,
                                  Date defaultDate, EntryImptBillData billData) {
        // Resolution order for a date column. If the column is absent from the row, the existing
        // entry's date is used, else the default. If it is present and non-blank, the value is
        // parsed as yyyy-MM-dd, and a value that fails to parse throws KDBizException. If it is
        // present but blank, the existing entry's date is used, else the default. Example: no
        // startdate column and no existing entry give the default that was passed in.
        if (billData.getData().getJSONObject("applybillent").get(entDatePropName) == null) {
            if (entryRowObject != null && entryRowObject.getDate(entDatePropName) != null) {
                // 原excel中没有导入当前属性，但是定调薪分录行表中有对应值
                return entryRowObject.getDate(entDatePropName);
            }
        } else {
            String dateExcel = billData.getData().getJSONObject("applybillent")
                    .getString(entDatePropName);
            if (StringUtils.isNotBlank(dateExcel)) {
                try {
                    // 如果excel中存在，则取excel中的值解析
                    return SWCDateTimeUtils.parseDate(dateExcel, "yyyy-MM-dd");
                } catch (ParseException ignore) {
                    throw new KDBizException(
                            ignore, new ErrorCode("", ResManager
                                    .loadKDString("员工定调薪申请单导入数据失败。",
                                            "ApplyBillEntryImportValidator_52",
                                            "swc-hcdm-formplugin")));
                }
            }
            if (entryRowObject != null && entryRowObject.getDate(entDatePropName) != null) {
                // excel中有该属性，但导入的excel中，值为空，但是定调薪分录行中，有该值的情况下 赋值
                return entryRowObject.getDate(entDatePropName);
            }
        }
        //否则，取默认值
        return defaultDate;
    }

    /**
     * 从分录数据中取关联的定薪调薪明细行数据
     *
     * @param fileObj
     * @param itemObj
     * @param itemEntryData
     * @return DynamicObject
     */
    private DynamicObject getEntryRowObject(DynamicObject fileObj, DynamicObject itemObj,
                                            Map<Long, Map<Long, DynamicObject>> itemEntryData) {
        // Looks up the existing bill entry for the same file and item in the map from
        // buildItemEntryByFileId. Returns null when either object is missing or no such entry
        // exists.
        if (fileObj == null || itemObj == null) {
            return null;
        }
        long fileId = fileObj.getLong("id");
        long itemId = itemObj.getLong("id");
        // fileId->{salaryItemId->itemEntryData}
        Map<Long, DynamicObject> itemDataMap = itemEntryData.get(fileId);
        if (itemDataMap != null) {
            DynamicObject itemEntryObj = itemDataMap.get(itemId);
            if (itemEntryObj != null) {
                return itemEntryObj;
            }
        }
        return null;
    }

    private static DynamicObject getFirstBaseData(Map<String, List<DynamicObject>> dataMap, String val) {
        if (dataMap == null) {
            return null;
        }
        List<DynamicObject> dys = dataMap.get(val);
        return CollectionUtils.isEmpty(dys) ? null : dys.get(0);
    }

    /**
     * 分录数据按定调薪档案ID归档
     *
     * @param adjFileIds
     * @return Map<Long, Map < Long, DynamicObject>>
     */
    private Map<Long, Map<Long, DynamicObject>> buildItemEntryByFileId(Set<Long> adjFileIds) {
        // Indexes existing bill entries by file id and then item id. Only entries in permission
        // scope are kept, and only when their file is in adjFileIds and their item is non-zero.
        // When two entries share a file and item, the later one remains.
        if (CollectionUtils.isEmpty(adjFileIds)) {
            return Collections.emptyMap();
        }
        List<DynamicObject> applyBillEntList = new CopyOnWriteArrayList<>(applyBillEntColl);
        // 按档案归档
        Map<Long, Map<Long, DynamicObject>> resultMap =
                Maps.newHashMapWithExpectedSize(adjFileIds.size());
        for (DynamicObject applyBillEntObj : applyBillEntList) {
            boolean isInPermScope = applyBillEntObj.getBoolean("isinpermscope");
            if (!isInPermScope) {
                continue;
            }
            // 定调薪档案ID
            long adjFileId = applyBillEntObj.getLong("adjfile.id");
            if (adjFileId == 0L || !adjFileIds.contains(adjFileId)) {
                continue;
            }
            long adjItemId = applyBillEntObj.getLong("standarditem.id");
            if (adjItemId == 0L) {
                continue;
            }
            Map<Long, DynamicObject> itemMap = resultMap.get(adjFileId);
            if (itemMap == null) {
                itemMap = new HashMap<>(16);
            }
            itemMap.put(adjItemId, applyBillEntObj);
            resultMap.put(adjFileId, itemMap);
        }
        return resultMap;
    }

    /**
     * 档案+定调薪项目重复校验，返回通过校验的定调薪档案ID
     */
    private Set<Long> getAdjFileBoId(List<EntryImptBillData> dataList, ImportLog importLog,
                                           Map<String, Map<String, List<DynamicObject>>> baseDataMap, String attributionTypeStr) {
        // Rejects a row whose file and item values repeat an earlier row in this batch. It returns
        // the ids of the files of the remaining rows, which buildItemEntryByFileId uses. Example:
        // two rows with file F01 and item I01 both build the key "F01$#$I01"; the second is
        // reported against row 1 and adds no id.
        String repeatMsg;
        // 定薪
        if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionTypeStr)) {
            repeatMsg =
                    ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。",
                            "ApplyBillEntryImportValidator_36",
                            "swc-hcdm-formplugin");
        } else {
            // 调薪
            repeatMsg =
                    ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。",
                            "ApplyBillEntryImportValidator_37",
                            "swc-hcdm-formplugin");
        }
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get("adjfile");
        if (MapUtils.isEmpty(adjFileDataMap)) {
            return Collections.emptySet();
        }
        // 返回调薪档案id
        HashSet<Long> resultSet = Sets.newHashSetWithExpectedSize(dataList.size());
        HashMap<String, Integer> firstRowKey = Maps.newHashMapWithExpectedSize(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则不进行当前行人员合法性校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }

            String employeeNumber = billData.getData()
                    .getJSONObject("applybillent").getJSONObject("employee")
                    .getString("empnumber");
            // 档案编号
            String adjFileVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "adjfile", false);
            // 定薪项目
            String salItemVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "standarditem", false);
            // 档案和定薪项目都有值时校验重复
            if (StringUtils.isNotBlank(adjFileVal) && StringUtils.isNotBlank(salItemVal)) {
                String key = adjFileVal + "$#$" + salItemVal;
                if (firstRowKey.get(key) != null) {
                    String errorMsg = String.format(Locale.ROOT, repeatMsg, employeeNumber,
                            firstRowKey.get(key));
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                } else {
                    // Stores the 1-based position of the first row for this key.
                    firstRowKey.put(key, i + 1);
                }
            }
            // Rows with no file value or an unresolved file add nothing. Rows lacking an item
            // value still add their file id.
            List<DynamicObject> objectList = adjFileDataMap.get(adjFileVal);
            if (!CollectionUtils.isEmpty(objectList)) {
                resultSet.add(objectList.get(0).getLong("id"));
            }
        }
        return resultSet;
    }

    /**
     * 档案证件校验
     *
     * @param dataList    导入数据
     * @param importLog   importLog
     * @param baseDataMap
     */
    private void adjFileCertValidate(List<EntryImptBillData> dataList, ImportLog importLog,
                                     Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // Asks AdjFileCertCommonHelper for messages about the files of rows still free of errors,
        // in the apply-bill entry import scene. A row gets a message when its file id has one.
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get("adjfile");
        List<Long> adjFileIds = getAdjFileIds(dataList, importLog, baseAdjFileMap);
        Map<Long, String> certMessage =
                AdjFileCertCommonHelper.verifyExistFileWithMsgMap(adjFileIds, AdjFileCertSceneEnum.HCDM_APPLYBILL_ENTRY_IMPORT);
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则不进行当前行人员合法性校验
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String adjFileVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(
                    billData, "adjfile", false);
            List<DynamicObject> files = baseAdjFileMap.get(adjFileVal);
            if (CollectionUtils.isEmpty(files)) {
                continue;
            }
            String msg = certMessage.get(files.get(0).getLong("id"));
            if (msg != null) {
                addErrorMsg(billData, importLog, msg);
            }
        }
    }

    /**
     * 获取定调薪档案ID列表
     *
     * @param dataList
     * @param importLog
     * @param baseAdjFileMap
     * @return List<Long>
     */
    private List<Long> getAdjFileIds(List<EntryImptBillData> dataList,
                                           ImportLog importLog,
                                           Map<String, List<DynamicObject>> baseAdjFileMap) {
        // Collects the first resolved file id of each row still free of errors. The list may
        // repeat an id when rows share a file.
        List<Long> fileIds = new ArrayList<>(dataList.size());
        for (EntryImptBillData billData : dataList) {
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String adjFileVal = ApplyBillValidateHelper.getBaseDataImptAttrStr(
                    billData, "adjfile", false);
            List<DynamicObject> files = baseAdjFileMap.get(adjFileVal);
            if (CollectionUtils.isEmpty(files)) {
                continue;
            }
            fileIds.add(files.get(0).getLong("id"));
        }
        return fileIds;
    }


    /**
     * 导入定调薪档案校验
     */
    private void importAdjfileValidate(List<EntryImptBillData> dataList,
                                       ImportLog importLog,
                                       Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                       String attributionTypeStr) {

        // 导入的工号集合
        Set<String> employeeNumbers = new HashSet<>(dataList.size());
        // Checks employee and file per row and settles which file the row uses. Employees are
        // fetched by number in one query and their files in another, without an org filter. A row
        // fails when the employee or every file is missing, or when no current-version file has
        // status C or D. It also fails when a typed file is unknown, not C or D, or not one of the
        // employee's C/D files. With a single C/D file value, the row's adjfile is set to the
        // current file, and the file's org must equal the bill's org.
        for (EntryImptBillData billData : dataList) {
            String empNumber = new JSONObjectWrapper(billData.getData())
                    .getJSONObjectWrapper("applybillent")
                    .getJSONObjectWrapper("employee")
                    .getString("empnumber");
            if (SWCStringUtils.isNotEmpty(empNumber)) {
                employeeNumbers.add(empNumber);
            }
        }
        // employeenumber对应的人员信息
        DynamicObjectCollection employeeDyns = ApplyBillValidateHelper.getEmployeeByEmpnumber("empnumber", employeeNumbers);
        // Grouped by number; the first record for a number supplies the name used in messages.
        Map<String, List<DynamicObject>> employeeMap = employeeDyns.stream().collect(Collectors.groupingBy(obj->obj.getString("empnumber")));
        // 当前可选的人员范围
        Set<Long> employeeIds = employeeDyns.stream().map(obj->obj.getLong("id")).collect(Collectors.toSet());
        // 当前单据所在的组织
        Long orgId = applyBillObj.getLong("org.id");
        // 存在且可以选择的定调薪档案信息-不控制组织
        DynamicObject[] adjFileLists = ApplyBillValidateHelper.getAdjFileList(employeeIds, null);
        // 按人员编号分组
        Map<String, List<DynamicObject>> selectAdjFileMap = Arrays.stream(adjFileLists)
                .collect(Collectors.groupingBy(adjFile->adjFile.getString("employee.empnumber")));
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则跳过该行
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // 工号
            String employeeNumber =
                    new JSONObjectWrapper(billData.getData())
                            .getJSONObjectWrapper("applybillent")
                            .getJSONObjectWrapper("employee")
                            .getString("empnumber");
            // excel中的定调薪档案
            String adjFileValStr = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "adjfile", false);

            // 当前工号所对应的人员信息
            List<DynamicObject> employeeInfo = employeeMap.get(employeeNumber);
            // A number with no employee record fails the row. Numbers are matched exactly as
            // typed.
            if (CollectionUtils.isEmpty(employeeInfo)) {
                // 不存在人员信息
                String errorMsg = String.format(Locale.ROOT, employeeNotExistMsg, employeeNumber);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }
            // 系统中定调薪档案
            List<DynamicObject> adjFileInfo = selectAdjFileMap.get(employeeNumber);
            if (CollectionUtils.isEmpty(adjFileInfo)) {
                // 不存在定调薪档案
                String errorMsg = String.format(Locale.ROOT, adjFileNotExistMsg, employeeNumber);
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }
            String personName = employeeInfo.get(0).getString("name");
            // 档案根据导入属性，解析导入excel中的数据
            String prop = ApplyBillValidateHelper.getImportAttr(billData, "adjfile", false);
            // 档案编号导入属性
            String adjFileImptAttr = SWCStringUtils.isEmpty(prop) ? "number" : prop;
            // 当前人员状态为C或D的档案导入属性值集合
            Set<String> adjFileNumberList = adjFileInfo.stream()
                    .filter(obj->obj.getString("filestatus").equals("C") || obj.getString("filestatus").equals("D"))
                    .map(obj -> obj.getString(adjFileImptAttr)).collect(Collectors.toSet());
            logger.info("import employee has adjFileAuthorInfo is: {}", adjFileNumberList.stream().collect(Collectors.joining(",")));
            // 当前人员状态为C或D的当前版本档案
            DynamicObject curObj = adjFileInfo.stream()
                    .filter(obj->obj.getBoolean("iscurrentversion") &&
                            (obj.getString("filestatus").equals("C") || obj.getString("filestatus").equals("D")))
                    .findFirst().orElse(null);
            // Files exist but none is a current version with status C or D, so the row fails with
            // the status of the first listed file.
            if (curObj == null) {
                String errorMsg = String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber, AdjFileStatusEnum.getDisplayNameByCode(adjFileInfo.get(0).getString("filestatus")));
                addErrorMsg(billData, importLog, errorMsg);
                continue;
            }

            Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get("adjfile");
            // excel填写了档案编号
            if (StringUtils.isNotEmpty(adjFileValStr)) {
                // A typed file value must resolve in baseDataMap before its status and ownership
                // are compared.
                if (CollectionUtils.isEmpty(baseAdjFileMap.get(adjFileValStr))) {
                    String errorMsg = ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。",
                                            "ApplyBillEntryImportValidator_38", "swc-hcdm-formplugin");
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
                // excel中填写的档案状态需为C或D
                String status = baseAdjFileMap.get(adjFileValStr).get(0).getString("filestatus");
                if (!status.equals("C") && !status.equals("D")) {
                    String errorMsg = String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber, AdjFileStatusEnum.getDisplayNameByCode(status));
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
            }
            // The set holds distinct attribute values of the C/D files, so records sharing one
            // value count once. Example: two records both numbered F01 give size 1 and take this
            // branch.
            if (adjFileNumberList.size() == 1) {
                // 当前用户只有一份定调薪档案，可以不选，此时客户有可能在excel中填写了档案编号
                if (StringUtils.isNotEmpty(adjFileValStr) &&  !adjFileNumberList.contains(adjFileValStr)) {
                    // 不是同一份档案编号
                    String errorMsg = String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName);
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
                // 定调薪档案赋值-定调薪档案编号、名称
                String number = curObj.getString("number");
                String name = curObj.getString("name");
                // The row's adjfile becomes the current version's number, name and id. $imptattr
                // names the attribute under which the value is stored: number when one exists,
                // otherwise name.
                JSONObject adjFileObj = new JSONObject();
                adjFileObj.put("number", number);
                adjFileObj.put("name", name);
                // 设置定调薪档案ID
                adjFileObj.put("id", curObj.getLong("id"));

                if (SWCStringUtils.isNotEmpty(number)) {
                    adjFileObj.put("$imptattr", "number");
                } else {
                    adjFileObj.put("$imptattr", "name");
                }
                billData.getData().getJSONObject("applybillent")
                        .put("adjfile", adjFileObj);
                // 重写定调薪档案
                if (baseAdjFileMap == null) {
                    baseAdjFileMap = new HashMap<>(16);
                }
                // The entry under this number is replaced by the current version alone, so every
                // later step resolves this file to that version's id.
                baseAdjFileMap.put(number, Collections.singletonList(curObj));
                baseDataMap.put("adjfile", baseAdjFileMap);
            } else {
                // 存在多份定调薪档案时，档案编号为空需提示填写档案编号
                if (StringUtils.isEmpty(adjFileValStr)) {
                    // The wording follows the bill type. Adjustment bills ask for the number for
                    // adjusting, and all other types ask for it for fixing.
                    String errorMsg = String.format(Locale.ROOT, fixMultiFileErrorMsg, employeeNumber, personName);
                    if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionTypeStr)) {
                        errorMsg = String.format(Locale.ROOT, adjMultiFileErrorMsg, employeeNumber, personName);
                    }
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
                if (StringUtils.isNotEmpty(adjFileValStr) && !adjFileNumberList.contains(adjFileValStr)) {
                    // 不是同一份档案编号
                    String errorMsg = String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName);
                    addErrorMsg(billData, importLog, errorMsg);
                    continue;
                }
            }
            // 控制组织是否相同
            String confirmFileStr = ApplyBillValidateHelper.getBaseDataImptAttrStr(billData, "adjfile", false);
            // The org check uses the resolved file record. A value missing from the map skips the
            // check.
            if (CollectionUtils.isEmpty(baseAdjFileMap.get(confirmFileStr))) {
                continue;
            }
            Long comOrgId = baseAdjFileMap.get(confirmFileStr).get(0).getLong("org.id");
            String orgName = applyBillObj.getString("org.name");
            // A file whose org id is null passes.
            if (comOrgId != null && !comOrgId.equals(orgId)) {
                String errorMsg = String.format(Locale.ROOT, orgNoEqualErrorMsg, employeeNumber, orgName);
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * 必填字段为空校验
     *
     * @param dataList   导入数据
     * @param importLog  importLog
     */
    private void mustInputFieldCheck(List<EntryImptBillData> dataList, ImportLog importLog,
                                           DataEntityPropertyCollection applyBillEntryProp) {
        // Per row not yet in error, four checks run. Required columns from salMustCol must be
        // non-blank. Date columns must parse with the property's own format and fall between the
        // fixed floor date and the system maximum date. Combo text must equal an item's display
        // name, and text must not exceed its maximum length. Missing required fields and unknown
        // combo values are each gathered into one message; date and length problems are added one
        // by one.
        String[] mustColArr = salMustCol.split(",");
        for (int i = 0; i < dataList.size(); i++) {
            EntryImptBillData billData = dataList.get(i);
            Set<Integer> errorRowSet = getErrorRowSet(importLog);
            // 如果已经存在错误，则跳过该行
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // 分录行属性JSON
            Set<String> entryProKeySet =
                    billData.getData().getJSONObject("applybillent").keySet();
            // 必填项数组
            ArrayList<String> mustInputFieldSet = Lists.newArrayList();
            ArrayList<String> valueExistFieldSet = Lists.newArrayList();
            // 判定是否为空
            for (String entryProKey : mustColArr) {
                // 分录行属性值
                String entryProValue =
                        billData.getData().getJSONObject("applybillent").getString(entryProKey);
                // Required fields are named with the localized display name, like the other
                // messages.
                String entryProName = ((IDataEntityProperty) applyBillEntryProp.get(entryProKey)).getDisplayName().getLocaleValue();
                if (StringUtils.isBlank(entryProValue)) {
                    mustInputFieldSet.add(entryProName);
                }
            }
            // 日期、下拉框、文本值校验
            for (String entryProKey : entryProKeySet) {
                // 分录行属性值
                String entryProValue = billData.getData().getJSONObject("applybillent").getString(entryProKey);
                DynamicProperty property = (DynamicProperty) applyBillEntryProp.get(entryProKey);
                String entryProName = property == null ? null : property.getDisplayName().getLocaleValue();
                // Blank values are not checked for format here; the required-field list above
                // already covers the columns that must be filled.
                if (StringUtils.isBlank(entryProValue) || property == null) {
                    continue;
                }
                if (property instanceof DateProp) {
                    try {
                        DateProp dateProp = (DateProp) property;
                        DateFormat dateFormat = dateProp.getDateFormat();
                        Date curDate = dateFormat.parse(entryProValue);
                        // 日期范围判断
                        if (!SWCDateTimeUtils.isCover(curDate, dateFormat.parse("1900-01-01"), HRDateTimeUtils.getSysMaxDate())) {
                            String errorMsg = String.format(Locale.ROOT, dateRangeMsg, entryProName,
                                    SWCDateTimeUtils.format(curDate, "yyyy-MM-dd"), "1900", "2999");
                            addErrorMsg(billData, importLog, errorMsg);
                        }
                    } catch (Exception ex) {
                        logger.error("AdjBillEntryBizHelper.mustInputFieldValidate cellVal is{},Exception:{}", entryProValue,
                                ex.getMessage());
                        String errorMsg = String.format(Locale.ROOT, dateFormatMsg, entryProName);
                        addErrorMsg(billData, importLog, errorMsg);
                    }
                }
                // 下拉框属性验证
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    comboIsExist(entryProValue, entryProName, comboItems, valueExistFieldSet);
                }
                //文本属性验证
                if (property instanceof TextProp) {
                    if (StringUtils.isNotBlank(entryProValue)) {
                        int maxLenth = ((TextProp) property).getMaxLenth();
                        // A maximum of 0 applies no limit. Example: with a limit of 50, a value of
                        // 51 characters fails.
                        if (maxLenth != 0 && entryProValue.length() > maxLenth) {
                            String errorMsg = String.format(Locale.ROOT, maxLenthMsg, entryProName, maxLenth);
                            addErrorMsg(billData, importLog, errorMsg);
                        }
                    }
                }
            }
            if (!mustInputFieldSet.isEmpty()) {
                // Example: both required fields blank give the prefix, the two names joined by 、,
                // and then emptyMsg.
                String errorMsg = mustInputMsg + String.join("、", mustInputFieldSet) + emptyMsg;
                addErrorMsg(billData, importLog, errorMsg);
            }
            if (!valueExistFieldSet.isEmpty()) {
                String errorMsg = String.join("、", valueExistFieldSet) + notExistOrErrorMsg;
                addErrorMsg(billData, importLog, errorMsg);
            }
        }
    }

    /**
     * Builds a map from display name to value for the combo items, where the last item wins when
     * names repeat. It records the field when the imported text names no item, or names an item
     * with a blank value.
     */
    private void comboIsExist(String entryProValue, String entryProName, List<ValueMapItem> comboItems,
                              ArrayList<String> valueExistFieldSet) {
        Map<String, String> nameToValue = comboItems.stream().collect(
                Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue, (o1, o2) -> o2));
        if (StringUtils.isBlank(nameToValue.get(entryProValue))) {
            valueExistFieldSet.add(entryProName);
        }
    }
    /**
     * Null-tolerant view over a fastjson object for chained reads. Once a level is missing,
     * getJSONObjectWrapper keeps returning the same empty wrapper, so a chain such as
     * applybillent, employee, empnumber ends in null instead of throwing.
     */
    private static class JSONObjectWrapper {
        private final JSONObject currentJsonObject;

        public JSONObjectWrapper(final JSONObject jsonObject) {
            currentJsonObject = jsonObject;
        }

        public JSONObjectWrapper getJSONObjectWrapper(String key) {
            // Returning this is enough, because the wrapper holds nothing besides the possibly
            // null object.
            if (currentJsonObject == null) return this;
            return new JSONObjectWrapper(currentJsonObject.getJSONObject(key));
        }

        /**
         * Returns null for a missing object or an empty key; otherwise returns fastjson's
         * conversion of the stored value to Long.
         */
        public Long getLong(String key) {
            if (currentJsonObject == null || SWCStringUtils.isEmpty(key))
                return null;
            return currentJsonObject.getLong(key);
        }

        public String getString(String key) {
            if (currentJsonObject == null || SWCStringUtils.isEmpty(key))
                return null;
            return currentJsonObject.getString(key);
        }

        public JSONObject getJSONObject(String key) {
            if (currentJsonObject == null || SWCStringUtils.isEmpty(key))
                return null;
            return currentJsonObject.getJSONObject(key);
        }

        public JSONObject currentJSONObject() {
            return currentJsonObject;
        }
    }

    /**
     * Every row error goes through DecAdjCommonImportHelper, the same helper whose getErrorRowSet
     * the checks read to skip rows that have failed.
     */
    private void addErrorMsg(EntryImptBillData billData, ImportLog importLog, String msg) {
        DecAdjCommonImportHelper.addErrorMsg(billData, importLog, msg);
    }

    /**
     * Called anew at each row in every loop and never cached here, so errors added by earlier
     * steps are always seen.
     */
    private Set<Integer> getErrorRowSet(ImportLog importLog) {
        return DecAdjCommonImportHelper.getErrorRowSet(importLog);
    }

}
