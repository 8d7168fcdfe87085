/*
 * Helpers for the people rows of an apply bill: checking header input, fixed row and batch limits,
 * matching results to rows and listing items a file can add. genMatchKey gives detail rows and
 * result maps the same key form, which setEntryValueByMap relies on to find the row for each
 * result. getAddAdjFileReturnData walks each file version's salary scheme down to its structure
 * items.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.MapUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;

/**
 * 定调薪申请单人员明细的公共方法：必录校验、数量上限、匹配 key、结果回写、档案可添加的项目
 */
public final class ApplyBillPersonHelper {

    /** 单据头必录字段及其名称 */
    private static final Map<String, String> MUST_INPUT = new LinkedHashMap<>();

    static {
        MUST_INPUT.put("billcountry", "国家/地区");
        MUST_INPUT.put("salaryadjrsn", "定调薪类型");
        MUST_INPUT.put("billcurrency", "定调薪币种");
        MUST_INPUT.put("effectivedate", "生效日期");
    }

    private ApplyBillPersonHelper() {
    }

    /**
     * 单据头必录字段未填写时提示并返回 true
     */
    public static boolean validateAdjApprBillMustInput(IFormView view, FormOperate operate) {
        DynamicObject bill = view.getModel().getDataEntity();
        List<String> missing = new ArrayList<>();
        MUST_INPUT.forEach((field, name) -> {
            Object value = bill.get(field);
            // A non-null value counts as filled unless its string form is empty.
            if (value == null || value.toString().isEmpty()) {
                missing.add(name);
            }
        });
        if (missing.isEmpty()) {
            return false;
        }
        // Names are joined with a closing quote, separator and opening quote so each one sits in
        // its own quotes inside the template, e.g. missing country and effective date give both
        // names quoted in one tip.
        view.showTipNotification(ResManager.loadKDString("请填写“{0}”。", "ApplyBillPersonHelper_0", "swc-hcdm-business",
            String.join("”、“", missing)));
        return true;
    }

    public static int getMaxRowNum() {
        return 2000;
    }

    public static int getMaxFileNum() {
        return 1000;
    }

    /** 添加行数达到该值时转后台添加 */
    public static int getAsyncAddAdjFileNum() {
        return 100;
    }

    /** 每批档案数：每批约 1000 行 */
    public static int calBatchSize(int itemSize) {
        // The inner max avoids division by zero and the outer keeps at least one file per batch;
        // e.g. 3 items give 333 files (999 rows), 0 items give 1000, and 2000 items give 1.
        return Math.max(1, 1000 / Math.max(1, itemSize));
    }

    /** 明细的匹配 key：档案与定调薪项目 */
    public static String genMatchKey(DynamicObject row) {
        // Both overloads produce fileId_itemId, e.g. file 12 and item 34 give 12_34, so a row and
        // its result map meet on the same key.
        return row.getLong("adjfile.id") + "_" + row.getLong("standarditem.id");
    }

    public static String genMatchKey(Map<String, Object> row) {
        // Missing ids default to 0, e.g. a map without standarditem gives 12_0.
        return MapUtils.getLong(row, "adjfile", 0L) + "_" + MapUtils.getLong(row, "standarditem", 0L);
    }

    /**
     * 把结果写回对应的明细行：只写行上有的字段（fields 不为空时只写其中的字段），可由函数改写新值
     */
    public static void setEntryValueByMap(Map<String, Map<String, Object>> result, Map<String, DynamicObject> rowMap,
        Set<String> fields, Function<Map<String, Object>, Object> resultCalFunction) {
        result.forEach((key, dataMap) -> {
            DynamicObject row = rowMap.get(key);
            // Results with no matching row are ignored.
            if (row == null) {
                return;
            }
            dataMap.forEach((field, value) -> {
                if (fields != null && !fields.isEmpty() && !fields.contains(field)
                    || row.getDataEntityType().getProperty(field) == null || "seq".equals(field)) {
                    return;
                }
                Object newValue = value;
                // The function gets the field, the row's current value, the incoming value and the
                // row itself, and whatever it returns, null included, is written.
                if (resultCalFunction != null) {
                    Map<String, Object> param = new HashMap<>(8);
                    param.put("field", field);
                    param.put("oldValue", CommonHcdmBizHelper.getFieldValue(row, field));
                    param.put("newValue", value);
                    param.put("row", row);
                    newValue = resultCalFunction.apply(param);
                }
                row.set(field, newValue);
            });
        });
    }

    /**
     * 档案版本在生效日期可添加的定调薪项目：档案薪酬体系中各薪酬结构的项目
     */
    public static List<AddFileReturnData> getAddAdjFileReturnData(Map<Object, DynamicObject> fileObjs, Date effectiveDate) {
        List<AddFileReturnData> out = new ArrayList<>();
        for (DynamicObject file : fileObjs.values()) {
            // File versions without a salary scheme, structures without a base object and entries
            // without an item are skipped.
            DynamicObject scm = file.getDynamicObject("stdscm");
            if (scm == null) {
                continue;
            }
            for (DynamicObject s : scm.getDynamicObjectCollection("salaystructure")) {
                DynamicObject structure = s.getDynamicObject("fbasedataid");
                if (structure == null) {
                    continue;
                }
                for (DynamicObject e : structure.getDynamicObjectCollection("entryentity")) {
                    DynamicObject item = e.getDynamicObject("standarditem");
                    if (item == null) {
                        continue;
                    }
                    // One entry per item per structure, so an item in two structures of the same
                    // scheme is listed twice; enable and status are copied, not filtered on.
                    AddFileReturnData data = new AddFileReturnData();
                    // The version id comes from the file's id and the file id from its boid.
                    data.setAdjFileVId(file.getLong("id"));
                    data.setAdjFileId(file.getLong("boid"));
                    data.setStandardItemId(item.getLong("id"));
                    data.setStandardItemEnable(item.getString("enable"));
                    data.setStandardItemStatus(item.getString("status"));
                    data.setStdScmVersionId(scm.getLong("id"));
                    out.add(data);
                }
            }
        }
        return out;
    }
}
