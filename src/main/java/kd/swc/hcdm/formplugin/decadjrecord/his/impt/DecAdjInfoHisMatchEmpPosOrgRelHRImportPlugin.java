/*
 * Supports importing history rows that are matched to an employee position-organization relation
 * instead of an adjustment file. In beforeInitValidator it reads isUseFile. When that is false, it
 * registers DecAdjInfoHisMatchEmpPosOrgRelValidator with the shared relFieldMap, plus an
 * AFTER-role validator that strips auto-filled relation fields from the row data. afterF7Matched
 * narrows the matched relations by the row's start date. afterConvertDynamicObjects then copies
 * the values collected in relFieldMap onto the converted objects. beforeInitValidator sets
 * isUseFile, so it must run before beforeCallOperation, which unboxes that value.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator.DecAdjInfoHisMatchEmpPosOrgRelValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 按定调薪开始日期过滤匹配到的任职经历，并在转换后回填校验器带出的关联字段
 */
public class DecAdjInfoHisMatchEmpPosOrgRelHRImportPlugin implements HRImportPlugin {
    /**
     * Marker key inside a field's JSON object. The AFTER validator removes a field only when this
     * key is present and true.
     */
    public static final String IS_AUTO_FILL = "$_isAutoFill";
    private Boolean isUseFile;
    /**
     * Per-row map from field name to value, keyed by the ImportBillData instance. It is handed to
     * the relation validator and read back in afterConvertDynamicObjects, so both must use this
     * same map instance.
     */
    private Map<ImportBillData, Map<String,Object>> relFieldMap = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HRImportPlugin.super.afterLoadUserPlugin(args);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HRImportPlugin.super.afterInitContext(args);
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        HRImportPlugin.super.afterQueryRefBd(args);
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        // A missing isUseFile param counts as true, so the validators below are added only when a
        // marker plugin set it to false.
        this.isUseFile = MapUtils.getBoolean(customParams, "isUseFile", Boolean.TRUE);
        if (isUseFile) {
            return;
        }
        args.getAbstractValidateHandler().add(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new DecAdjInfoHisMatchEmpPosOrgRelValidator(relFieldMap));
        // This validator runs after the others (role AFTER). For example, a row whose adminorg
        // object carries $_isAutoFill=true loses adminorg, while one without the flag, or with it
        // false, keeps it. Once a field is removed, later conversion no longer sees it.
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // 清除自动填充的字段
                Set<String> autoFillField = ImmutableSet.of("empposorgrel", "assignment", "adminorg");
                for (ImportBillData billData : list) {
                    JSONObject data = billData.getData();
                    // Rows without data, or without the hcdm_decadjrecord_his object, are left as
                    // they are.
                    if (data == null) {
                        continue;
                    }
                    JSONObject recordHisObject = data.getJSONObject("hcdm_decadjrecord_his");
                    if (recordHisObject == null) {
                        continue;
                    }
                    for (String field : autoFillField) {
                        if (recordHisObject.containsKey(field)) {
                            JSONObject adminOrgObject = recordHisObject.getJSONObject(field);
                            if (adminOrgObject == null
                                    || !adminOrgObject.containsKey(IS_AUTO_FILL)
                                    || !adminOrgObject.getBoolean(IS_AUTO_FILL)) {
                                continue;
                            }
                            recordHisObject.remove(field);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HRImportPlugin.super.afterF7Matched(args);
        String fieldId = args.getFieldId();
        List<DynamicObject> baseDataDys = args.getBaseDataDys();
        if (CollectionUtils.isEmpty(baseDataDys)) {
            return;
        }
        // Only relation matches are filtered here; other fields, and empty match lists, pass
        // through unchanged.
        if ("empposorgrel".equals(fieldId)) {
            // 将不在日期范围内得记录过滤掉
            List<DynamicObject> empPosOrgRels = new ArrayList<>(10);
            for (DynamicObject empPosOrgRel : baseDataDys) {
                Date startDate = empPosOrgRel.getDate("startdate");
                Date endDate = empPosOrgRel.getDate("enddate");
                JSONObject hisObject = args.getData();
                Date excelStartDate = hisObject.getDate("startdate");
                // Keeps a relation only when the row's startdate passes SWCDateTimeUtils.dayAfter
                // against the relation's startdate and dayBefore against its enddate, as those
                // helpers define them.
                if (SWCDateTimeUtils.dayAfter(excelStartDate, startDate)
                        && SWCDateTimeUtils.dayBefore(excelStartDate, endDate)) {
                    empPosOrgRels.add(empPosOrgRel);
                }
            }
            if (CollectionUtils.isEmpty(empPosOrgRels)) {
                // 设置匹配结果为空
                args.getBaseDataDys().clear();
            } else {
                args.setBaseDataDys(empPosOrgRels);
            }
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        if (isUseFile) {
            return;
        }
    }

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        HRImportPlugin.super.afterConvertDynamicObjects(args);
        List<ImportBillData> importBillDatas = args.getImportBillDatas();
        Set<ImportBillData> importBillDataSet = relFieldMap.keySet();
        // If the validator collected nothing for any row, no converted object is touched.
        if (CollectionUtils.isEmpty(importBillDataSet)) {
            return;
        }
        // Indexes the rows by primary key, which must be a Long. When two rows share a key, the
        // later row wins.
        Map<Long, ImportBillData> importBillDataMap = importBillDatas.stream()
                .collect(Collectors.toMap(item -> (Long) item.getPkId(), Function.identity(), (old, newItem) -> newItem));
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        // Only the objects stored under "default" are updated.
        DynamicObject[] hisList = dynamicObjects.get("default");
        if (hisList == null || hisList.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : hisList) {
            // Each converted object's id is looked up against the row pkIds; objects with no
            // matching row are skipped.
            long pkId = dynamicObject.getLong("id");
            ImportBillData importBillData = importBillDataMap.get(pkId);
            if (importBillData == null) {
                continue;
            }
            Map<String, Object> keyValueMap = relFieldMap.get(importBillData);
            if (CollectionUtils.isEmpty(keyValueMap)) {
                continue;
            }
            // Each collected field name and value is set on the object, overwriting whatever
            // conversion put there.
            keyValueMap.forEach(dynamicObject::set);
        }
    }
}
