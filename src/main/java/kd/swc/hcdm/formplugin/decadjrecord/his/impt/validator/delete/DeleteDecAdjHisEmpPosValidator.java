/*
 * Checks rows of a salary adjustment history delete import before the main import validation, and
 * fills in missing position and admin organization values. validate reads every row that is not
 * already marked as an error, collects employee and position numbers, and loads the matching
 * hsbs_empposorgrel records in one query. It then flags rows whose position belongs to a different
 * employee. matchDecAdjData loads the non-deleted hcdm_decadjrecord records for the same
 * employees. Each row either gets its blanks filled from a single matching position, or gets an
 * error when several positions still fit.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator.delete;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 员工任职关系校验器
 * 校验员工与任职是否属于同一员工，并匹配定调薪数据回填任职关系和行政组织
 */
public class DeleteDecAdjHisEmpPosValidator extends AbstractValidateHandler {

    /**
     * Key of the entity inside each import row; every parseObjectAttr and getEntityObject call
     * passes it to find the row's field values.
     */
    private final String entityKey;

    public DeleteDecAdjHisEmpPosValidator(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // BEFORE places this handler ahead of the validators that run later in the import chain.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> datas, ImportLog importLog) {
        // 获取已有错误的行号集合，跳过这些行避免重复校验
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);
        // Both sets are built from the rows' own values so that each lookup runs as one IN query
        // instead of one query per row.
        Set<String> empPosNumberSet = new HashSet<>(16);
        Set<String> empNumberSet = new HashSet<>(16);
        for (ImportBillData importBillData : datas) {
            // 跳过已有错误的行
            if (errorRowSet.contains(importBillData.getStartIndex())) {
                continue;
            }
            // A row with no employee number is ignored here and in both later passes, so it can
            // never get an error or a filled value from this validator.
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "employee", "empnumber");
            if (SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }
            empNumberSet.add(empNumber);
            // A row without a position number still adds its employee, so matchDecAdjData can
            // later choose a position for it.
            String empPosNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "empposorgrel", "number");
            if (!SWCStringUtils.isEmpty(empPosNumber)) {
                empPosNumberSet.add(empPosNumber);
            }
        }

        // 如果没有有效的员工编号，提前返回
        if (CollectionUtils.isEmpty(empNumberSet)) {
            // Returning here also skips matchDecAdjData, since that lookup is keyed only by
            // employee number.
            return;
        }

        // 查询任职数据
        Map<String, DynamicObject> empPosDatasMap = Collections.emptyMap();
        // When no row names a position, the map stays empty and the check below cannot raise any
        // mismatch.
        if (!CollectionUtils.isEmpty(empPosNumberSet)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
            QFilter[] filters = new QFilter[]{
                    new QFilter("number", "in", empPosNumberSet)
            };
            DynamicObject[] empPosDatas = helper.queryOriginalArray(
                    "id,number,employee.empnumber,adminorg.number",
                    filters);
            if (empPosDatas != null && empPosDatas.length > 0) {
                // If two positions share a number, the first one returned is kept and the others
                // are dropped.
                empPosDatasMap = Arrays.stream(empPosDatas)
                        .collect(Collectors.toMap(
                                obj -> obj.getString("number"),
                                obj -> obj,
                                (v1, v2) -> v1));
            }
        }

        // 校验员工与任职是否属于同一员工
        for (ImportBillData importBillData : datas) {
            // Uses the same skip rules as the first pass, so only rows that added their numbers to
            // the query are checked.
            if (errorRowSet.contains(importBillData.getStartIndex())) {
                continue;
            }
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "employee", "empnumber");
            if (SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }
            String empPosNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "empposorgrel", "number");
            String empPosOrgRelOrg = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "adminorg", "number");

            boolean empPosNumberExist = !SWCStringUtils.isEmpty(empPosNumber);

            // No error is raised when a position number is not found or the position has no
            // employee. For example, employee E1 with position P9 fails only if P9 exists and its
            // employee.empnumber is some other value such as E2.
            if (empPosNumberExist) {
                DynamicObject empPosRelObj = empPosDatasMap.get(empPosNumber);
                if (empPosRelObj != null) {
                    String empPosEmpNumber = empPosRelObj.getString("employee.empnumber");
                    if (!SWCStringUtils.isEmpty(empPosEmpNumber) && !empNumber.equals(empPosEmpNumber)) {
                        DecAdjCommonImportHelper.writeRowErrorMsg(importBillData, importLog,
                                ResManager.loadKDString("所填写的员工“{0}”与任职经历“{1}”非同一员工，无法导入，请检查核对。",
                                        "DecAdjEmployeeEmpPosMatchValidator_0",
                                        "swc-hcdm-formplugin",
                                        empNumber, empPosNumber));
                    }
                }
            }
        }

        // 匹配定调薪数据并回填
        matchDecAdjData(datas, importLog, empNumberSet);
    }

    /**
     * 匹配定调薪数据并回填任职关系和行政组织
     */
    private void matchDecAdjData(List<ImportBillData> datas, ImportLog importLog, Set<String> empNumberSet) {
        // The error rows are read again from importLog instead of reusing the set from validate,
        // so this pass sees the log as it stands after the mismatch check.
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);
        // 查询hcdm_decadjrecord表中所有符合条件的数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");

        // Only records whose isdeleted is "0" are candidates for matching.
        QFilter[] filters = new QFilter[]{
                new QFilter("employee.empnumber", "in", empNumberSet),
                new QFilter("isdeleted", "=", "0")
        };

        DynamicObject[] decAdjDatas = helper.queryOriginalArray(
                "id,empposorgrel.id,empposorgrel.number,employee.empnumber,adminorg.number",
                filters);

        // With no existing records there is nothing to match, so every row keeps the values it was
        // imported with.
        if (decAdjDatas == null || decAdjDatas.length == 0) {
            return;
        }

        // 按员工编号分组
        Map<String, List<DynamicObject>> empDecAdjMap = Arrays.stream(decAdjDatas)
                .collect(Collectors.groupingBy(obj -> obj.getString("employee.empnumber")));

        // For each row, the employee's records are narrowed by the position and admin organization
        // the row already gives, and the number of distinct positions left decides the outcome.
        for (ImportBillData importBillData : datas) {
            // 跳过已有错误的行
            if (errorRowSet.contains(importBillData.getStartIndex())) {
                continue;
            }
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "employee", "empnumber");
            if (SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }

            // An employee with no non-deleted records is passed through without an error or any
            // fill.
            List<DynamicObject> empDecAdjList = empDecAdjMap.get(empNumber);
            if (CollectionUtils.isEmpty(empDecAdjList)) {
                continue;
            }

            String empPosNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "empposorgrel", "number");
            String adminOrgNumber = DecAdjCommonImportHelper.parseObjectAttr(importBillData, entityKey, "adminorg", "number");

            // 筛选匹配的记录
            Map<String, List<DynamicObject>> empPosGroupMap = empDecAdjList.stream()
                    .filter(obj -> !SWCStringUtils.isEmpty(obj.getString("empposorgrel.number")))
                    .filter(obj -> SWCStringUtils.isEmpty(empPosNumber) || empPosNumber.equals(obj.getString("empposorgrel.number")))
                    .filter(obj -> SWCStringUtils.isEmpty(adminOrgNumber) || adminOrgNumber.equals(obj.getString("adminorg.number")))
                    .collect(Collectors.groupingBy(obj -> obj.getString("empposorgrel.number"), LinkedHashMap::new, Collectors.toList()));

            // Counts distinct position numbers, not records. If E1 has two records on P1 and one
            // on P2 and the row gives neither value, size is 2. If the row gives P1, size is 1.
            int size = empPosGroupMap.size();

            if (size == 1) {
                // With one position left, its first record in query order supplies the values to
                // fill.
                List<DynamicObject> matchedList = empPosGroupMap.values().iterator().next();
                if (!CollectionUtils.isEmpty(matchedList)) {
                    DynamicObject matchedRecord = matchedList.get(0);
                    // 回填数据到importBillData
                    writeBackMatchedData(importBillData, matchedRecord, empPosNumber, adminOrgNumber);
                }
            } else if (size > 1) {
                // LinkedHashMap keeps the positions in query order, so the message lists them, for
                // example, as "P1、P2".
                String foundEmpPosNumbers = String.join("、", empPosGroupMap.keySet());
                DecAdjCommonImportHelper.writeRowErrorMsg(importBillData, importLog,
                        ResManager.loadKDString("该人员存在多条任职，任职编号{0}，需先填写任职编号，再进行导入。",
                                "DecAdjMultipleEmpPosOrgRelValidator_0",
                                "swc-hcdm-formplugin",
                                foundEmpPosNumbers));
            }
            // size == 0 不报错
        }
    }

    /**
     * 将匹配到的数据回填到importBillData中
     */
    private void writeBackMatchedData(ImportBillData importBillData, DynamicObject matchedRecord,
                                      String originalEmpPosNumber, String originalAdminOrgNumber) {
        // Without an entity object for entityKey in the row there is nowhere to write, so nothing
        // is filled.
        JSONObject dataJson = DecAdjCommonImportHelper.getEntityObject(importBillData, entityKey);
        if (dataJson == null) {
            return;
        }

        // 回填任职关系
        if (SWCStringUtils.isEmpty(originalEmpPosNumber)) {
            // The position is filled only when the row left it blank, so a value the user entered
            // is never replaced.
            JSONObject empPosObj = dataJson.getJSONObject("empposorgrel");
            if (empPosObj == null) {
                empPosObj = new JSONObject();
                dataJson.put("empposorgrel", empPosObj);
            }
            // The id is written along with the number, and $imptattr is set to "number".
            empPosObj.put("$imptattr", "number");
            empPosObj.put("id", matchedRecord.getLong("empposorgrel.id"));
            empPosObj.put("number", matchedRecord.getString("empposorgrel.number"));
        }

        // 回填行政组织
        if (SWCStringUtils.isEmpty(originalAdminOrgNumber)) {
            // The admin org is filled independently of the position, so a row that gave only a
            // position can still get its admin org from the matched record.
            JSONObject adminOrgObj = dataJson.getJSONObject("adminorg");
            if (adminOrgObj == null) {
                adminOrgObj = new JSONObject();
                dataJson.put("adminorg", adminOrgObj);
            }
            adminOrgObj.put("$imptattr", "number");
            // Unlike the position, only the number is written here, with no id.
            adminOrgObj.put("number", matchedRecord.getString("adminorg.number"));
        }
    }
}
