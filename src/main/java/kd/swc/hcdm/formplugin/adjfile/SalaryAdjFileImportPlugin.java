/*
 * Import plugin for adjustment files. During validation it first fills a missing managing
 * administrative organization from the admin organization of the row's employment record and marks
 * it as auto-filled. The data rule permission check then sees that value, and the auto-filled
 * value is stripped again afterwards. Just before the rows are submitted, it maps confirmchange to
 * saveafteraudit and tags the operation as an import. It also defaults employee, organizations,
 * assignment, position, job, start and end dates from the employment record wherever the imported
 * row left them empty, and finally sets escrowstaff.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadjrecord.adjfile.DecAdjRecordImportHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SalaryAdjFileImportPlugin extends AbstractFormPlugin implements HRImportPlugin {
    /**
     * Marker key put into an auto-filled manageadminorg JSON object, so the after-check validator
     * can tell it apart from a value entered in the file.
     */
    public static final String IS_AUTO_FILL = "$_isAutoFill";


    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HRImportPlugin.super.afterInitContext(args);
        // 禁止前端自行生成编码
        args.setDisableAutoGenCodeRule(true);
    }

    /**
     * 生成导入模版表头的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRImportPlugin.super.beforeCreateHeaderColumn(args);
        Set<String> fileNumberSet = ImmutableSet.of("manageadminorg");
        // Only manageadminorg is passed to the import header helper, as in the export plugin.
        DecAdjRecordImportHelper.addImportHeaderIndex(args,fileNumberSet);
    }

    /**
     * 进行数据写入的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRImportPlugin.super.beforeWriteData(args);
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        HRImportPlugin.super.beforeTemplateValidate(args);
    }

    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        HRImportPlugin.super.afterParseBillData(args);
    }

    /**
     * 作用：过滤基础资料带出来的数据
     *
     * @param args 事件参数
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
        // Only empgroup gets an extra condition here; empposorgrel lookups are not narrowed by
        // posstatus on import.
        QFilter[] filters = args.getFilters();
        if ("empgroup".equalsIgnoreCase(args.getFieldId())) {
            // 人员不能选函数
            QFilter[] qFilters = Arrays.copyOf(filters, filters.length + 1);
            qFilters[qFilters.length - 1] = new QFilter("bussinessfield", "=", 107020L);
            args.setFilters(qFilters);
        }
    }

    /**
     * 初始化数据校验的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        //校验-维度校验前
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.BEFORE;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // Runs before the data rule permission validator, so the check sees the
                // manageadminorg derived from the employment record on rows that left it empty.
                writeManageOrgId(list);
            }
        });

        //维度校验后
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // Runs after the permission validator and skips rows lacking the data, entity or
                // organization object. The field removed here is defaulted again from the
                // employment record in beforeCallOperation.
                for (ImportBillData billData : list) {
                    JSONObject data = billData.getData();
                    if (data == null) {
                        continue;
                    }
                    JSONObject adjFileObject = data.getJSONObject("hcdm_adjfileinfo");
                    if (adjFileObject == null) {
                        continue;
                    }

                    JSONObject adminOrgObject = adjFileObject.getJSONObject("manageadminorg");
                    if (adminOrgObject == null) {
                        continue;
                    }
                    //获取是否是自动填充的标识，是的话则移除
                    if (adminOrgObject.containsKey(IS_AUTO_FILL) && adminOrgObject.getBoolean(IS_AUTO_FILL)) {
                        // The organization is removed only when the flag is present and true, so
                        // values typed in the file stay.
                        adjFileObject.remove("manageadminorg");
                    }
                }
            }
        });
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
    }


    /**
     * 自动带出任职记录表行政组织，数据导入前补充字段对应id值
     *
     * @param billDatas 导入数据
     */
    public void writeManageOrgId(List<ImportBillData> billDatas) {
        //任职记录表id,默认大小等于导入数据条数，防止扩容
        Set<Long> empPosOrgRelIdSet = new HashSet<>(billDatas.size());
        // First pass: collects distinct employment record ids from rows that have both the
        // hcdm_adjfileinfo and empposorgrel objects, skipping null or zero ids.
        for (ImportBillData billData : billDatas) {

            JSONObject data = billData.getData();
            if (data == null) {
                continue;
            }
            JSONObject adjFileObject = data.getJSONObject("hcdm_adjfileinfo");
            if (adjFileObject == null) {
                //不符合格式
                continue;
            }

            JSONObject empPosOrgRelObject = adjFileObject.getJSONObject("empposorgrel");
            if (empPosOrgRelObject == null) {
                //不符合格式
                continue;
            }

            Long empPosOrgRelId = empPosOrgRelObject.getLong("id");
            if (empPosOrgRelId == null || empPosOrgRelId == 0) {
                continue;
            }
            empPosOrgRelIdSet.add(empPosOrgRelId);
        }

        // One query loads the admin organization id for all collected records at once instead of
        // one lookup per row.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        DynamicObject[] queryEmps = helper.queryOriginalArray("id,adminorg.id", new QFilter[]{
                new QFilter("id", "in", empPosOrgRelIdSet)
        });
        // No matching record means there is nothing to fill, so every row is left as imported.
        if (queryEmps == null || queryEmps.length == 0) {
            return;
        }
        // Duplicate ids keep the first row returned. Example: record 101 with adminorg.id 500 maps
        // 101 to 500.
        Map<Long, Long> empIdOrgMap = Arrays.stream(queryEmps)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("adminorg.id"), (first, second) -> first));

        //遍历导入数据
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            if (data == null) {
                continue;
            }
            JSONObject adjFileObject = data.getJSONObject("hcdm_adjfileinfo");
            if (adjFileObject == null) {
                continue;
            }
            JSONObject manageadminorg = adjFileObject.getJSONObject("manageadminorg");
            //导入数据已填写管理行政组织
            if (manageadminorg != null){
                continue;
            }

            JSONObject empPosOrgRelObject = adjFileObject.getJSONObject("empposorgrel");
            if (empPosOrgRelObject == null) {
                continue;
            }

            Long empId = empPosOrgRelObject.getLong("id");
            Long orgId = empIdOrgMap.get(empId);
            // Rows whose record was not found, or whose organization id is null or zero, get no
            // manageadminorg.
            if (orgId == null || orgId == 0) {
                continue;
            }

            // The filled object names the organization id, the owning entity hcdm_adjfileinfo, the
            // base data entity haos_adminorghrf7 and the auto-fill flag; in the example above the
            // row gets id 500.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", orgId);
            jsonObject.put("$basedataBelongEntity", "hcdm_adjfileinfo");
            jsonObject.put("$basedataentity", "haos_adminorghrf7");
            jsonObject.put(IS_AUTO_FILL,true);
            adjFileObject.put("manageadminorg", jsonObject);
        }
    }

    /**
     * 数据校验后
     *
     * @param args 事件参数
     */
    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        HRImportPlugin.super.afterValidate(args);
    }

    /**
     * 转换为可保存数据包的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        HRImportPlugin.super.afterConvertDynamicObjects(args);
    }

    /**
     * 进行基础资料查询的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        HRImportPlugin.super.afterQueryRefBd(args);
    }

    /**
     * 进行数据包关联非引用类型字段的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        HRImportPlugin.super.afterF7Matched(args);
    }

    /**
     * 前端业务动作生成数据后，EXCEL数据转单据数据包后，对单据数据包干预
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        //流程动作添加动态操作，处理薪酬调整档案走到流程的状态
        args.getSubmitOPs().compute("hcdm_adjfileinfo", (key, oldValue) -> {
            // When the entity has no submit operation the function receives null and returns null,
            // so no entry is added.
            if ("confirmchange".equalsIgnoreCase(oldValue)) {
                //审核后保存
                return "saveafteraudit";
            }
            return oldValue;
        });
        // Marks the operation as started from an import, the counterpart of operationSourcePage
        // set by the edit page.
        OperateOption operateOption = args.getOperateOptions().get("hcdm_adjfileinfo");
        operateOption.setVariableValue("operationSource", "operationSourceImport");

        DynamicObject[] dynamicObjects = args.getDynamicObjects();
        // Nothing is defaulted when no objects or no import rows arrive.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        List<ImportBillData> importBillDatas = args.getImportBillDatas();
        if (CollectionUtils.isEmpty(importBillDatas)) {
            return;
        }
        //导入数据处理，补充默认值
        Map<Object, ImportBillData> importDataMap = importBillDatas.stream().collect(Collectors.toMap(ImportBillData::getPkId, Function.identity(), (first, second) -> first));

        // Reads the operation after the remapping above, so a confirmchange import also counts as
        // a change.
        boolean isChange = "saveafteraudit".equalsIgnoreCase((String) args.getSubmitOPs().get("hcdm_adjfileinfo"));
        // Read once and reused for every row that needs a default end date.
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();

        for (DynamicObject dynamicObject : dynamicObjects) {

            // Objects are paired with import rows by primary key through the map built above,
            // which keeps the first row for a duplicated key; objects with no matching row are
            // left unchanged.
            long pkId = dynamicObject.getLong("id");
            ImportBillData importBillData = importDataMap.get(pkId);
            if (importBillData == null) {
                continue;
            }
            JSONObject data = importBillData.getData();
            JSONObject adjFile = (JSONObject) data.get("hcdm_adjfileinfo");
            // Rows carrying hcdm_adjfileinfo data get datasource 2 before the record check, so it
            // is set even when the employment record is missing.
            if (adjFile != null) {
                //导入数据匹配任职记录表,默认将数据来源置为导入数据
                dynamicObject.set("datasource", 2);
                DynamicObject empPosOrgRel = dynamicObject.getDynamicObject("empposorgrel");
                if (empPosOrgRel == null) {
                    continue;
                }
                // Each default below applies only when the imported JSON lacks the field. It sets
                // both the object and its _id column so the two agree.
                if (adjFile.get("employee") == null) {
                    dynamicObject.set("employee", empPosOrgRel.get("employee"));
                    dynamicObject.set("employee_id", empPosOrgRel.getLong("employee.id"));
                }
                if (adjFile.get("adminorg") == null) {
                    dynamicObject.set("adminorg", empPosOrgRel.get("adminorg"));
                    dynamicObject.set("adminorg_id", empPosOrgRel.getLong("adminorg.id"));
                }
                if (adjFile.get("assignment") == null) {
                    dynamicObject.set("assignment", empPosOrgRel.get("assignment"));
                    dynamicObject.set("assignment_id", empPosOrgRel.getLong("assignment.id"));
                }
                // An auto-filled manageadminorg was removed after validation, so it is null here
                // and is defaulted again from the record's adminorg.
                if (adjFile.get("manageadminorg") == null) {
                    dynamicObject.set("manageadminorg", empPosOrgRel.get("adminorg"));
                    dynamicObject.set("manageadminorg_id", empPosOrgRel.getLong("adminorg.id"));
                }
                if (adjFile.get("position") == null) {
                    dynamicObject.set("position", empPosOrgRel.get("position"));
                    dynamicObject.set("position_id", empPosOrgRel.getLong("position.id"));
                }
                if (adjFile.get("job") == null) {
                    dynamicObject.set("job", empPosOrgRel.get("job"));
                    dynamicObject.set("job_id", empPosOrgRel.getLong("job.id"));
                }
                // The start date defaults to the record's startdate. The end date is set to the
                // maximum only for after-audit saves, and only when it is still empty.
                if (adjFile.get("bsed") == null) {
                    dynamicObject.set("bsed", empPosOrgRel.getDate("startdate"));
                }
                //审核后保存
                if (isChange && dynamicObject.get("bsled") == null) {
                    //审核后保存生效截止默认：最大
                    dynamicObject.set("bsled", maxBsled);
                }
                // escrowstaff is true when the managing organization differs from the record's
                // admin organization. Example: manageadminorg 500 with adminorg 600 gives true,
                // while a defaulted manageadminorg equals adminorg and gives false.
                dynamicObject.set("escrowstaff", dynamicObject.getLong("manageadminorg.id") != empPosOrgRel.getLong("adminorg.id"));
            }
        }
    }
}
