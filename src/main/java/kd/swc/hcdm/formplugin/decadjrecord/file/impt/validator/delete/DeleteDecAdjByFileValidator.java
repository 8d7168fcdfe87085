/*
 * Validates the adjustment-file reference on delete-import rows before the main import runs.
 * validate skips flagged rows and rows without an employee number, then sends rows with a file
 * number to validateFileMatch and groups the others by employee for matchDecAdjByEmpNumber.
 * validateFileMatch loads the named files in one query and flags rows whose file status is not C
 * or D, or whose file belongs to another employee. matchDecAdjByEmpNumber derives each employee's
 * distinct files from their undeleted hcdm_decadjrecord records, then either writes the single
 * file back into every row of that employee or flags all of those rows.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 删除定调薪导入校验：档案信息-档案编码校验。
 * <p>
 * <ul>
 *     <li>档案信息不填写：多条记录时检验不通过</li>
 *     <li>档案信息填写：校验员工与档案是否匹配，不匹配检验不通过</li>
 *     <li>档案信息填写：档案状态不属于已审核、已失效，检验不通过</li>
 * </ul>
 */
public class DeleteDecAdjByFileValidator extends AbstractValidateHandler {

    /**
     * Entity key used for every DecAdjCommonImportHelper read and write-back in this class.
     */
    private final String entityKey;

    public DeleteDecAdjByFileValidator(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);

        // 1. 收集待处理数据
        Set<String> filledFileNumbers = new HashSet<>(16);
        Map<String, List<ImportBillData>> noFileBillDataMap = new HashMap<>(16);
        Set<String> needCheckEmpNumbers = new HashSet<>(16);

        for (ImportBillData billData : list) {
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "employee", "empnumber");
            String fileNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "adjfile", "number");
            if (SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }
            if (!SWCStringUtils.isEmpty(fileNumber)) {
                filledFileNumbers.add(fileNumber);
            } else {
                needCheckEmpNumbers.add(empNumber);
                // Rows without a file number are kept per employee, and every row of one employee
                // later gets the same outcome: either the same write-back or the same error.
                noFileBillDataMap.computeIfAbsent(empNumber, k -> new ArrayList<>()).add(billData);
            }
        }

        if (CollectionUtils.isEmpty(filledFileNumbers) && CollectionUtils.isEmpty(needCheckEmpNumbers)) {
            return;
        }

        // 场景一：填写了档案编码，校验员工与档案匹配 + 档案状态校验
        if (!CollectionUtils.isEmpty(filledFileNumbers)) {
            validateFileMatch(list, importLog, errorRowSet, filledFileNumbers);
        }

        // 场景二：未填写档案编码，按员工编号查询定调薪档案
        if (!CollectionUtils.isEmpty(needCheckEmpNumbers)) {
            matchDecAdjByEmpNumber(importLog, needCheckEmpNumbers, noFileBillDataMap);
        }
    }

    /**
     * 校验填写档案编码时，员工与档案是否匹配 + 档案状态校验
     */
    private void validateFileMatch(List<ImportBillData> list, ImportLog importLog,
                                   Set<Integer> errorRowSet, Set<String> filledFileNumbers) {
        // 批量查询档案信息（含状态）
        DynamicObject[] files = new SWCDataServiceHelper("hcdm_adjfileinfo")
                .queryOriginalArray("id,number,name,filestatus,employee.empnumber",
                        new QFilter[]{new QFilter("number", "in", filledFileNumbers)});

        // When none of the numbers has a file, no row is flagged by this pass.
        if (files == null || files.length == 0) {
            return;
        }

        // 构建档案编码->档案信息的映射
        Map<String, List<DynamicObject>> fileByNumberMap = Arrays.stream(files)
                .collect(Collectors.groupingBy(f -> f.getString("number")));

        for (ImportBillData billData : list) {
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            String fileNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "adjfile", "number");
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "employee", "empnumber");

            if (SWCStringUtils.isEmpty(fileNumber) || SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }

            List<DynamicObject> fileList = fileByNumberMap.get(fileNumber);
            if (CollectionUtils.isEmpty(fileList)) {
                continue;
            }

            // Only the first record found for a file number is checked.
            DynamicObject file = fileList.get(0);

            // 先校验档案状态，仅已审核(C)或已失效(D)可操作
            String status = file.getString("filestatus");
            // The status check comes first and ends the row with continue, so a row gets at most
            // one of the two messages. The comparison ignores case, and a null status fails both
            // tests and is reported.
            if (!"C".equalsIgnoreCase(status)
                    && !"D".equalsIgnoreCase(status)) {
                DecAdjCommonImportHelper.writeRowErrorMsg(billData, importLog, ResManager.loadKDString(
                        "该人员定调薪档案状态为{0}，只有定调薪档案状态为已审核或已失效才能进行操作。",
                        "DecAdjEmployeeFileMatchValidator_1", "swc-hcdm-formplugin",
                        getFileStatusName(status)));
                continue;
            }

            // 校验员工与档案匹配
            String fileEmpNumber = file.getString("employee.empnumber");
            // A file with no employee number is never reported as a mismatch.
            if (!SWCStringUtils.isEmpty(fileEmpNumber) && !empNumber.equals(fileEmpNumber)) {
                DecAdjCommonImportHelper.writeRowErrorMsg(billData, importLog, ResManager.loadKDString("所填写的员工“{0}”与档案编码“{1}”非同一员工，无法导入，请检查核对。",
                        "DecAdjEmployeeFileMatchValidator_0", "swc-hcdm-formplugin", empNumber, fileNumber));
            }
        }
    }

    /**
     * 未填写档案编码时，按员工编号查询定调薪档案
     */
    private void matchDecAdjByEmpNumber(ImportLog importLog, Set<String> needCheckEmpNumbers,
                                        Map<String, List<ImportBillData>> noFileBillDataMap) {
        // Unlike the position validator, this query filters only by employee and the deletion
        // flag, so every live record of each employee counts toward that employee's set of files.
        DynamicObject[] decAdjRecords = new SWCDataServiceHelper("hcdm_decadjrecord")
                .queryOriginalArray("id,adjfile.id,adjfile.number,adjfile.name,employee.empnumber",
                        new QFilter[]{new QFilter("employee.empnumber",
                                "in", needCheckEmpNumbers), new QFilter("isdeleted", "=", "0")});

        if (decAdjRecords == null || decAdjRecords.length == 0) {
            return;
        }

        // 构建员工编号->(档案编码->定调薪记录)的映射，按档案编码去重
        Map<String, Map<String, DynamicObject>> empToUniqueFileMap = new HashMap<>(16);
        // Records without a file number are dropped, and putIfAbsent keeps only the first record
        // per file. For example, records on F1, F1 and F2 give two distinct files, so that
        // employee's rows are flagged.
        for (DynamicObject record : decAdjRecords) {
            String empNumber = record.getString("employee.empnumber");
            String adjFileNumber = record.getString("adjfile.number");
            if (!SWCStringUtils.isEmpty(adjFileNumber)) {
                empToUniqueFileMap.computeIfAbsent(empNumber, k -> new LinkedHashMap<>())
                        .putIfAbsent(adjFileNumber, record);
            }
        }

        // 遍历所有未填写档案编码的行
        for (Map.Entry<String, List<ImportBillData>> entry : noFileBillDataMap.entrySet()) {
            String empNumber = entry.getKey();
            Map<String, DynamicObject> uniqueFileMap = empToUniqueFileMap.get(empNumber);

            // Employees with no live records that carry a file number are skipped without an
            // error.
            if (CollectionUtils.isEmpty(uniqueFileMap)) {
                continue;
            }

            if (uniqueFileMap.size() == 1) {
                // 唯一档案，自动回写
                DynamicObject record = uniqueFileMap.values().iterator().next();
                for (ImportBillData billData : entry.getValue()) {
                    writeBackFileId(billData,
                            record.getLong("adjfile.id"),
                            record.getString("adjfile.number"),
                            record.getString("adjfile.name"));
                }
            } else {
                // 存在多个档案，全部报错
                String fileNumbers = String.join("、", uniqueFileMap.keySet());
                for (ImportBillData billData : entry.getValue()) {
                    DecAdjCommonImportHelper.writeRowErrorMsg(billData, importLog, ResManager.loadKDString("该人员存在多个档案，档案编号{0}，需先填写档案编号，再进行导入。",
                            "DecAdjMultipleAdjFilesValidator_0", "swc-hcdm-formplugin", fileNumbers));
                }
            }
        }
    }

    // 缓存档案状态名称，避免每行都重复取显示名称
    private final Map<String, String> fileStatusNameCache = new HashMap<>(16);

    /**
     * Display names are looked up once per distinct status code and then kept for the life of this
     * validator instance, since the cache is an instance field.
     */
    private String getFileStatusName(String status) {
        return fileStatusNameCache.computeIfAbsent(status, AdjFileStatusEnum::getDisplayNameByCode);
    }

    private void writeBackFileId(ImportBillData billData, long fileId, String fileNumber, String fileName) {
        JSONObject entityObject = DecAdjCommonImportHelper.getEntityObject(billData, entityKey);
        if (entityObject == null) {
            return;
        }
        // Creates the adjfile object when it is absent. Id, number and name are all copied from
        // the record that matched.
        JSONObject adjFile = entityObject.getJSONObject("adjfile");
        if (adjFile == null) {
            adjFile = new JSONObject();
            entityObject.put("adjfile", adjFile);
        }
        // 按编码引入档案，并写入$imptattr
        adjFile.put("id", fileId);
        adjFile.put("$imptattr", "number");
        adjFile.put("number", fileNumber);
        adjFile.put("name", fileName);
    }
}
