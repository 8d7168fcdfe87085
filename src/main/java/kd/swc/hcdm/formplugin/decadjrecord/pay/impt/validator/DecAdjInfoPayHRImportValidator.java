/*
 * Validates imported pay adjustment rows before they are saved, writing per-row error messages to
 * the import log rather than throwing. validate first checks that the operator may access each
 * row's empposorgrel record under the configured app's data rule. Along the way it fills a shared
 * map with the same records queried without that rule. Unless the import is a delete, it then uses
 * that map to reject rows that update an existing record but point at an empposorgrel whose
 * assignment differs from the stored record's assignment.
 */
package kd.swc.hcdm.formplugin.decadjrecord.pay.impt.validator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 定调薪记录导入校验
 */
public class DecAdjInfoPayHRImportValidator  extends AbstractValidateHandler implements DecAdjRecordConstants {

    /**
     * 校验权限的应用id
     */
    private String checkRightAppId;
    /**
     * When true, only the permission check runs and the assignment comparison is skipped.
     */
    private Boolean isDelete = false;

    /**
     * 员工编号
     */
    private static final String KEY_EMPNUMBER = "empnumber";

    public DecAdjInfoPayHRImportValidator(String checkRightAppId, Boolean isDelete) {
        // An empty app id falls back to a fixed default, so the permission data rule always has an
        // app id.
        this.checkRightAppId = SWCStringUtils.isEmpty(checkRightAppId) ? "/UHMBBGZQ65X" : checkRightAppId;
        this.isDelete = isDelete;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置校验顺位
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 存储从数据库查询出的员组织经历信息，以能够在下个验证函数复用
        Map<Long, DynamicObject> dbEmpPosOrgRelMap = new HashMap<>(16);

        // 校验人事业务对象对应的任职经历
        validateEmpPosOrgRelPerm(list, importLog, dbEmpPosOrgRelMap);

        // For deletes, only the permission check applies and dbEmpPosOrgRelMap is not used
        // further.
        if(isDelete) {
            return;
        }

        // 校验不允许修改的字段，无论导入模式，用户的修改都需要和数据库比较
        validateLogicKeyModify(list, importLog, dbEmpPosOrgRelMap);
    }

    /**
     * 校验人事业务对象对应的任职经历
     *
     * @param dataList 导入的数据
     * @param importLog 导入日志
     * @param dbEmpPosOrgRelMapP 从数据库查询出的员组织经历信息
     * */
    private void validateEmpPosOrgRelPerm(List<ImportBillData> dataList, ImportLog importLog,  Map<Long, DynamicObject> dbEmpPosOrgRelMapP) {
        // Only the rows returned by the helper for dataList are checked; a null or empty result
        // means there is nothing to do.
        List<ImportBillData> checkPassDataList = DecAdjCommonImportHelper.getNotErrorImportBillData(dataList, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // 第一轮遍历， 取出所有的任职经历id，收集起来
        Set<Long> empPosOrgRelIds = new HashSet<>(checkPassDataList.size());
        for (ImportBillData billData : checkPassDataList) {
            // Rows without an empposorgrel id are skipped here and again in the second pass, so
            // this method never gives them a permission error.
            Long empPosOrgRelId = (Long) getDataFromBillData(billData, "empposorgrel", "id");
            if (empPosOrgRelId == null) {
                continue;
            }

            empPosOrgRelIds.add(empPosOrgRelId);
        }

        // With no ids collected, both database queries are avoided.
        if(empPosOrgRelIds.isEmpty()) {
            return;
        }

        // 查询上述任职经历中， 能被该操作人查询出的经历
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter qFilter = new QFilter("id", "in", empPosOrgRelIds);
        // The data rule limits the first query to records the operator may access for
        // checkRightAppId on the empposorgrel property of hcdm_decadjrecord_pay; the second query
        // uses the id filter alone.
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId, "hcdm_decadjrecord_pay", "empposorgrel");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,number", new QFilter[]{qFilter, dataRuleForBdProp});
        // 未查询出的即为权限不足的
        DynamicObject[] dynamicObjects2 = helper.queryOriginalArray("id,adminorg.name,assignment.id,posstatus", new QFilter[]{qFilter});
        Map<Long, DynamicObject> empPosOrgRelIdMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        Map<Long, DynamicObject> empPosOrgRelIdMap2 = Arrays.stream(dynamicObjects2).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // The shared map holds every found record, permitted or not, because the later step needs
        // each record's assignment id.
        dbEmpPosOrgRelMapP.putAll(empPosOrgRelIdMap2);

        // MessageFormat fills {0} with the row name, {1} with the employee number and {2} with the
        // admin org name; e.g. name A, number 001 and org Sales give the message for A (001) in
        // Sales.
        String errMsg = ResManager.loadKDString("无{0}（{1}）所属{2}行政组织的权限。",
                "DecAdjInfoPayHRImportValidator_0", "swc-hcdm-formplugin", new Object[0]);
        // 第二轮遍历数据，取出所有的任职信息id，进行校验
        for (ImportBillData billData : checkPassDataList) {
            Long empPosOrgRelId = (Long) getDataFromBillData(billData, "empposorgrel", "id");
            if (empPosOrgRelId == null) {
                continue;
            }

            DynamicObject empPosOrgRelDy = empPosOrgRelIdMap.get(empPosOrgRelId);
            // A record missing from the permitted map is either not accessible or not in the
            // database at all; both cases get the same error.
            if (empPosOrgRelDy == null) {
                String empNumber = (String) getDataFromBillData(billData, "empposorgrel", KEY_EMPNUMBER);
                String name = (String) getDataFromBillData(billData, "empposorgrel", "name");
                // If the record is not found even without the data rule, the org placeholder
                // becomes an empty string.
                String adminOrgName = empPosOrgRelIdMap2.get(empPosOrgRelId) != null ? empPosOrgRelIdMap2.get(empPosOrgRelId).getString("adminorg.name") : "";
                DecAdjCommonImportHelper.addErrorMsg(billData, importLog, MessageFormat.format(errMsg, name, empNumber, adminOrgName));
            }
        }
    }

    /**
     * 校验不允许修改的字段：已存在记录的组织分配不能与数据库中任职经历的组织分配不同
     *
     * @param list 导入的数据
     * @param importLog 导入日志
     * @param dbEmpPosOrgRelMapP 从数据库查询出的员组织经历信息
     * */
    private void validateLogicKeyModify(List<ImportBillData> list, ImportLog importLog, Map<Long, DynamicObject> dbEmpPosOrgRelMapP) {
        // The helper is called again after the permission step has added its errors, so the rows
        // are fetched afresh.
        List<ImportBillData> checkPassDataList = DecAdjCommonImportHelper.getNotErrorImportBillData(list, importLog);
        if (checkPassDataList == null || checkPassDataList.size() == 0) {
            return;
        }

        // 第一轮遍历，收集已存在的定调薪记录id
        Set<Long> existDecAdjRecordIds = new HashSet<>(checkPassDataList.size());
        for (ImportBillData billData : checkPassDataList) {
            Object pkId = billData.getPkId();
            // Only a nonzero Long primary key counts as an existing record; null, zero or another
            // type is treated as a new row.
            if (!(pkId instanceof Long) || (Long) pkId == 0) {
                continue;
            }

            existDecAdjRecordIds.add((Long) pkId);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord_pay");
        QFilter filter = new QFilter("id", "in", existDecAdjRecordIds);
        // Only the id and assignment id of the stored records are loaded, which is all the
        // comparison needs.
        DynamicObject[] decAdjRecordDbs = helper.queryOriginalArray("id, assignment.id", filter.toArray());
        Map<Long, DynamicObject> decAdjRecordDbIdMap = Arrays.stream(decAdjRecordDbs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));

        String errMsg = ResManager.loadKDString("组织分配的值不能被修改，请调整员工任职。",
                "DecAdjInfoPayHRImportValidator_1", "swc-hcdm-formplugin", new Object[0]);

        // 遍历数据
        for (ImportBillData billData : checkPassDataList) {
            Object pkId = billData.getPkId();
            if (!(pkId instanceof Long) || (Long) pkId == 0) {
                continue;
            }

            Long decAdjRecordId= (Long) pkId;
            DynamicObject decAdjRecordDb = decAdjRecordDbIdMap.get(decAdjRecordId);
            if (decAdjRecordDb == null) {
                //新增不涉及校验
                continue;
            }

            Long empPosOrgRelId = (Long) getDataFromBillData(billData, "empposorgrel", "id");
            // A missing empposorgrel id gives a null key with no map entry, so such rows are
            // skipped as well.
            DynamicObject empPosOrgRelDb = dbEmpPosOrgRelMapP.get(empPosOrgRelId);
            if (empPosOrgRelDb == null) {
                //任职经历不存在在权限控制那一步已拦截报错，这里不再校验
                continue;
            }
            // Example: a stored assignment of 1001 against an empposorgrel assignment of 1001
            // passes; 1001 against 1002 gets the error that the assignment cannot be changed.
            if(decAdjRecordDb.getLong("assignment.id") == empPosOrgRelDb.getLong("assignment.id")) {
                continue;
            }
            DecAdjCommonImportHelper.addErrorMsg(billData, importLog, errMsg);
        }
    }

    /**
     * <p> 获取 ImportBillData
     *
     * @param billData ImportBillData
     * @param fieldName   字段名称
     *
     * @return 字段值
     * */
    private Object getDataFromBillData(ImportBillData billData, String fieldName) {
        // Reads a top-level field of the row, with the entity fixed to hcdm_decadjrecord_pay.
        return DecAdjCommonImportHelper.getDataFromBillData(billData, "hcdm_decadjrecord_pay", fieldName);
    }

    /**
     * <p> 获取 ImportBillData child field value
     *
     * @param billData ImportBillData
     * @param fieldName   字段名称
     * @param fieldChildName   子字段名称
     *
     * @return 字段值
     * */
    private Object getDataFromBillData(ImportBillData billData, String fieldName, String fieldChildName) {
        // Reads a child property of a reference field, such as empposorgrel.id, with the same
        // fixed entity.
        return DecAdjCommonImportHelper.getDataFromBillData(billData, "hcdm_decadjrecord_pay", fieldName, fieldChildName);
    }

}
