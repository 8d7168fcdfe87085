/*
 * Queries and formatting for candidate salary apply bills. It loads bills by id, by salary
 * collaboration activity or by candidate, and loads Offer adjustment templates by candidate. It
 * also builds the salary structure filter and turns amounts into display strings. Each lookup
 * creates its own SWCDataServiceHelper, while fmtMicrometer and getDifferentTotalAmountStrList
 * only compute from their input.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 候选人定薪申请单辅助：查询申请单、定薪协作、Offer 定调薪模板，合计金额
 */
public final class CandidateSetSalApplyHelper {

    public static final String BILL = "hcdm_canddecapprbill";

    private CandidateSetSalApplyHelper() {
    }

    public static DynamicObject getCandSetSalApplById(Long id) {
        // A null id returns null without a query.
        return id == null ? null : new SWCDataServiceHelper(BILL).loadSingle(id);
    }

    /**
     * 定薪协作id -> 由该协作创建的申请单
     */
    public static Map<Long, DynamicObject> getActIdToCandidateSetSalApplMapByActId(Set<Long> actIds) {
        Map<Long, DynamicObject> map = new HashMap<>(actIds.size());
        for (DynamicObject bill : new SWCDataServiceHelper(BILL).loadDynamicObjectArray(new QFilter("candsetsalact", "in", actIds).toArray())) {
            // If several bills share an activity, the last one loaded keeps the entry.
            map.put(bill.getLong("candsetsalact.id"), bill);
        }
        return map;
    }

    /**
     * 候选人是否已有未废弃的定薪申请单
     */
    public static boolean checkExistedCandSetSalaryAppl(long candidateId) {
        // Bills with billstatus F are not counted, and any other bill for the candidate makes the
        // result true.
        QFilter filter = new QFilter("candidate", "=", candidateId).and("billstatus", "!=", "F");
        return new SWCDataServiceHelper(BILL).queryOne(filter.toArray()) != null;
    }

    /**
     * 候选人的定薪协作
     */
    public static DynamicObject getRelateActivityByCandidateId(long candidateId) {
        // Matches on the candidate in the activity's entry rows, so an activity listing several
        // candidates is found through any of them.
        return new SWCDataServiceHelper("hcdm_candsetsalact").queryOne(new QFilter("entryentity.candidate", "=", candidateId).toArray());
    }

    /**
     * 候选人id -> 其 Offer 的定调薪模板
     */
    public static Map<Long, DynamicObject> getCandidateSetSalaryInfoMapByOnBrdInfos(List<DynamicObject> onBrdInfos) {
        // Collects distinct candidate ids so that one query loads all the templates.
        Set<Long> candidateIds = onBrdInfos.stream().map(o -> o.getLong("candidate.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> map = new HashMap<>(candidateIds.size());
        for (DynamicObject temp : new SWCDataServiceHelper("hcdm_decadjtemp_offer").loadDynamicObjectArray(new QFilter("candidate", "in", candidateIds).toArray())) {
            // When a candidate has several templates, the last one loaded wins.
            map.put(temp.getLong("candidate.id"), temp);
        }
        return map;
    }

    /**
     * 最大失效日期 2999-12-31
     */
    public static Date getMaxBsled() {
        Calendar c = Calendar.getInstance();
        // clear resets every field, including the time of day, so the result falls at midnight
        // instead of the current time.
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    /**
     * 按币种合计定薪金额，每个币种一段：符号+金额（按币种精度）
     */
    public static List<String> getDifferentTotalAmountStrList(DynamicObjectCollection rows) {
        Map<Long, BigDecimal> totals = new LinkedHashMap<>();
        Map<Long, DynamicObject> currencies = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject currency = row.getDynamicObject("currency");
            BigDecimal amount = row.getBigDecimal("amount");
            // Rows without a currency or an amount are skipped and add to no total.
            if (currency == null || amount == null) {
                continue;
            }
            currencies.put(currency.getLong("id"), currency);
            // Totals keep the order in which currencies are first seen. For example, amounts 100
            // and 50.5 in one currency and 20 in another give two totals, 150.5 and 20.
            totals.merge(currency.getLong("id"), amount, BigDecimal::add);
        }
        return totals.entrySet().stream().map(e -> {
            DynamicObject c = currencies.get(e.getKey());
            String sign = c.getString("sign");
            // Each total is rounded half up to the currency's amtprecision and printed without an
            // exponent. For example, 150.5 with precision 2 gives 150.50 after the sign, and no
            // thousands separators are added.
            return (sign == null ? "" : sign) + e.getValue().setScale(c.getInt("amtprecision"), RoundingMode.HALF_UP).toPlainString();
        }).collect(Collectors.toList());
    }

    /**
     * 组织可用、属地一致的已审核可用薪酬结构
     */
    public static QFilter getSalaryStructureFilterByCountryIdAndOrgId(long countryId, long orgId, String appId) {
        QFilter filter = new QFilter("country", "=", countryId).and("status", "=", "C").and("enable", "=", "1");
        // When the org filter is null, only the country, status and enable conditions apply.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", orgId);
        return orgFilter == null ? filter : filter.and(orgFilter);
    }

    /**
     * 薪酬体系关联的薪酬结构id
     */
    public static Set<Long> getSalStructureIdsFromStdScmDy(DynamicObject stdScmDy) {
        Set<Long> ids = new HashSet<>();
        Collection<DynamicObject> rows = stdScmDy.getDynamicObjectCollection("salaystructure");
        for (DynamicObject row : rows) {
            // Reads the referenced structure id of each row, and duplicates collapse in the set.
            ids.add(row.getLong("fbasedataid"));
        }
        return ids;
    }

    /**
     * 千分位格式化，小数部分保持原样：12000.00 → 12,000.00
     */
    public static String fmtMicrometer(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        // The minus sign is removed before grouping and put back at the end.
        boolean negative = number.startsWith("-");
        String digits = negative ? number.substring(1) : number;
        int dot = digits.indexOf('.');
        String integer = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            // A comma goes before digit i when the count of digits from i to the end is a multiple
            // of three. For 12000 (length 5), i=2 leaves three digits, giving 12,000.
            if (i > 0 && (integer.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(integer.charAt(i));
        }
        // The fraction, including its dot, is appended unchanged, and a string without a dot gets
        // none.
        return (negative ? "-" : "") + sb + (dot < 0 ? "" : digits.substring(dot));
    }
}
