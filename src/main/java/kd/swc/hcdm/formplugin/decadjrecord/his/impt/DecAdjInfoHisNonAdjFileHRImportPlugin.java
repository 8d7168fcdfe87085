/*
 * Handles non-file imports of history rows that identify a person through an employee
 * position-organization relation number. Before relation base data is queried, it loads the
 * employees attached to every relation number in the batch. It later uses that map to keep only
 * the matching employee candidates. It registers delete validators or a status validator depending
 * on the import type. Before the save operation it fills assignment and employee from the matched
 * relation and passes isUseFile, the user-filled field list and isFillPersonData to the save
 * option. isUseFile is set in beforeInitValidator and read by the later hooks.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.business.domain.decadjrecord.adjfile.DecAdjRecordImportHelper;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete.DeleteDecAdjStartDateDefaultValidator;
import kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator.DecAdjInfoHisEmpPosOrgStatusValidator;
import kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator.DecAdjInfoHisNonFileValidator;
import kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator.delete.DeleteDecAdjHisEmpPosValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

public class DecAdjInfoHisNonAdjFileHRImportPlugin implements HRImportPlugin {
    /**
     * 是否使用定调薪记录
     */
    private Boolean isUseFile;
    /**
     * Maps a relation number to the set of employee ids on that relation. It is filled in
     * beforeQueryRefBd and read in afterF7Matched, so the relation query must happen before
     * employee matching for the filter to work.
     */
    private Map<String, Set<Long>> empPosOrgRelTempDataMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * 在基础资料对象加载前
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
        // Field ids are compared ignoring case.
        if ("empposorgrel".equalsIgnoreCase(args.getFieldId())) {
            this.parseEmpPosOrgRelTempDataMap(args);
            // These extra fields are loaded on each matched relation so that beforeCallOperation
            // can later read empposorgrel.assignment and empposorgrel.employee.
            args.getSelectFields().add("assignment");
            args.getSelectFields().add("employee");
            args.getSelectFields().add("adminorg");
            DecAdjCommonImportHelper.beforeQueryRefBdForPos(args);
        }
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HRImportPlugin.super.afterF7Matched(args);
        String fieldId = args.getFieldId();
        if ("employee".equalsIgnoreCase(fieldId)) {
            JSONObject data = args.getData();
            if (data == null) {
                return;
            }
            JSONObject empPosOrgRel = data.getJSONObject("empposorgrel");
            if (empPosOrgRel == null) {
                return;
            }
            String fileNumber = empPosOrgRel.getString("number");
            // A relation number absent from the map gives null, and then no employee candidate is
            // kept.
            Set<Long> employeeIds = this.empPosOrgRelTempDataMap.get(fileNumber);
            List<DynamicObject> result = new ArrayList<>(10);
            List<DynamicObject> baseDataDys = args.getBaseDataDys();
            // An empty candidate list is left untouched.
            if (CollectionUtils.isEmpty(baseDataDys)) {
                return;
            }
            // For example, if relation R1 maps to employees {5}, candidates 5 and 7 leave only 5.
            // A row whose relation number was not found ends with an empty list.
            for (DynamicObject baseDataDy : baseDataDys) {
                long tempId = baseDataDy.getLong("id");
                if (employeeIds != null && employeeIds.contains(tempId)) {
                    result.add(baseDataDy);
                }
            }
            args.setBaseDataDys(result);
        }
    }

    /**
     * Collects the relation numbers written in the batch rows and queries the hsbs_empposorgrel
     * records with those numbers whose isdeleted is "0". It then groups the employee ids by
     * number.
     */
    private void parseEmpPosOrgRelTempDataMap(BeforeQueryRefBdEventArgs args) {
        List<ImportBillData> billDataList = args.getBillDataList();
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        Set<String> fileNumberSet = new HashSet<>(16);
        for (ImportBillData importBillData : billDataList) {
            JSONObject data = importBillData.getData();
            JSONObject jsonObject = data.getJSONObject("hcdm_decadjrecord_his");
            if (jsonObject == null) {
                continue;
            }
            JSONObject empPosOrgRel = jsonObject.getJSONObject("empposorgrel");
            if (empPosOrgRel == null) {
                continue;
            }
            String fileNumber = empPosOrgRel.getString("number");
            fileNumberSet.add(fileNumber);
        }
        if (CollectionUtils.isEmpty(fileNumberSet)) {
            return;
        }
        DynamicObject[] dynamicObjects = new SWCDataServiceHelper("hsbs_empposorgrel").queryOriginalArray(
                "id,number,employee.id", new QFilter[] {new QFilter("number", "in", fileNumberSet),
                        new QFilter("isdeleted", "=", "0")});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // The map is replaced only when the query returns rows. Several records that share a
        // number merge their employee ids into one set.
        this.empPosOrgRelTempDataMap =
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(item -> item.getString("number"),
                        Collectors.mapping(item -> item.getLong("employee.id"), Collectors.toSet())));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        // A missing isUseFile counts as true, so nothing is registered unless a marker plugin set
        // it to false.
        this.isUseFile = MapUtils.getBoolean(customParams, "isUseFile", Boolean.TRUE);
        if (isUseFile) {
            return;
        }
        // Delete imports get only the two delete validators, under EXISTS_VALIDATOR, and skip the
        // status validator.
        if (this.isDelete(args.getContext())) {
            args.getAbstractValidateHandler().add(ValidatorEnum.EXISTS_VALIDATOR,
                    new DeleteDecAdjStartDateDefaultValidator("hcdm_decadjrecord_his"));
            args.getAbstractValidateHandler().add(ValidatorEnum.EXISTS_VALIDATOR,
                    new DeleteDecAdjHisEmpPosValidator("hcdm_decadjrecord_his"));
            return;
        }
        // Non-delete imports get the relation status check and the position-or-organization check as custom validators.
        args.getAbstractValidateHandler().add(ValidatorEnum.CUSTOM_VALIDATOR, new DecAdjInfoHisEmpPosOrgStatusValidator());
        args.getAbstractValidateHandler().add(ValidatorEnum.CUSTOM_VALIDATOR, new DecAdjInfoHisNonFileValidator());
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRImportPlugin.super.beforeCreateHeaderColumn(args);
        // adminorg is passed to DecAdjRecordImportHelper.addImportHeaderIndex for the header
        // columns.
        Set<String> fileNumberSet = ImmutableSet.of("adminorg");
        DecAdjRecordImportHelper.addImportHeaderIndex(args, fileNumberSet);
    }

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        HRImportPlugin.super.afterConvertDynamicObjects(args);
        if (isUseFile) {
            return;
        }
    }

    /**
     * 自动填充人员任职经历
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        // Adjustment-file mode and delete imports need no filling, so both return before touching
        // the objects or the save option.
        if (isUseFile || isDelete(args.getContext())) {
            return;
        }
        DynamicObject[] dynamicObjects = (DynamicObject[]) args.getDynamicObjects();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Only empty fields are filled, so values the row already supplied stay. The
            // relation's fields come from the select fields added in beforeQueryRefBd.
            if (dynamicObject.get("assignment") == null) {
                dynamicObject.set("assignment",
                        dynamicObject.getDynamicObject("empposorgrel.assignment"));
            }
            // 人员为空时从任职经历带出
            if (dynamicObject.get("employee") == null) {
                dynamicObject.set("employee",
                        dynamicObject.getDynamicObject("empposorgrel.employee"));
            }
        }
        // 设置保存操作的参数

        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        // The save option is looked up under hcdm_decadjrecord_his. Its variables are strings, and
        // isUseFile is always "false" here because true returned earlier.
        OperateOption save = operateOptions.get("hcdm_decadjrecord_his");
        save.setVariableValue("isUseFile", String.valueOf(this.isUseFile));
        // The field list is passed as a JSON array string.
        save.setVariableValue("userFilledFields", JSON.toJSONString(this.getUserFilledFields(args, this.isUseFile)));
        // 标记需要填充人员信息
        save.setVariableValue("isFillPersonData", "true");
    }

    /**
     * Builds the union of field names that the rows filled, leaving out keys that start with "$",
     * and then adds a fixed set of identity, date and file fields. For example, a row with the
     * keys empposorgrel and $x contributes only empposorgrel.
     */
    private Set<String> getUserFilledFields(BeforeCallOperationEventArgs args, Boolean isUseFile) {
        List<ImportBillData> importBillDatas = args.getImportBillDatas();
        Set<String> userFilledFields = new HashSet<>(16);
        for (ImportBillData importBillData : importBillDatas) {
            JSONObject data = importBillData.getData();
            if (data == null) {
                continue;
            }
            JSONObject hisObject = data.getJSONObject("hcdm_decadjrecord_his");
            if (hisObject == null) {
                continue;
            }
            Set<String> tempField = hisObject.keySet().stream()
                    .filter(key -> !key.startsWith("$") && !userFilledFields.contains(key))
                    .collect(Collectors.toSet());
            userFilledFields.addAll(tempField);
        }
        // These fixed names are added even when no row filled them.
        userFilledFields.add("employee");
        userFilledFields.add("assignment");
        userFilledFields.add("adminorg");
        userFilledFields.add("empposorgrel");
        userFilledFields.add("adjfile");
        userFilledFields.add("adjfilev");
        userFilledFields.add("standarditem");
        userFilledFields.add("startdate");
        userFilledFields.add("enddate");
        return userFilledFields;
    }

    /**
     * A null context counts as not a delete. The import type is compared to "delete" ignoring
     * case.
     */
    private boolean isDelete(ImptPluginContext context) {
        if (context == null) {
            return false;
        }
        return "delete".equalsIgnoreCase(context.getImporttype());
    }
}
