package kd.swc.hcdm.business.domain.decadj.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪人员处理引擎。每行数据是一个字段到值的 map（基础资料为 id），按匹配 key 组织；各步骤从档案、定调薪记录、
 * 薪酬体系、薪酬标准表和汇率数据计算结果写回 map，消息放在 "_errorMsgList"。
 */
public final class PersonAdjHelper {

    public static final String ERROR_LIST = "_errorMsgList";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private PersonAdjHelper() {
    }

    /**
     * 按档案 boid 和开始日期匹配档案版本：生效开始日期不晚于开始日期、结束日期不早于开始日期的版本
     */
    public static Map<String, DynamicObject> matchAdjFileVersion(Map<String, Map<String, Object>> param,
        Map<String, Object> commonParams) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(param.size());
        param.forEach((key, row) -> {
            DynamicObject version = queryFileVersion(MapUtils.getLong(row, "adjfile", 0L), (Date) row.get("startdate"));
            if (version != null) {
                result.put(key, version);
            }
        });
        return result;
    }

    private static DynamicObject queryFileVersion(long fileBoId, Date startDate) {
        QFilter filter = new QFilter("boid", "=", fileBoId);
        if (startDate != null) {
            filter.and("bsed", "<=", startDate).and("bsled", ">=", startDate);
        }
        DynamicObject latest = null;
        for (DynamicObject v : new SWCDataServiceHelper("hcdm_adjfileinfo").loadDynamicObjectArray(new QFilter[] {filter})) {
            if (latest == null || after(v.getDate("bsed"), latest.getDate("bsed"))) {
                latest = v;
            }
        }
        return latest;
    }

    private static boolean after(Date a, Date b) {
        return a != null && (b == null || a.after(b));
    }

    /**
     * 第一步：查询人员数据（开始日期所在的档案版本及其人员、行政组织、薪酬体系），无有效版本的行记 ERROR_005
     */
    public static Map<String, Map<String, Object>> queryPersonData(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        Map<String, DynamicObject> versions = matchAdjFileVersion(data, commonParams);
        data.forEach((key, row) -> {
            DynamicObject version = versions.get(key);
            if (version == null) {
                addError(row, PersonAdjBizMsg.ERROR_005);
                return;
            }
            row.put("adjfilev", version.getLong("id"));
            row.put("employee", version.getLong("employee.id"));
            row.put("adminorg", version.getLong("adminorg.id"));
            row.put("stdscmv", version.getLong("stdscm.id"));
            row.put("adjfile.number", version.getString("number"));
            row.put("employee.name", version.getString("employee.name"));
            row.put("employee.empnumber", version.getString("employee.empnumber"));
            if (row.get("standarditem.name") == null) {
                DynamicObject item = new SWCDataServiceHelper("hsbs_standarditem")
                    .queryOne(new QFilter[] {new QFilter("id", "=", MapUtils.getLong(row, "standarditem", 0L))});
                row.put("standarditem.name", item == null ? null : item.getString("name"));
            }
        });
        return data;
    }

    /**
     * 第二步：查询该档案该项目开始日期之前最近一次定调薪记录；调薪类型没有上一次记录时记 ERROR_003
     */
    public static Map<String, Map<String, Object>> queryLastDecAdjSalary(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        data.forEach((key, row) -> {
            QFilter filter = new QFilter("adjfile", "=", MapUtils.getLong(row, "adjfile", 0L))
                .and("standarditem", "=", MapUtils.getLong(row, "standarditem", 0L));
            Date startDate = (Date) row.get("startdate");
            if (startDate != null) {
                filter.and("bsed", "<", startDate);
            }
            DynamicObject last = null;
            for (DynamicObject rec : helper.loadDynamicObjectArray(new QFilter[] {filter})) {
                if (last == null || after(rec.getDate("bsed"), last.getDate("bsed"))) {
                    last = rec;
                }
            }
            if (last == null) {
                for (String field : new String[] {"preamount", "precurrency", "presalarygrade", "presalaryrank",
                    "presalarystdv", "prefrequency"}) {
                    row.put(field, null);
                }
                if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType(row, commonParams))) {
                    addError(row, PersonAdjBizMsg.ERROR_003);
                }
                return;
            }
            row.put("preamount", last.getBigDecimal("amount"));
            row.put("precurrency", last.getLong("currency.id"));
            row.put("presalarygrade", idOrNull(last.getLong("salarygrade.id")));
            row.put("presalaryrank", idOrNull(last.getLong("salaryrank.id")));
            row.put("presalarystdv", idOrNull(last.getLong("salarystdv.id")));
            row.put("prefrequency", idOrNull(last.getLong("frequency.id")));
        });
        return data;
    }

    /**
     * 由上一次金额和本次金额计算调整金额和调整幅度
     */
    public static void calActualRangeAndAmount(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        data.forEach((key, row) -> calActual(row, commonParams));
    }

    /**
     * 第三步：匹配薪酬标准表，先匹配薪等薪档，再带出标准金额和区间
     */
    public static Map<String, Map<String, Object>> matchStdTable(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        matchGradeRank(data, commonParams);
        return matchStdAmount(data, commonParams);
    }

    /**
     * 匹配薪等薪档：项目须在档案的薪酬体系中（否则 ERROR_009），标准表取包含该项目的标准表（否则 ERROR_012）；
     * 用户填写或行上已有的薪等薪档优先，其次沿用上一次定调薪的薪等薪档（否则 ERROR_013）
     */
    public static Map<String, Map<String, Object>> matchGradeRank(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        data.forEach((key, row) -> {
            if (hasError(row, PersonAdjBizMsg.ERROR_005)) {
                return;
            }
            long itemId = MapUtils.getLong(row, "standarditem", 0L);
            long scmId = MapUtils.getLong(row, "stdscmv", 0L);
            if (itemId == 0L) {
                return;
            }
            if (scmId != 0L && !isItemOfScheme(scmId, itemId)) {
                addError(row, PersonAdjBizMsg.ERROR_009);
                return;
            }
            DynamicObject table = queryStdTable(itemId);
            if (table == null) {
                row.put("salarystdv", null);
                addError(row, PersonAdjBizMsg.ERROR_012);
                return;
            }
            row.put("salarystdv", table.getLong("id"));
            row.put("frequency", idOrNull(table.getLong("frequency.id")));
            if (MapUtils.getLong(row, "currency", 0L) == 0L) {
                row.put("currency", table.getLong("currency.id"));
            }
            long grade = MapUtils.getLong(row, "salarygrade", 0L);
            long rank = MapUtils.getLong(row, "salaryrank", 0L);
            row.put("matchtype", ApplyBillConstants.MatchType.STD_DATA_VALUE);
            if (grade == 0L) {
                grade = MapUtils.getLong(row, "presalarygrade", 0L);
                rank = MapUtils.getLong(row, "presalaryrank", 0L);
                row.put("matchtype", ApplyBillConstants.MatchType.PERSON_PROP);
            }
            List<DynamicObject> gradeRows = stdRows(table, itemId, grade);
            if (grade == 0L || gradeRows.isEmpty()) {
                row.put("salarygrade", null);
                row.put("salaryrank", null);
                addError(row, PersonAdjBizMsg.ERROR_013);
                return;
            }
            boolean useRank = gradeRows.stream().anyMatch(r -> r.getLong("salaryrank.id") != 0L);
            row.put("isusesalaryrank", useRank);
            row.put("salarygrade", grade);
            row.put("salaryrank", useRank && rank != 0L ? rank : null);
        });
        return data;
    }

    /**
     * 按薪等薪档带出标准金额（换算为行币种）及该薪等的最小值、最大值和中位值；用户填写了金额时保留金额
     */
    public static Map<String, Map<String, Object>> matchStdAmount(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        ExchangeRateManager rateManager = new ExchangeRateManager();
        Set<String> userFilled = userFilledFields(commonParams);
        data.forEach((key, row) -> {
            long tableId = MapUtils.getLong(row, "salarystdv", 0L);
            long grade = MapUtils.getLong(row, "salarygrade", 0L);
            if (tableId == 0L || grade == 0L) {
                return;
            }
            DynamicObject table = new SWCDataServiceHelper("hcdm_salarystandard")
                .queryOne(new QFilter[] {new QFilter("id", "=", tableId)});
            List<DynamicObject> gradeRows = table == null ? Collections.emptyList()
                : stdRows(table, MapUtils.getLong(row, "standarditem", 0L), grade);
            if (gradeRows.isEmpty()) {
                addError(row, PersonAdjBizMsg.ERROR_013);
                return;
            }
            long rank = MapUtils.getLong(row, "salaryrank", 0L);
            BigDecimal min = null;
            BigDecimal max = null;
            BigDecimal std = null;
            for (DynamicObject r : gradeRows) {
                BigDecimal a = r.getBigDecimal("amount");
                min = min == null || a.compareTo(min) < 0 ? a : min;
                max = max == null || a.compareTo(max) > 0 ? a : max;
                if (r.getLong("salaryrank.id") == rank || std == null && rank == 0L) {
                    std = a;
                }
            }
            long stdCurrency = table.getLong("currency.id");
            long currency = MapUtils.getLong(row, "currency", 0L);
            BigDecimal mid = min.add(max).divide(BigDecimal.valueOf(2), 10, HCDMConstants.ROUNDING_MODE);
            BigDecimal[] converted = new BigDecimal[3];
            BigDecimal[] raw = {min, max, mid};
            for (int i = 0; i < raw.length; i++) {
                converted[i] = convert(rateManager, commonParams, stdCurrency, currency, raw[i]);
            }
            if (converted[0] == null) {
                addError(row, PersonAdjBizMsg.ERROR_014);
                return;
            }
            row.put("stdamount", std);
            row.put("intervalmin", converted[0]);
            row.put("intervalmax", converted[1]);
            row.put("stdmiddlevalue", converted[2]);
            if (std != null && !userFilled.contains("amount")) {
                row.put("amount", convert(rateManager, commonParams, stdCurrency, currency, std));
            }
        });
        return data;
    }

    /**
     * 第四步：按触发字段重算金额、调整金额和调整幅度（上一次金额换算为本次币种）
     */
    public static Map<String, Map<String, Object>> recalcAmountFields(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        String trigger = MapUtils.getString(commonParams, "triggerField", "amount");
        ExchangeRateManager rateManager = new ExchangeRateManager();
        data.forEach((key, row) -> {
            BigDecimal pre = prevAmount(rateManager, row, commonParams);
            BigDecimal amount = (BigDecimal) row.get("amount");
            BigDecimal actualAmount = (BigDecimal) row.get("actualamount");
            BigDecimal actualRange = (BigDecimal) row.get("actualrange");
            if (pre == null || pre.signum() == 0) {
                boolean adjust = AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType(row, commonParams));
                if ("actualamount".equals(trigger) && adjust) {
                    row.put("amount", actualAmount);
                } else if (adjust) {
                    row.put("actualamount", amount);
                }
                return;
            }
            if ("actualamount".equals(trigger)) {
                amount = actualAmount == null ? null : pre.add(actualAmount);
            } else if ("actualrange".equals(trigger) || ("preamount".equals(trigger) || "precurrency".equals(trigger))
                && actualRange != null) {
                actualAmount = actualRange == null ? null : pre.multiply(actualRange).divide(HUNDRED, 10, HCDMConstants.ROUNDING_MODE);
                amount = actualAmount == null ? null : pre.add(actualAmount);
            }
            row.put("amount", amount);
            calActual(row, commonParams);
        });
        return data;
    }

    /**
     * 第五步：计算薪酬比率（金额/中位值）、薪酬渗透率（(金额-最小值)/(最大值-最小值)）、超标类型和调整金额、幅度
     */
    public static Map<String, Map<String, Object>> calculate(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams) {
        data.forEach((key, row) -> {
            if (hasError(row, PersonAdjBizMsg.ERROR_005)) {
                return;
            }
            calActual(row, commonParams);
            BigDecimal amount = (BigDecimal) row.get("amount");
            BigDecimal min = (BigDecimal) row.get("intervalmin");
            BigDecimal max = (BigDecimal) row.get("intervalmax");
            BigDecimal mid = (BigDecimal) row.get("stdmiddlevalue");
            if (min == null || max == null || mid == null) {
                if (MapUtils.getLong(row, "salarystdv", 0L) == 0L) {
                    addError(row, PersonAdjBizMsg.ERROR_012);
                }
                return;
            }
            if (amount == null) {
                return;
            }
            row.put("salarypercent", mid.signum() == 0 ? null : amount.multiply(HUNDRED).divide(mid, 2, RoundingMode.HALF_UP));
            BigDecimal width = max.subtract(min);
            row.put("salaryseeprate", width.signum() == 0 ? null
                : amount.subtract(min).multiply(HUNDRED).divide(width, 2, RoundingMode.HALF_UP));
            row.put("overstandardtype", amount.compareTo(min) < 0 ? "1" : amount.compareTo(max) > 0 ? "3" : "2");
        });
        return data;
    }

    private static void calActual(Map<String, Object> row, Map<String, Object> commonParams) {
        BigDecimal pre = prevAmount(new ExchangeRateManager(), row, commonParams);
        BigDecimal amount = (BigDecimal) row.get("amount");
        if (pre == null || pre.signum() == 0 || amount == null) {
            return;
        }
        BigDecimal actual = amount.subtract(pre);
        row.put("actualamount", actual);
        row.put("actualrange", actual.multiply(HUNDRED).divide(pre, 2, RoundingMode.HALF_UP));
    }

    private static BigDecimal prevAmount(ExchangeRateManager rateManager, Map<String, Object> row,
        Map<String, Object> commonParams) {
        BigDecimal pre = (BigDecimal) row.get("preamount");
        long preCurrency = MapUtils.getLong(row, "precurrency", 0L);
        long currency = MapUtils.getLong(row, "currency", 0L);
        if (pre == null || preCurrency == 0L || currency == 0L || preCurrency == currency) {
            return pre;
        }
        ExchangeRateInfo info = rate(rateManager, commonParams, preCurrency, currency);
        if (info == null) {
            return pre;
        }
        row.put("exratevalue", info.getExchangeRate());
        return info.getQuoteType() ? pre.divide(info.getExchangeRate(), 10, HCDMConstants.ROUNDING_MODE)
            : pre.multiply(info.getExchangeRate());
    }

    private static BigDecimal convert(ExchangeRateManager rateManager, Map<String, Object> commonParams, long from,
        long to, BigDecimal amount) {
        if (amount == null || from == 0L || to == 0L || from == to) {
            return amount;
        }
        ExchangeRateInfo info = rate(rateManager, commonParams, from, to);
        if (info == null) {
            return null;
        }
        return info.getQuoteType() ? amount.divide(info.getExchangeRate(), 10, HCDMConstants.ROUNDING_MODE)
            : amount.multiply(info.getExchangeRate());
    }

    private static ExchangeRateInfo rate(ExchangeRateManager rateManager, Map<String, Object> commonParams, long from,
        long to) {
        long table = MapUtils.getLong(commonParams, "excTableId", 0L);
        Date rateDate = (Date) commonParams.get("rateDate");
        if (table == 0L || rateDate == null) {
            return null;
        }
        return rateManager.getExRate(new ExchangeRateKey(to, from, rateDate.getTime(), table));
    }

    private static boolean isItemOfScheme(long scmId, long itemId) {
        DynamicObject scm = new SWCDataServiceHelper("hcdm_stdscm").queryOne(new QFilter[] {new QFilter("id", "=", scmId)});
        if (scm == null) {
            return false;
        }
        for (DynamicObject s : scm.getDynamicObjectCollection("salaystructure")) {
            DynamicObject structure = s.getDynamicObject("fbasedataid");
            if (structure != null && structure.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(e -> e.getLong("standarditem.id") == itemId)) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject queryStdTable(long itemId) {
        QFilter filter = new QFilter("stdamountentry.standarditem", "=", itemId);
        DynamicObject[] tables = new SWCDataServiceHelper("hcdm_salarystandard").loadDynamicObjectArray(new QFilter[] {filter});
        return tables.length == 0 ? null : tables[0];
    }

    private static List<DynamicObject> stdRows(DynamicObject table, long itemId, long grade) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject r : table.getDynamicObjectCollection("stdamountentry")) {
            if (r.getLong("standarditem.id") == itemId && r.getLong("salarygrade.id") == grade) {
                rows.add(r);
            }
        }
        return rows;
    }

    private static Long idOrNull(long id) {
        return id == 0L ? null : id;
    }

    private static String attributionType(Map<String, Object> row, Map<String, Object> commonParams) {
        Object type = row.get("_attributionType");
        return type == null || type.toString().isEmpty() ? MapUtils.getString(commonParams, "attributionType")
            : type.toString();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> userFilledFields(Map<String, Object> commonParams) {
        Object fields = commonParams.get("userFilledFields");
        return fields instanceof Set ? (Set<String>) fields : Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    private static List<PersonAdjErrorEntity> errors(Map<String, Object> row) {
        Object list = row.get(ERROR_LIST);
        return list == null ? Collections.emptyList() : (List<PersonAdjErrorEntity>) list;
    }

    @SuppressWarnings("unchecked")
    private static void addError(Map<String, Object> row, PersonAdjBizMsg msg) {
        if (hasError(row, msg)) {
            return;
        }
        ((List<PersonAdjErrorEntity>) row.computeIfAbsent(ERROR_LIST, k -> new ArrayList<>())).add(new PersonAdjErrorEntity(msg));
    }

    private static boolean hasError(Map<String, Object> row, PersonAdjBizMsg msg) {
        return errors(row).stream().anyMatch(e -> e.getErrorMsg() == msg);
    }

    /**
     * 降低指定消息的优先级：不再作为错误，也不在业务提示中显示
     */
    public static void lowerMessagePriority(Map<String, Map<String, Object>> data, Set<PersonAdjBizMsg> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        data.values().forEach(row -> errors(row).forEach(e -> {
            if (messages.contains(e.getErrorMsg())) {
                e.setMsgLevel(PersonAdjMsgLevel.WARNING);
                e.setPriority(PersonAdjMsgShowPriority.LOWERED.getLevel());
            }
        }));
    }

    /**
     * 取出带有指定消息的行；remove 为 true 时同时从原数据中移除
     */
    public static Map<String, Map<String, Object>> filterMsgByErrorCode(Map<String, Map<String, Object>> data,
        Set<PersonAdjBizMsg> codes, boolean remove) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        data.forEach((key, row) -> {
            if (errors(row).stream().anyMatch(e -> codes.contains(e.getErrorMsg()))) {
                out.put(key, row);
            }
        });
        if (remove) {
            out.keySet().forEach(data::remove);
        }
        return out;
    }

    /**
     * 按行生成优先级不大于显示级别的消息
     */
    public static Map<String, List<String>> groupAndGenerateErrorMsg(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams, String entityId, int msgPriority) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        data.forEach((key, row) -> out.put(key, messages(row, errors(row).stream()
            .filter(e -> e.getPriority() <= msgPriority).collect(java.util.stream.Collectors.toList()))));
        return out;
    }

    /**
     * 按行生成指定消息
     */
    public static Map<String, List<String>> groupAndGenerateErrorMsgByErrorCode(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams, String entityId, Set<PersonAdjBizMsg> codes) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        data.forEach((key, row) -> out.put(key, messages(row, errors(row).stream()
            .filter(e -> codes.contains(e.getErrorMsg())).collect(java.util.stream.Collectors.toList()))));
        return out;
    }

    private static List<String> messages(Map<String, Object> row, Collection<PersonAdjErrorEntity> entities) {
        List<String> msgs = new ArrayList<>(entities.size());
        for (PersonAdjErrorEntity e : entities) {
            msgs.add(ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的“{3}”：{4}", "PersonAdjHelper_0", "swc-hcdm-business",
                str(row.get("adjfile.number")), str(row.get("employee.name")), str(row.get("employee.empnumber")),
                str(row.get("standarditem.name")), e.getErrorMsg().getMsg()));
        }
        return msgs;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    public static void showTips(List<String> msgs, String operateName, String title, IFormView view) {
        showTips(msgs, operateName, title, view, true);
    }

    /**
     * 有消息时以标题列出全部消息；没有消息且需要时提示操作成功
     */
    public static void showTips(List<String> msgs, String operateName, String title, IFormView view, boolean showSuccess) {
        if (msgs == null || msgs.isEmpty()) {
            if (showSuccess && operateName != null && !operateName.isEmpty()) {
                view.showSuccessNotification(ResManager.loadKDString("{0}成功。", "PersonAdjHelper_1", "swc-hcdm-business", operateName));
            }
            return;
        }
        view.showMessage(title + "\n" + String.join("\n", msgs));
    }

}
