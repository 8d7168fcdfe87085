/*
 * Customises the HR import of pay adjustment records. The import type picks the path: isDelete is
 * true only when the type equals "delete", ignoring case. On that path only existence validators
 * and operation options are set. For other imports, the plugin removes the platform's uniqueness
 * plugin, replaces the permission and custom validators, and trims loaded rows to primary, latest,
 * non-deleted employee positions. Before saving, it fills defaults and copies employee,
 * assignment, position, org and job from the stored empposorgrel. The employee-position lookup
 * first gets extra fields added in beforeQueryRefBd; afterF7Matched and afterLoadEntity filter on
 * those fields.
 */
package kd.swc.hcdm.formplugin.decadjrecord.pay.impt;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.formplugin.hrperson.HRPersonUniquePlugin;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjByEmpPosValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjStartDateDefaultValidator;
import kd.swc.hcdm.formplugin.decadjrecord.pay.impt.validator.DecAdjInfoPayHRImportPermIgnoreValidator;
import kd.swc.hcdm.formplugin.decadjrecord.pay.impt.validator.DecAdjInfoPayHRImportValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DecAdjInfoPayHRImportPlugin implements HRImportPlugin, DecAdjRecordConstants {

    private static final Log logger = LogFactory.getLog(DecAdjInfoPayHRImportPlugin.class);

    /**
     * 将发起页面的权限应用ID作为扩展参数传递
     */
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // If no show parameter is found for the page, no extension parameter is set.
        FormShowParameter formShowParameter = SessionManager.getCurrent().getFormShowParameter(args.getPageId());
        if (formShowParameter != null) {
            String checkRightAppId = formShowParameter.getCheckRightAppId();
            // The app id is stored as the extension parameter; beforeInitValidator passes
            // args.getExtParams() to the custom validator.
            args.setExtParams(checkRightAppId);
        }
    }

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HRImportPlugin.super.afterLoadUserPlugin(args);
        // 去除基础导入里校验导入数据是否唯一的平台类
        List<HRImportPlugin> userPlugin = args.getUserPlugin();
        // removeIf changes the plugin list in place and drops every HRPersonUniquePlugin instance,
        // not just the first one.
        userPlugin.removeIf(item -> item instanceof HRPersonUniquePlugin);
    }

    /**
     * Delete imports only register two existence validators bound to hcdm_decadjrecord_pay and
     * return early. Other imports replace the data-rule permission validator and the custom
     * validator. Because of the early return, the isDelete argument passed to the custom validator
     * is always false.
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        if (isDelete(args.getContext())) {
            args.getAbstractValidateHandler().add(ValidatorEnum.EXISTS_VALIDATOR, new DeleteDecAdjStartDateDefaultValidator("hcdm_decadjrecord_pay"));
            args.getAbstractValidateHandler().add(ValidatorEnum.EXISTS_VALIDATOR, new DeleteDecAdjByEmpPosValidator("hcdm_decadjrecord_pay"));
            return;
        }

        // 添加批量权限校验忽略
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new DecAdjInfoPayHRImportPermIgnoreValidator());
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR,
                new DecAdjInfoPayHRImportValidator(args.getExtParams(), isDelete(args.getContext())));
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        HRImportPlugin.super.beforeLoadEntity(args);
        // 添加isdeleted=0的限制
        args.getCommonFilters().add(new QFilter("isdeleted", "=", "0"));
    }

    /**
     * Only runs for non-delete imports where both the bill data and the loaded arrays are
     * non-empty. It filters each loaded array down to primary, active, latest, non-deleted rows
     * whose empstage matches the assignment's empstage.
     */
    @Override
    public void afterLoadEntity(AfterLoadEntityEventArgs args) {
        HRImportPlugin.super.afterLoadEntity(args);
        if (isDelete(args.getContext())) {
            return;
        }
        List<ImportBillData> billDatas = args.getBillDatas();
        List<DynamicObject[]> oldListDys = args.getListDys();
        if (CollectionUtils.isEmpty(billDatas) || CollectionUtils.isEmpty(oldListDys)) {
            return;
        }
        // The copy is needed because the original list is cleared and refilled while iterating.
        // The caller keeps the same list object and sees only the filtered arrays.
        List<DynamicObject[]> copyListDys = new LinkedList<>(oldListDys);
        oldListDys.clear();
        // 过滤数据重新添加一下
        for (DynamicObject[] listDy : copyListDys) {
            // Null or empty arrays are dropped, but an array that the filter empties is still
            // added. For example, [[a,b],[],[c]] with only a passing becomes [[a],[]], so later
            // arrays can shift position.
            if (listDy == null || listDy.length == 0) {
                continue;
            }
            // Assignment status must equal the string "1". A row that meets every other condition
            // but has a different status is removed.
            oldListDys.add(Arrays.stream(listDy).filter(
                            dy -> dy.getBoolean("empposorgrel.isprimary")
                                    && dy.getBoolean("assignment.isprimary")
                                    && !dy.getBoolean("empposorgrel.isdeleted")
                                    && "1".equals(dy.getString("assignment.assignmentstatus"))
                                    && dy.getBoolean("empposorgrel.islatestrecord")
                                    // 人员任职与任职经历的阶段一致
                                    && dy.getLong("empposorgrel.empstage.id") == dy.getLong("assignment.empstage.id"))
                    .collect(Collectors.toList()).toArray(new DynamicObject[0]));
        }
    }

    /**
     * Always runs the shared helper. For the hsbs_empposf7query lookup it also adds the flag and
     * status fields that setUniqueEmpPosOrgRel reads, and then runs the position-specific helper.
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        DecAdjCommonImportHelper.beforeQueryRefBd(args);
        if ("hsbs_empposf7query".equals(args.getBaseDataName())) {
            // LinkedHashSet keeps the field order and drops duplicates before they are added to
            // the select fields.
            LinkedHashSet<String> addFields = new LinkedHashSet<>(10);
            addFields.add("employee");
            addFields.add("assignment");
            addFields.add("assignment.isprimary");
            addFields.add("assignment.assignmentstatus");
            addFields.add("isprimary");
            addFields.add("islatestrecord");
            addFields.add("isdeleted");
            args.getSelectFields().addAll(addFields);
            DecAdjCommonImportHelper.beforeQueryRefBdForPos(args);
        }
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        // 判断F7匹配结果是否唯一
        setUniqueEmpPosOrgRel(args);
    }

    /**
     * Delete imports set only the three permission options on each operation. Other imports first
     * fill default values, then copy relation values, and then also set isFillPersonData. A null
     * options map is skipped on both paths.
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        if (isDelete(args.getContext())) {
            Map<String, OperateOption> operateOptions = args.getOperateOptions();
            if (operateOptions != null) {
                operateOptions.forEach(
                        (key, operateOption) -> {
                            operateOption.setVariableValue("ishasright", "true");
                            operateOption.setVariableValue("skipCheckDataPermission", "false");
                            operateOption.setVariableValue("skipCheckSpecialDataPermission", "false");
                        });
            }
            return;
        }
        // 设置默认值
        setDefaultValue(args);
        // 设置关联信息
        setRelationValue(args);
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        if (operateOptions != null) {
            operateOptions.forEach(
                    (key, operateOption) -> {
                        operateOption.setVariableValue("ishasright", "true");
                        operateOption.setVariableValue("skipCheckDataPermission", "false");
                        operateOption.setVariableValue("skipCheckSpecialDataPermission", "false");
                        operateOption.setVariableValue("isFillPersonData", "true");
                    });
        }
    }

    /**
     * Only acts on the empposorgrel field when it has candidates. If any candidate is primary, has
     * a primary assignment, is not deleted, has status "1" and is the latest record, all but the
     * first such candidate are removed. Unlike afterLoadEntity, this check does not compare
     * empstage.
     */
    private void setUniqueEmpPosOrgRel(AfterF7MatchedEventArgs args) {
        List<DynamicObject> baseDataDys = args.getBaseDataDys();
        if (CollectionUtils.isEmpty(baseDataDys) || !"empposorgrel".equals(args.getFieldId())) {
            return;
        }
        List<DynamicObject> noDels = baseDataDys.stream().filter(dy -> !dy.getBoolean("isdeleted")).collect(Collectors.toList());
        List<DynamicObject> list = baseDataDys.stream()
                .filter(dy -> dy.getBoolean("isprimary")
                        && dy.getBoolean("assignment.isprimary")
                        && !dy.getBoolean("isdeleted")
                        && "1".equals(dy.getString("assignment.assignmentstatus"))
                        && dy.getBoolean("islatestrecord"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(list)) {
            baseDataDys.clear();
            baseDataDys.add(list.get(0));
        } else {
            // 未匹配到符合要求的人员任职时，仅在未删除数据不超过一条时清空匹配结果
            if (noDels.size() <= 1) {
                baseDataDys.clear();
            }
        }
    }

    /**
     * The frequency, currency and reason records and the maximum end date are loaded once per
     * batch, before the loop. A field is filled only when it is null, so imported values are kept.
     * Array entries that are not DynamicObjects are skipped.
     */
    private void setDefaultValue(BeforeCallOperationEventArgs args) {
        Object[] dynamicObjects = args.getDynamicObjects();
        Date sysMaxEffEndDate = TimelineServiceHelper.getSysMaxEffEndDate();
        DynamicObject frequencyDy = new SWCDataServiceHelper("hsbs_calfrequency").loadSingle(FREQUENCY_MONTHLY);
        DynamicObject currencyDy = new SWCDataServiceHelper("bd_currency").loadSingle(CURRENCY_CNY);
        DynamicObject rsnDy = new SWCDataServiceHelper("hsbs_salaryadjustrsn").loadSingle(RSN_1070_S);
        for (Object obj : dynamicObjects) {
            if (obj instanceof DynamicObject) {
                DynamicObject decAdjRecordObj = (DynamicObject) obj;
                if (decAdjRecordObj.get("frequency") == null) {
                    // 频率默认为月度
                    decAdjRecordObj.set("frequency", frequencyDy);
                }
                if (decAdjRecordObj.get("currency") == null) {
                    decAdjRecordObj.set("currency", currencyDy);
                }
                if (decAdjRecordObj.get("salaryadjustrsn") == null) {
                    decAdjRecordObj.set("salaryadjustrsn", rsnDy);
                }
                if (decAdjRecordObj.get("enddate") == null) {
                    decAdjRecordObj.set("enddate", sysMaxEffEndDate);
                }
            }
        }
    }

    /**
     * Collects the empposorgrel ids first so a single query covers the whole batch. For each
     * record found in the result, six reference fields are overwritten, whatever the import gave
     * for them. Records whose id is not in the result are left unchanged.
     */
    private void setRelationValue(BeforeCallOperationEventArgs args) {
        Object[] dynamicObjects = args.getDynamicObjects();
        // 获取人员任职ID集合
        Set<Long> empPosOrgRelIds = collectEmpPosOrgRelIds(dynamicObjects);
        // 查询并生成映射表
        Map<Long, DynamicObject> empPosOrgRelMap = queryEmpPosOrgRelMap(empPosOrgRelIds);
        // 缓存类型定义到本地变量，避免重复调用
        DynamicObjectType employeeType = EntityMetadataCache.getDataEntityType("hsbs_employee");
        DynamicObjectType assignmentType = EntityMetadataCache.getDataEntityType("hsbs_assignment");
        DynamicObjectType positionType = EntityMetadataCache.getDataEntityType("hbpm_positionhrf7");
        DynamicObjectType adminType = EntityMetadataCache.getDataEntityType("haos_adminorghrf7");
        DynamicObjectType jobType = EntityMetadataCache.getDataEntityType("hbjm_jobhr");
        // 遍历动态对象列表，设置关联的实体对象
        for (Object obj : dynamicObjects) {
            if (obj instanceof DynamicObject) {
                DynamicObject decAdjRecordObj = (DynamicObject) obj;
                Long empPosOrgRelId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(decAdjRecordObj, "empposorgrel");
                DynamicObject empPosOrgRelDyDb = empPosOrgRelMap.get(empPosOrgRelId);

                if (empPosOrgRelDyDb != null) {
                    // 设置各个属性，创建新的DynamicObject避免共享引用
                    decAdjRecordObj.set("employee", new DynamicObject(employeeType, empPosOrgRelDyDb.get("employee")));
                    decAdjRecordObj.set("assignment", new DynamicObject(assignmentType, empPosOrgRelDyDb.get("assignment")));
                    decAdjRecordObj.set("position", new DynamicObject(positionType, empPosOrgRelDyDb.get("position")));
                    decAdjRecordObj.set("adminorg", new DynamicObject(adminType, empPosOrgRelDyDb.get("adminorg")));
                    decAdjRecordObj.set("company", new DynamicObject(adminType, empPosOrgRelDyDb.get("company")));
                    decAdjRecordObj.set("job", new DynamicObject(jobType, empPosOrgRelDyDb.get("job")));
                }
            }
        }
    }

    /**
     * One query with an "in" filter on id. If ids repeat, the merge function keeps the first row.
     * The map is sized to the number of rows returned.
     */
    private Map<Long, DynamicObject> queryEmpPosOrgRelMap(Set<Long> empPosOrgRelIdSet) {
        // 创建SWCDataServiceHelper对象，用于数据库操作
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        // 查询数据库，获取指定ID集合的数据
        DynamicObject[] queryEmps = helper.queryOriginalArray(
                "id,assignment,employee,position,job,company,adminorg",
                new QFilter[]{new QFilter("id", "in", empPosOrgRelIdSet)}
        );
        // 将查询到的数据转换为Map，key为人员任职ID，value为人员任职动态对象
        return Arrays.stream(queryEmps)
                .collect(Collectors.toMap(
                        empPosOrgRel -> empPosOrgRel.getLong("id"),
                        empPosOrgRel -> empPosOrgRel,
                        (val1, val2) -> val1,
                        () -> new HashMap<>(queryEmps.length)
                ));
    }

    /**
     * The set removes duplicates, so three records that point at the same empposorgrel produce one
     * id and one query row. Records without an empposorgrel add nothing.
     */
    private Set<Long> collectEmpPosOrgRelIds(Object[] dynamicObjects) {
        // 初始化一个空的HashSet，用于存储人员任职ID，初始容量为对象数组的长度
        Set<Long> empPosOrgRelIds = new HashSet<>(dynamicObjects.length);
        // 遍历动态对象数组
        for (Object obj : dynamicObjects) {
            // 判断对象是否为DynamicObject类型
            if (obj instanceof DynamicObject) {
                // 将对象转换为DynamicObject类型
                DynamicObject decAdjRecordObj = (DynamicObject) obj;
                // 获取人员任职字段的DynamicObject对象
                DynamicObject empPosOrgRelDy = decAdjRecordObj.getDynamicObject("empposorgrel");
                // 如果人员任职对象不为空，将其主键ID添加到empPosOrgRelIds集合中
                if (empPosOrgRelDy != null) {
                    empPosOrgRelIds.add(empPosOrgRelDy.getLong("id"));
                }
            }
        }
        return empPosOrgRelIds;
    }

    private Object getDataFromBillData(ImportBillData billData, String fieldName) {
        return DecAdjCommonImportHelper.getDataFromBillData(billData, "hcdm_decadjrecord_pay", fieldName);
    }

    private Object getDataFromBillData(ImportBillData billData, String fieldName, String fieldChildName) {
        return DecAdjCommonImportHelper.getDataFromBillData(billData, "hcdm_decadjrecord_pay", fieldName, fieldChildName);
    }

    /**
     * A null context counts as a non-delete import. The comparison ignores case, so "DELETE" also
     * selects the delete path.
     */
    private boolean isDelete(ImptPluginContext context) {
        if (context == null) {
            return false;
        }
        return "delete".equalsIgnoreCase(context.getImporttype());
    }

}
