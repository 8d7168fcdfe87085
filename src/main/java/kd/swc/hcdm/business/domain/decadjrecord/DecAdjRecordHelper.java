/*
 * Static helpers behind pay-setting records. getStandardItemFilter loads a scheme version and its
 * structures and builds an id-in filter of selectable items, narrowed by application scope and
 * organization; getStdScmItemApplicationScope supplies that scope. Grade and rank filters delegate
 * to a shared helper. matchAmountInfo copies matching messages into an operation result, and
 * handleOpResult shows that result on a form. The remaining methods list which fixed must-input
 * fields an entity has and build version-match parameters from records.
 */
package kd.swc.hcdm.business.domain.decadjrecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.entity.OpResultEntity;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪记录的公共方法：可选的定调薪项目、薪等、薪档，标准金额匹配，必录字段，档案版本匹配参数
 */
public final class DecAdjRecordHelper {
    private DecAdjRecordHelper() {
    }

    /**
     * 可选的定调薪项目：薪酬结构（未给时为薪酬体系的全部结构）中的项目，在薪酬体系中适用于该范围，且组织可用
     */
    public static QFilter getStandardItemFilter(long salaryStructureId, long stdScmVId, long orgId, String appScope) {
        Set<Long> itemIds = new HashSet<>();
        Set<Long> structureIds = new HashSet<>();
        DynamicObject scm = new SWCDataServiceHelper("hcdm_stdscm").queryOne(new QFilter[] {new QFilter("id", "=", stdScmVId)});
        // A structure id of 0 means none was given, so every structure in the scheme's
        // multi-select is used; if the scheme is not found, the structure set stays empty.
        if (salaryStructureId != 0L) {
            structureIds.add(salaryStructureId);
        } else if (scm != null) {
            scm.getDynamicObjectCollection("salaystructure").forEach(s -> structureIds.add(s.getLong("fbasedataid.id")));
        }
        for (DynamicObject structure : new SWCDataServiceHelper("hcdm_salaystructure").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", structureIds)})) {
            structure.getDynamicObjectCollection("entryentity").forEach(e -> itemIds.add(e.getLong("standarditem.id")));
        }
        // Keeps an item only if the scheme has an entry for it under one of the chosen structures
        // whose scope text contains the given scope. This is a substring test. When no scheme is
        // found the step is skipped and every structure item stays.
        if (scm != null) {
            Set<Long> inScope = new HashSet<>();
            scm.getDynamicObjectCollection("entryentity").forEach(e -> {
                if (structureIds.contains(e.getLong("salstructurent.id")) && e.getString("appscope") != null
                    && e.getString("appscope").contains(appScope)) {
                    inScope.add(e.getLong("standarditem.id"));
                }
            });
            itemIds.retainAll(inScope);
        }
        QFilter filter = new QFilter("id", "in", itemIds);
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", orgId);
        // Without an organization filter the result is the id filter alone; otherwise both
        // conditions must hold.
        return orgFilter == null ? filter : filter.and(orgFilter);
    }

    /** 定调薪记录必须带有的档案与人员字段 */
    private static final List<String> MUST_INPUT_FIELDS = Arrays.asList("adjfile", "adjfilev", "employee", "assignment",
        "hcdmorg", "salarystructure");

    /**
     * 薪酬体系项目的适用范围：新增的记录按定调薪申请，其它按定调薪记录
     */
    public static String getStdScmItemApplicationScope(OperationStatus status) {
        // Only ADDNEW maps to the apply-bill scope; edit, view and null all get the record scope.
        return OperationStatus.ADDNEW.equals(status) ? StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode()
            : StdScmItemApplicationScopeEnum.APP_SCOPE_DECADJRECORD.getCode();
    }

    /**
     * 可选薪等：薪酬标准表中该项目有数据的薪等
     */
    public static QFilter getSalaryGradeFilter(String matchType, long stdTableId, long itemId, String gradeRankRange, long orgId,
        long stdScmVId, long countryId) {
        return CommonHcdmBizHelper.getSalaryGradeFilter(matchType, stdTableId, itemId, gradeRankRange, orgId, stdScmVId, countryId);
    }

    /**
     * 可选薪档：薪酬标准表中该项目、该薪等有数据的薪档
     */
    public static QFilter getSalaryRankFilter(String matchType, long stdTableId, long itemId, String gradeRankRange, long gradeId,
        long orgId, long stdScmVId, long countryId) {
        return CommonHcdmBizHelper.getSalaryRankFilter(matchType, stdTableId, itemId, gradeRankRange, gradeId, orgId, stdScmVId, countryId);
    }

    /**
     * 按薪等薪档匹配标准金额与上下限，匹配的消息记入操作结果
     */
    @SuppressWarnings("unchecked")
    public static void matchAmountInfo(Map<String, Object> data, OpResultEntity opResult) {
        // The data map is passed as the only value of a single-key map, along with an empty set of
        // user-filled fields. The next lines read messages from data itself, so data must be the
        // map the matcher writes into.
        PersonAdjHelper.matchStdAmount(Collections.singletonMap("MATCH_KEY", data), Collections.singletonMap("userFilledFields", new HashSet<>()));
        List<PersonAdjErrorEntity> msgs = (List<PersonAdjErrorEntity>) data.get(PersonAdjHelper.ERROR_MSG_LIST);
        // With no message list, nothing is added; otherwise each entry's message text is added as
        // an error.
        if (msgs != null) {
            msgs.forEach(m -> opResult.addErrorMessage(m.getMessage()));
        }
    }

    /**
     * 有错误时提示“操作名失败”及错误信息
     */
    public static void handleOpResult(IFormView view, OpResultEntity opResult, String opName) {
        if (!opResult.isSuccess()) {
            // All error messages are joined with a full-width semicolon after the operation name
            // and the word for failed.
            view.showErrorNotification(opName + "失败：" + String.join("；", opResult.getErrorMessages()));
        }
    }

    /**
     * 实体中的必录字段
     */
    public static List<String> collectMustInputFieldList(Map<String, IDataEntityProperty> propertyMap) {
        List<String> fields = new ArrayList<>();
        // Keeps the fixed order of MUST_INPUT_FIELDS and leaves out fields the entity lacks; for
        // example, an entity without salarystructure yields the first five.
        MUST_INPUT_FIELDS.forEach(f -> {
            if (propertyMap.containsKey(f)) {
                fields.add(f);
            }
        });
        return fields;
    }

    /**
     * 按记录的档案、定调薪项目和生效日期匹配档案版本的参数
     */
    public static List<AdjFileMatchParam> getMatchAdjFileVersionParam(List<DynamicObject> records) {
        List<AdjFileMatchParam> params = new ArrayList<>(records.size());
        for (DynamicObject r : records) {
            // Builds one parameter per record, in record order, so each record must carry adjfile,
            // standarditem and startdate properties.
            params.add(new AdjFileMatchParam(r.getLong("adjfile.id"), r.getLong("standarditem.id"), r.getDate("startdate")));
        }
        return params;
    }
}
