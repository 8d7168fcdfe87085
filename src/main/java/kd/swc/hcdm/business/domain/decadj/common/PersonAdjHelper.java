package kd.swc.hcdm.business.domain.decadj.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪引擎：取上次定调薪、匹配薪酬标准表、重算金额、计算结果，并汇总提示。
 * 每行是一个 Map（字段 → 值，基础资料为 id），按行标识组成 Map；各步骤就地写入并返回同一个 Map。
 */
public final class PersonAdjHelper {
    public static final String ERROR_MSG_LIST = "_errorMsgList";
    /** 超标类型：标准内、高于上限、低于下限 */
    public static final String OVER_STD_NONE = "0";
    public static final String OVER_STD_ABOVE = "1";
    public static final String OVER_STD_BELOW = "2";

    private static final String[][] LAST_SALARY_FIELDS = {{"preamount", "amount"}, {"precurrency", "currency"},
        {"prefrequency", "frequency"}, {"presalarygrade", "salarygrade"}, {"presalaryrank", "salaryrank"},
        {"pregraderankshow", "graderankshow"}, {"presalarypercent", "salarypercent"},
        {"presalaryseeprate", "salaryseeprate"}, {"presalarystdv", "salarystdv"}};
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private PersonAdjHelper() {
    }

    /**
     * 取上次定调薪：按任职（preassignment）或员工（employee）与定调薪项目，取生效日期不晚于行开始日期的最新定调薪记录，
     * 写入 pre* 字段；没有任职和员工的行不取数，没有记录时 pre* 为空
     */
    public static Map<String, Map<String, Object>> queryLastDecAdjSalary(Map<String, Map<String, Object>> rows, Map<String, Object> commonParam) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        for (Map<String, Object> row : rows.values()) {
            long assignmentId = toLong(row.get("preassignment"));
            long employeeId = toLong(row.get("employee"));
            if (assignmentId == 0L && employeeId == 0L) {
                continue;
            }
            QFilter filter = new QFilter("standarditem", "=", toLong(row.get("standarditem")));
            filter.and(assignmentId != 0L ? new QFilter("assignment", "=", assignmentId) : new QFilter("employee", "=", employeeId));
            if (row.get("startdate") instanceof Date) {
                filter.and(new QFilter("bsed", "<=", row.get("startdate")));
            }
            DynamicObject last = helper.queryOne("*", filter.toArray(), "bsed desc");
            for (String[] field : LAST_SALARY_FIELDS) {
                Object value = last == null ? null : last.get(field[1]);
                row.put(field[0], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /**
     * 匹配薪酬标准表：在薪酬体系版本（stdscmv）中找到薪酬结构与项目对应的薪酬标准表，
     * 按比较属性匹配时由人员属性对照出薪等薪档，再从标准表取金额与薪等区间
     */
    public static Map<String, Map<String, Object>> matchStdTable(Map<String, Map<String, Object>> rows, Map<String, Object> commonParam) {
        for (Map<String, Object> row : rows.values()) {
            DynamicObject scmEntry = findScmEntry(row);
            if (scmEntry == null) {
                addMsg(row, ResManager.loadKDString("“{0}”在薪酬体系中没有适用的薪酬标准表。", "PersonAdjHelper_0", "swc-hcdm-business", itemName(row)), PersonAdjMsgLevel.ERROR);
                continue;
            }
            DynamicObject std = scmEntry.getDynamicObject("salarystandard");
            String matchType = scmEntry.getString("matchtype");
            row.put("matchtype", matchType);
            row.put("salarystdv", std.getPkValue());
            row.put("stdcurrency", std.getLong("currency.id"));
            row.put("currency", std.getLong("currency.id"));
            row.put("frequency", std.getLong("frequency.id"));
            row.put("isusesalaryrank", std.getBoolean("isusesalaryrank"));
            if (ApplyBillConstants.MatchType.PERSON_PROP.equals(matchType)) {
                matchGradeRank(row, std);
            }
            if (toLong(row.get("salarygrade")) != 0L) {
                matchStdAmount(row, std);
            }
        }
        return rows;
    }

    private static DynamicObject findScmEntry(Map<String, Object> row) {
        long versionId = toLong(row.get("stdscmv"));
        if (versionId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("sourcevid", "=", versionId).or(new QFilter("id", "=", versionId));
        DynamicObject scm = new SWCDataServiceHelper("hcdm_stdscm").queryOne("id,entryentity", filter.toArray());
        if (scm == null) {
            return null;
        }
        for (DynamicObject entry : scm.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("salstructurent.id") == toLong(row.get("salarystructure"))
                && entry.getLong("standarditem.id") == toLong(row.get("standarditem")) && entry.getDynamicObject("salarystandard") != null) {
                return entry;
            }
        }
        return null;
    }

    /** 比较属性（contrastprop）的人员属性值对照出薪等薪档（contrastsumdata） */
    private static void matchGradeRank(Map<String, Object> row, DynamicObject std) {
        String prop = std.getString("contrastprop");
        long value = toLong(row.get(prop));
        for (DynamicObject contrast : std.getDynamicObjectCollection("contrastsumdata")) {
            if (value != 0L && contrast.getLong("propvalue") == value) {
                row.put("salarygrade", contrast.getLong("salarygrade.id"));
                row.put("salaryrank", contrast.getLong("salaryrank.id"));
                DynamicObject grade = contrast.getDynamicObject("salarygrade");
                DynamicObject rank = contrast.getDynamicObject("salaryrank");
                row.put("graderankshow", grade.getString("name") + (rank == null ? "" : "-" + rank.getString("name")));
                return;
            }
        }
        addMsg(row, ResManager.loadKDString("“{0}”未匹配到薪等薪档。", "PersonAdjHelper_1", "swc-hcdm-business", itemName(row)), PersonAdjMsgLevel.WARNING);
    }

    private static void matchStdAmount(Map<String, Object> row, DynamicObject std) {
        StdTableDataMatchParam param = new StdTableDataMatchParam();
        param.setStdTableId(toLong(std.getPkValue()));
        param.setStdItemId(toLong(row.get("standarditem")));
        param.setGradeId(toLong(row.get("salarygrade")));
        param.setRankId(toLong(row.get("salaryrank")));
        param.setSkipUseRankCheck(true);
        StdTableDataMatchResult result = IStdTableSpiService.get().matchStdTableData(Collections.singletonList(param)).get(0);
        if (!result.isSuccess()) {
            addMsg(row, itemName(row) + "：" + result.getMessage(), PersonAdjMsgLevel.WARNING);
            return;
        }
        BigDecimal coefficient = toDecimal(row.get("coefficientvalue"));
        BigDecimal amount = result.getAmount();
        if (amount != null && coefficient != null && coefficient.signum() != 0) {
            amount = amount.multiply(coefficient);
        }
        row.put("amount", amount);
        row.put("intervalmin", result.getGradeMinAmount());
        row.put("intervalmax", result.getGradeMaxAmount());
        row.put("stdmiddlevalue", result.getGradeMiddleAmount());
    }

    /**
     * 按触发字段重算金额：定调薪金额变动时重算实际调整金额与幅度，调整金额或幅度变动时反算定调薪金额；
     * 没有上次金额时无从比较，调整金额与幅度为空
     */
    public static Map<String, Map<String, Object>> recalcAmountFields(Map<String, Map<String, Object>> rows, Map<String, Object> commonParam) {
        Object trigger = commonParam.get("triggerField");
        for (Map<String, Object> row : rows.values()) {
            BigDecimal pre = toDecimal(row.get("preamount"));
            BigDecimal actualAmount = toDecimal(row.get("actualamount"));
            BigDecimal actualRange = toDecimal(row.get("actualrange"));
            if ("actualamount".equals(trigger) && pre != null && actualAmount != null) {
                row.put("amount", pre.add(actualAmount));
            } else if ("actualrange".equals(trigger) && pre != null && actualRange != null) {
                row.put("amount", pre.add(pre.multiply(actualRange).divide(HUNDRED, 2, RoundingMode.HALF_UP)));
            }
            BigDecimal amount = toDecimal(row.get("amount"));
            if (pre == null || amount == null) {
                row.put("actualamount", null);
                row.put("actualrange", null);
                continue;
            }
            row.put("actualamount", amount.subtract(pre));
            row.put("actualrange", pre.signum() == 0 ? null : amount.subtract(pre).multiply(HUNDRED).divide(pre, 2, RoundingMode.HALF_UP));
        }
        return rows;
    }

    /**
     * 计算结果：薪酬比率 CR = 金额 / 中位值 × 100，薪酬渗透率 PR = (金额 − 下限) / (上限 − 下限) × 100，
     * 以及超标类型（高于上限、低于下限、标准内）
     */
    public static Map<String, Map<String, Object>> calculate(Map<String, Map<String, Object>> rows, Map<String, Object> commonParam) {
        for (Map<String, Object> row : rows.values()) {
            BigDecimal amount = toDecimal(row.get("amount"));
            BigDecimal min = toDecimal(row.get("intervalmin"));
            BigDecimal max = toDecimal(row.get("intervalmax"));
            BigDecimal middle = toDecimal(row.get("stdmiddlevalue"));
            boolean hasRange = amount != null && min != null && max != null;
            row.put("salarypercent", amount == null || middle == null || middle.signum() == 0 ? null
                : amount.multiply(HUNDRED).divide(middle, 2, RoundingMode.HALF_UP));
            row.put("salaryseeprate", !hasRange || max.compareTo(min) <= 0 ? null
                : amount.subtract(min).multiply(HUNDRED).divide(max.subtract(min), 2, RoundingMode.HALF_UP));
            row.put("overstandardtype", !hasRange ? null
                : amount.compareTo(max) > 0 ? OVER_STD_ABOVE : amount.compareTo(min) < 0 ? OVER_STD_BELOW : OVER_STD_NONE);
        }
        return rows;
    }

    /**
     * 每行可展示的消息（展示优先级不高于 msgPriority）
     */
    public static Map<String, List<String>> groupAndGenerateErrorMsg(Map<String, Map<String, Object>> rows, Map<String, Object> commonParam,
        String entityNumber, int msgPriority) {
        Map<String, List<String>> result = new HashMap<>(rows.size());
        rows.forEach((key, row) -> {
            List<String> msgs = new ArrayList<>(2);
            for (PersonAdjErrorEntity error : errors(row)) {
                if (error.getShowPriority().getLevel() <= msgPriority) {
                    msgs.add(error.getMsg());
                }
            }
            result.put(key, msgs);
        });
        return result;
    }

    /**
     * 展示消息：标题（及操作名）后逐条列出；没有消息时不提示
     */
    public static void showTips(List<String> msgs, String opName, String title, IFormView view, boolean isShowSuccess) {
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        String head = opName == null || opName.isEmpty() ? title : title + "（" + opName + "）";
        view.showMessage(head + "\n" + String.join("\n", msgs));
    }

    @SuppressWarnings("unchecked")
    private static List<PersonAdjErrorEntity> errors(Map<String, Object> row) {
        Object list = row.get(ERROR_MSG_LIST);
        return list instanceof List ? (List<PersonAdjErrorEntity>) list : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static void addMsg(Map<String, Object> row, String msg, PersonAdjMsgLevel level) {
        ((List<PersonAdjErrorEntity>) row.computeIfAbsent(ERROR_MSG_LIST, k -> new ArrayList<>(2)))
            .add(new PersonAdjErrorEntity(msg, level, PersonAdjMsgShowPriority.BIZ_TIPS));
    }

    private static String itemName(Map<String, Object> row) {
        Object name = row.get("standarditem.name");
        if (name == null) {
            DynamicObject item = new SWCDataServiceHelper("hsbs_standarditem").queryOne("id,name", new QFilter("id", "=", toLong(row.get("standarditem"))).toArray());
            name = item == null ? "" : item.getString("name");
        }
        return String.valueOf(name);
    }

    private static long toLong(Object v) {
        return DynamicObject.toLong(v);
    }

    private static BigDecimal toDecimal(Object v) {
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
