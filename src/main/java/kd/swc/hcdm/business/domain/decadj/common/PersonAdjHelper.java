package kd.swc.hcdm.business.domain.decadj.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪明细行的处理：匹配薪酬体系与薪酬标准、计算金额相对标准的位置、整理消息。
 * 每行一个数据 map（键为行的联合键），处理结果与消息（"_errorMsgList"）写回 map。
 */
public final class PersonAdjHelper {

    public static final String ERROR_MSG_LIST = "_errorMsgList";
    /** 行所属薪酬体系版本 */
    public static final String STD_SCM_V = "_stdScmV";
    /** 上次定调薪带到 pre* 字段的字段 */
    private static final String[] LAST_SALARY_FIELDS = {"amount", "currency", "frequency", "salarygrade", "salaryrank",
        "graderankshow", "salarypercent", "salaryseeprate", "salarystdv"};

    private PersonAdjHelper() {
    }

    /** 候选人已有人员信息，人员数据即行数据 */
    public static Map<String, Map<String, Object>> queryPersonData(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        return data;
    }

    /**
     * 最近一次定调薪记录（行有原任职 preassignment 时按任职，否则按员工；有开始日期时取不晚于它的）：
     * 金额记为 lastamount，上次的金额、币种、频度、薪等薪档等记入 pre* 字段
     */
    public static Map<String, Map<String, Object>> queryLastDecAdjSalary(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        for (Map<String, Object> row : data.values()) {
            QFilter filter = (row.containsKey("preassignment") ? new QFilter("assignment", "=", id(row.get("preassignment")))
                : new QFilter("employee", "=", id(row.get("employee")))).and("standarditem", "=", id(row.get("standarditem")));
            if (row.get("startdate") instanceof java.util.Date) {
                filter.and("bsed", "<=", row.get("startdate"));
            }
            DynamicObject last = null;
            for (DynamicObject rec : new SWCDataServiceHelper("hcdm_decadjrecord").loadDynamicObjectArray(filter.toArray())) {
                if (last == null || rec.getDate("bsed") != null && last.getDate("bsed") != null && rec.getDate("bsed").after(last.getDate("bsed"))) {
                    last = rec;
                }
            }
            row.put("lastamount", last == null ? null : last.getBigDecimal("amount"));
            for (String field : LAST_SALARY_FIELDS) {
                Object value = last == null ? null : last.get(field);
                row.put("pre" + field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return data;
    }

    /**
     * 按薪酬体系版本匹配项目：带出薪酬标准表、匹配方式、超标控制、币种与频度，再匹配薪等薪档和标准金额。
     * 项目在版本中不适用于候选人定薪时报 ERROR_009；未选项目的行无可匹配。
     */
    public static Map<String, Map<String, Object>> matchStdTable(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        Object scope = commonParams.get("appScope");
        String appScope = scope == null ? StdScmItemApplicationScopeEnum.APP_SCOPE_CANDDECAPPR_BILL.getCode() : scope.toString();
        for (Map<String, Object> row : data.values()) {
            if (id(row.get("standarditem")) == 0) {
                continue;
            }
            DynamicObject version = row.get(STD_SCM_V) != null ? (DynamicObject) row.get(STD_SCM_V) : stdScmVersion(id(row.get("stdscmv")));
            DynamicObject scmItem = version == null ? null : version.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("standarditem.id") == id(row.get("standarditem")) && e.getLong("salstructurent.id") == id(row.get("salarystructure"))
                    && e.getString("appscope") != null && e.getString("appscope").contains(appScope))
                .findFirst().orElse(null);
            if (scmItem == null) {
                addMsg(row, PersonAdjBizMsg.ERROR_009);
                continue;
            }
            row.put("stdscmv", version);
            row.put("salarystdv", scmItem.get("salarystd"));
            row.put("matchtype", scmItem.get("matchtype"));
            row.put("excesscontrol", scmItem.get("excesscontrol"));
            row.put("currency", scmItem.get("currency"));
            row.put("frequency", scmItem.get("frequency"));
            row.put("isusesalaryrank", scmItem.getBoolean("isusesalaryrank"));
            matchGradeRank(row);
            matchRowStdAmount(row, commonParams);
        }
        return data;
    }

    /** 薪酬体系版本：版本 id（sourcevid）或薪酬体系 id 所指的薪酬体系 */
    private static DynamicObject stdScmVersion(long versionId) {
        return versionId == 0 ? null : new SWCDataServiceHelper("hcdm_stdscm")
            .queryOne(new QFilter("sourcevid", "=", versionId).or(new QFilter("id", "=", versionId)).toArray());
    }

    public static void matchGradeRank(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        data.values().forEach(PersonAdjHelper::matchGradeRank);
    }

    public static void matchStdAmount(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        data.values().forEach(row -> matchRowStdAmount(row, commonParams));
    }

    /** 未选薪等时，标准表中该项目只有一个薪等即取它 */
    private static void matchGradeRank(Map<String, Object> row) {
        if (row.get("salarygrade") != null || matchContrast(row)) {
            return;
        }
        List<DynamicObject> rows = stdRows(row, 0);
        if (rows.stream().map(r -> r.getLong("datagrade.id")).distinct().count() == 1) {
            row.put("salarygrade", rows.get(0).get("datagrade"));
        }
    }

    /**
     * 按比较属性匹配薪等薪档：标准表的对照行（contrastsumdata）中，各比较属性（contrastps 的属性配置，编码为人员属性名）
     * 的取值都含行上人员属性值的第一行，其薪等薪档范围（rangecode）的第一组即所配
     */
    private static boolean matchContrast(Map<String, Object> row) {
        DynamicObject std = new SWCDataServiceHelper("hcdm_salarystandard").loadSingle(id(row.get("salarystdv")));
        if (std == null) {
            return false;
        }
        Map<String, String> attrByConfig = new java.util.HashMap<>();
        std.getDynamicObjectCollection("contrastps").forEach(p -> attrByConfig.put(p.getString("propconfig.id"), p.getString("propconfig.number")));
        for (DynamicObject contrast : std.getDynamicObjectCollection("contrastsumdata")) {
            String values = contrast.getString("contrastdata");
            String range = contrast.getString("rangecode");
            if (values == null || values.isEmpty() || range == null || range.isEmpty()) {
                continue;
            }
            boolean match = com.alibaba.fastjson.JSON.parseObject(values).entrySet().stream().allMatch(e -> {
                Object attr = row.get(attrByConfig.get(e.getKey()));
                return attr != null && ((List<?>) e.getValue()).stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(attr)));
            });
            List<GradeRankValue> ranges = com.alibaba.fastjson.JSON.parseArray(range, GradeRankValue.class);
            if (match && !ranges.isEmpty()) {
                row.put("salarygrade", ranges.get(0).getGradeId());
                row.put("salaryrank", ranges.get(0).getRankId());
                return true;
            }
        }
        return false;
    }

    /**
     * 按薪等取标准：上下限为该薪等各薪档金额的最低与最高，中位值为所选薪档的金额（未选薪档时取上下限的中点）；
     * 金额非用户填写时取中位值
     */
    private static void matchRowStdAmount(Map<String, Object> row, Map<String, Object> commonParams) {
        long gradeId = id(row.get("salarygrade"));
        if (gradeId == 0) {
            addMsg(row, PersonAdjBizMsg.ERROR_012);
            return;
        }
        List<DynamicObject> rows = stdRows(row, gradeId);
        long rankId = id(row.get("salaryrank"));
        DynamicObject rank = rows.stream().filter(r -> r.getLong("datarank.id") == rankId).findFirst().orElse(null);
        if (rows.isEmpty() || rankId != 0 && rank == null) {
            addMsg(row, PersonAdjBizMsg.ERROR_013);
            return;
        }
        BigDecimal min = rows.stream().map(r -> r.getBigDecimal("amount")).min(BigDecimal::compareTo).get();
        BigDecimal max = rows.stream().map(r -> r.getBigDecimal("amount")).max(BigDecimal::compareTo).get();
        BigDecimal mid = rank != null ? rank.getBigDecimal("amount") : min.add(max).divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP);
        row.put("stdmiddlevalue", mid);
        row.put("intervalmin", min);
        row.put("intervalmax", max);
        Collection<?> userFilled = (Collection<?>) commonParams.get("userFilledFields");
        if (row.get("amount") == null || userFilled == null || !userFilled.contains("amount")) {
            row.put("amount", mid);
        }
    }

    private static List<DynamicObject> stdRows(Map<String, Object> row, long gradeId) {
        return CommonHcdmBizHelper.stdData(id(row.get("salarystdv")), id(row.get("standarditem")), gradeId);
    }

    /**
     * 按系数重算金额：标准中位值 × 系数；有上次金额（preamount）时，按触发字段（triggerField）互算：
     * 改实际调整金额或幅度时反算金额，否则由金额算实际调整金额（金额 − 上次金额）与幅度（%）
     */
    public static Map<String, Map<String, Object>> recalcAmountFields(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        Object trigger = commonParams.get("triggerField");
        for (Map<String, Object> row : data.values()) {
            BigDecimal mid = decimal(row.get("stdmiddlevalue"));
            BigDecimal coefficient = decimal(row.get("coefficientvalue"));
            if (mid != null && coefficient != null && coefficient.signum() != 0) {
                row.put("amount", mid.multiply(coefficient));
            }
            if (!row.containsKey("preamount")) {
                continue;
            }
            BigDecimal pre = decimal(row.get("preamount"));
            BigDecimal actualAmount = decimal(row.get("actualamount"));
            BigDecimal actualRange = decimal(row.get("actualrange"));
            if ("actualamount".equals(trigger) && pre != null && actualAmount != null) {
                row.put("amount", pre.add(actualAmount));
            } else if ("actualrange".equals(trigger) && pre != null && actualRange != null) {
                row.put("amount", pre.add(pre.multiply(actualRange).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)));
            }
            BigDecimal amount = decimal(row.get("amount"));
            boolean calc = pre != null && amount != null;
            row.put("actualamount", calc ? amount.subtract(pre) : null);
            row.put("actualrange", !calc || pre.signum() == 0 ? null
                : amount.subtract(pre).multiply(BigDecimal.valueOf(100)).divide(pre, 2, RoundingMode.HALF_UP));
        }
        return data;
    }

    /**
     * 金额相对标准的位置：超标类型（高于上限/低于下限/未超标）、薪酬比率（金额/中位值，%）、渗透率（在上下限间的位置）
     */
    public static Map<String, Map<String, Object>> calculate(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        for (Map<String, Object> row : data.values()) {
            BigDecimal amount = decimal(row.get("amount"));
            BigDecimal min = decimal(row.get("intervalmin"));
            BigDecimal max = decimal(row.get("intervalmax"));
            BigDecimal mid = decimal(row.get("stdmiddlevalue"));
            if (amount == null || min == null || max == null) {
                addMsg(row, PersonAdjBizMsg.ERROR_014);
                continue;
            }
            row.put("overstandardtype", amount.compareTo(max) > 0 ? "1" : amount.compareTo(min) < 0 ? "2" : "0");
            row.put("salarypercent", mid == null || mid.signum() == 0 ? null
                : amount.multiply(BigDecimal.valueOf(100)).divide(mid, 2, RoundingMode.HALF_UP));
            row.put("salaryseeprate", max.compareTo(min) <= 0 ? null : amount.subtract(min).divide(max.subtract(min), 4, RoundingMode.HALF_UP));
        }
        return data;
    }

    /** 取出（remove 时移出）带有指定错误的行 */
    public static Map<String, Map<String, Object>> filterMsgByErrorCode(Map<String, Map<String, Object>> data, Set<PersonAdjBizMsg> codes, boolean remove) {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        data.forEach((key, row) -> {
            if (msgs(row).stream().anyMatch(m -> codes.contains(m.getErrorMsg()))) {
                found.put(key, row);
            }
        });
        if (remove) {
            found.keySet().forEach(data::remove);
        }
        return found;
    }

    /** 这些消息不再显示 */
    public static void lowerMessagePriority(Map<String, Map<String, Object>> data, Set<PersonAdjBizMsg> codes) {
        if (codes == null) {
            return;
        }
        data.values().forEach(row -> msgs(row).stream().filter(m -> codes.contains(m.getErrorMsg()))
            .forEach(m -> m.setShowPriority(PersonAdjMsgShowPriority.HIDDEN.getLevel())));
    }

    /** 每行可显示的消息：“项目名称：消息” */
    public static Map<String, List<String>> generateErrorMsg(Map<String, Map<String, Object>> data, Map<String, Object> commonParams,
        String entityId, int priority) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        data.forEach((key, row) -> {
            List<String> list = new ArrayList<>();
            Object item = row.get("standarditem");
            String name = item instanceof DynamicObject ? ((DynamicObject) item).getString("name")
                : row.get("standarditem.name") != null ? String.valueOf(row.get("standarditem.name")) : String.valueOf(item);
            for (PersonAdjErrorEntity m : msgs(row)) {
                if (m.getShowPriority() >= priority) {
                    list.add(name + "：" + m.getMessage());
                }
            }
            result.put(key, list);
        });
        return result;
    }

    /** 每行可显示的消息，同 generateErrorMsg */
    public static Map<String, List<String>> groupAndGenerateErrorMsg(Map<String, Map<String, Object>> data, Map<String, Object> commonParams,
        String entityId, int priority) {
        return generateErrorMsg(data, commonParams, entityId, priority);
    }

    public static void showTips(List<String> msgs, String opName, String title, IFormView view) {
        showTips(msgs, opName, title, view, true);
    }

    /** 有消息时以标题提示全部消息，否则按需提示操作成功 */
    public static void showTips(List<String> msgs, String opName, String title, IFormView view, boolean showSuccess) {
        if (msgs == null || msgs.isEmpty()) {
            if (showSuccess) {
                view.showSuccessNotification(opName + "成功。");
            }
            return;
        }
        view.showTipNotification(title + "：" + String.join("；", msgs));
    }

    @SuppressWarnings("unchecked")
    private static List<PersonAdjErrorEntity> msgs(Map<String, Object> row) {
        Object list = row == null ? null : row.get(ERROR_MSG_LIST);
        return list == null ? new ArrayList<>() : (List<PersonAdjErrorEntity>) list;
    }

    @SuppressWarnings("unchecked")
    public static void addMsg(Map<String, Object> row, PersonAdjBizMsg msg, Object... args) {
        ((List<PersonAdjErrorEntity>) row.computeIfAbsent(ERROR_MSG_LIST, k -> new ArrayList<PersonAdjErrorEntity>()))
            .add(new PersonAdjErrorEntity(msg, args));
    }

    private static long id(Object v) {
        return DynamicObject.toLong(v);
    }

    private static BigDecimal decimal(Object v) {
        return v == null || v.toString().isEmpty() ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
