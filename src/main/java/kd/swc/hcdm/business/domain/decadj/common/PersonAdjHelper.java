/*
 * Runs each salary decision or adjustment detail row through a fixed chain of steps. Each row is a
 * mutable map keyed by its row key. Every step reads fields that earlier steps wrote and writes
 * its own fields back into the same map. The order is: queryPersonData, then
 * queryLastDecAdjSalary, matchStdTable, recalcAmountFields and calculate. recalcAmountFields needs
 * the pre* keys from queryLastDecAdjSalary, and calculate needs the interval values from
 * matchStdTable. Problems are appended as PersonAdjErrorEntity objects under ERROR_MSG_LIST. Rows
 * with an error-level message are skipped by the matching step. The message helpers later filter,
 * hide and format these messages for display.
 */
package kd.swc.hcdm.business.domain.decadj.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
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
 * 定调薪明细行的处理：查询人员（档案版本）、上一次定调薪、匹配薪酬体系与薪酬标准、重算金额、计算金额相对标准的位置、整理消息。
 * 每行一个数据 map（键为行的联合键，基础资料为 id 或数据），处理结果与消息（"_errorMsgList"）写回 map。
 * 公共参数：baseEntityId（单据）、excTableId / rateDate（汇率表与汇率日期）、attributionType（定薪/调薪）、
 * triggerField（触发重算的字段）、userFilledFields（用户填写的字段）。
 */
public final class PersonAdjHelper {

    /**
     * Row key holding the row's List of PersonAdjErrorEntity. It is created on the first addMsg,
     * and rows without it read as having no messages.
     */
    public static final String ERROR_MSG_LIST = "_errorMsgList";
    /** 行所属薪酬体系版本 */
    public static final String STD_SCM_V = "_stdScmV";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** 上次定调薪带到 pre* 字段的字段 */
    private static final String[] LAST_SALARY_FIELDS = {"amount", "currency", "frequency", "salarygrade", "salaryrank",
        "graderankshow", "salarypercent", "salaryseeprate", "salarystdv"};

    private PersonAdjHelper() {
    }

    /**
     * 按档案 boid（adjfile）和开始日期匹配档案版本：开始日期落在版本的生效期间内，多个时取生效最晚的；"_isUseSectionTime" 时版本还须
     * 覆盖到结束日期（enddate）。无有效版本时报 ERROR_001
     */
    public static Map<String, DynamicObject> matchAdjFileVersion(Map<String, Map<String, Object>> param,
        Map<String, Object> commonParams) {
        // Only rows that got a usable version are put in the result; the others carry ERROR_001
        // instead.
        Map<String, DynamicObject> result = new LinkedHashMap<>(param.size());
        param.forEach((key, row) -> {
            DynamicObject version = queryFileVersion(id(row.get("adjfile")), (Date) row.get("startdate"));
            // The end-date check applies only when the row sets "_isUseSectionTime"; otherwise end
            // stays null and any version covering the start date passes.
            Date end = Boolean.TRUE.equals(row.get("_isUseSectionTime")) ? (Date) row.get("enddate") : null;
            // A version passes when it has no end (bsled null) or its end is not before the row's
            // end date, so a version ending on that same day still passes.
            if (version != null && (end == null || version.getDate("bsled") == null || !version.getDate("bsled").before(end))) {
                result.put(key, version);
            } else {
                addMsg(row, PersonAdjBizMsg.ERROR_001);
            }
        });
        return result;
    }

    private static DynamicObject queryFileVersion(long fileBoId, Date startDate) {
        // Versions of one file share the same boid, so this selects all versions of the file.
        QFilter filter = new QFilter("boid", "=", fileBoId);
        if (startDate != null) {
            // Without a start date, no period filter is applied and the latest version overall is
            // chosen.
            filter.and("bsed", "<=", startDate).and(new QFilter("bsled", ">=", startDate).or(new QFilter("bsled", "is null", null)));
        }
        DynamicObject latest = null;
        for (DynamicObject v : new SWCDataServiceHelper("hcdm_adjfileinfo").loadDynamicObjectArray(new QFilter[] {filter})) {
            // after treats a null bsed as earliest, and ties keep the first loaded version.
            if (latest == null || after(v.getDate("bsed"), latest.getDate("bsed"))) {
                latest = v;
            }
        }
        return latest;
    }

    /**
     * 第一步：按档案查询人员数据——开始日期所在的档案版本及其人员、任职、组织、岗位、职位、国家、人员组、薪酬体系、薪酬结构；
     * 无有效版本时报 ERROR_001，版本没有薪酬体系时报 ERROR_002。
     * 没有档案的行（候选人）已带人员信息，原样返回。
     */
    public static Map<String, Map<String, Object>> queryPersonData(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        Map<String, Map<String, Object>> fileRows = new LinkedHashMap<>();
        data.forEach((key, row) -> {
            // Only file rows without a preset STD_SCM_V are queried. Candidate rows and rows that
            // already carry their scheme version are left as they are.
            if (id(row.get("adjfile")) != 0L && row.get(STD_SCM_V) == null) {
                fileRows.put(key, row);
            }
        });
        Map<String, DynamicObject> versions = matchAdjFileVersion(fileRows, commonParams);
        fileRows.forEach((key, row) -> {
            DynamicObject version = versions.get(key);
            // Rows that failed version matching already hold ERROR_001 and get no person fields.
            if (version == null) {
                return;
            }
            row.put("adjfilev", version.getLong("id"));
            row.put("employee", version.getLong("employee.id"));
            row.put("adminorg", version.getLong("adminorg.id"));
            row.put("stdscmv", version.getLong("stdscm.id"));
            // A missing scheme still fills the other fields, so later steps and messages can show
            // the file and person.
            if (version.getLong("stdscm.id") == 0L) {
                addMsg(row, PersonAdjBizMsg.ERROR_002);
            }
            row.put("salarystructure", version.getLong("salarystructure.id"));
            // Each of these fields is stored as the plain id from the version, with 0 when empty.
            for (String field : new String[] {"assignment", "position", "job", "country", "empgroup", "manageadminorg"}) {
                row.put(field, version.getLong(field + ".id"));
            }
            row.put("hcdmorg", version.getLong("org.id"));
            row.put("adjfile.number", version.getString("number"));
            row.put("employee.name", version.getString("employee.name"));
            row.put("employee.empnumber", version.getString("employee.empnumber"));
        });
        // The same map is returned after changes in place, and rows without a file are included
        // unchanged.
        return data;
    }

    /**
     * 第二步：上一次定调薪——该档案（没有档案时按原任职 preassignment，否则按员工）该项目最近一次定调薪记录：金额记为 lastamount，
     * 上次的金额、币种、频度、薪等薪档等记入 pre* 字段，正在编辑的记录（_decAdjRecordId）除外。有开始日期时，档案取开始日期之前的，其余取不晚于它的。
     * 调薪类型的档案没有上一次记录时报 ERROR_003。
     */
    public static Map<String, Map<String, Object>> queryLastDecAdjSalary(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        for (Map<String, Object> row : data.values()) {
            long fileId = id(row.get("adjfile"));
            // The predecessor is searched by file when the row has one. Otherwise it is searched
            // by the former assignment when the key "preassignment" is present, even with an empty
            // value, and by employee when it is not. The standard item must match in every case.
            QFilter filter = (fileId != 0L ? new QFilter("adjfile", "=", fileId)
                : row.containsKey("preassignment") ? new QFilter("assignment", "=", id(row.get("preassignment")))
                : new QFilter("employee", "=", id(row.get("employee")))).and("standarditem", "=", id(row.get("standarditem")));
            if (row.get("startdate") instanceof java.util.Date) {
                // For file rows, a record starting exactly on the start date is excluded (strict
                // "<"); other rows include it.
                filter.and("bsed", fileId != 0L ? "<" : "<=", row.get("startdate"));
            }
            if (id(row.get("_decAdjRecordId")) != 0L) {
                // Excluding the record being edited keeps a record from becoming its own
                // predecessor.
                filter.and("id", "!=", id(row.get("_decAdjRecordId")));
            }
            DynamicObject last = null;
            for (DynamicObject rec : new SWCDataServiceHelper("hcdm_decadjrecord").loadDynamicObjectArray(filter.toArray())) {
                // The record with the latest start date is kept as "last"; when start dates tie,
                // the first loaded one stays.
                if (last == null || after(rec.getDate("bsed"), last.getDate("bsed"))) {
                    last = rec;
                }
            }
            row.put("lastamount", last == null ? null : last.getBigDecimal("amount"));
            for (String field : LAST_SALARY_FIELDS) {
                Object value = last == null ? null : last.get(field);
                // Every pre* key is written even when no record exists, and base data values are
                // reduced to their primary key. For example, a currency object becomes its id, so
                // later code can compare ids.
                row.put("pre" + field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // Only file rows of the adjustment type need a predecessor; decision rows may have
            // none.
            if (fileId != 0L && last == null && AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType(row, commonParams))) {
                addMsg(row, PersonAdjBizMsg.ERROR_003);
            }
        }
        return data;
    }

    /** 由上一次金额和本次金额算出调整金额和调整幅度 */
    public static void calActualRangeAndAmount(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        // Rows with no previous amount, a previous amount of zero or no amount keep their existing
        // actual values; see calActual.
        data.values().forEach(row -> calActual(row, commonParams));
    }

    /**
     * 第三步：按薪酬体系版本匹配项目（适用于本单据的项目）：带出薪酬标准表、匹配方式、超标控制、币种与频度，再匹配薪等薪档和标准金额。
     * 项目在版本中不适用时报 ERROR_009。
     */
    public static Map<String, Map<String, Object>> matchStdTable(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        Object scope = commonParams.get("appScope");
        // An explicit "appScope" wins. Otherwise the scope code follows the bill entity, and every
        // entity other than "hcdm_applybill" gets the candidate bill scope.
        String appScope = scope != null ? scope.toString() : "hcdm_applybill".equals(commonParams.get("baseEntityId"))
            ? StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode() : StdScmItemApplicationScopeEnum.APP_SCOPE_CANDDECAPPR_BILL.getCode();
        for (Map<String, Object> row : data.values()) {
            // Rows without an item, or with an error-level message from an earlier step, are not
            // matched, so later steps find no standard amounts for them.
            if (id(row.get("standarditem")) == 0 || hasError(row)) {
                continue;
            }
            // File rows that did not pass through queryPersonData get their scheme and structure
            // from the version current at the start date. putIfAbsent keeps a structure already on
            // the row.
            if (row.get(STD_SCM_V) == null && id(row.get("stdscmv")) == 0L && id(row.get("adjfile")) != 0L) {
                DynamicObject file = queryFileVersion(id(row.get("adjfile")), (Date) row.get("startdate"));
                row.put("stdscmv", file == null ? null : file.getLong("stdscm.id"));
                row.putIfAbsent("salarystructure", file == null ? null : file.getLong("salarystructure.id"));
            }
            DynamicObject version = row.get(STD_SCM_V) != null ? (DynamicObject) row.get(STD_SCM_V) : stdScmVersion(id(row.get("stdscmv")));
            long structure = id(row.get("salarystructure"));
            // The first scheme entry is chosen whose item matches, whose structure matches (a row
            // without a structure accepts any), and whose appscope text contains the scope code.
            DynamicObject scmItem = version == null ? null : version.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("standarditem.id") == id(row.get("standarditem"))
                    && (structure == 0L || e.getLong("salstructurent.id") == structure)
                    && e.getString("appscope") != null && e.getString("appscope").contains(appScope))
                .findFirst().orElse(null);
            // A missing scheme version also lands here with ERROR_009.
            if (scmItem == null) {
                addMsg(row, PersonAdjBizMsg.ERROR_009);
                continue;
            }
            // stdscmv is rewritten with the loaded version's own id, which can differ from the
            // sourcevid it was found by.
            row.put("stdscmv", version.getLong("id"));
            row.put("stdscmv.name", version.get("name"));
            row.put("salarystdv", idOrNull(scmItem.getLong("salarystandard.id")));
            row.put("salarystdv.name", scmItem.get("salarystandard.name"));
            row.put("matchtype", scmItem.get("matchtype"));
            row.put("excesscontrol", scmItem.get("excesscontrol"));
            row.put("stdcurrency", idOrNull(scmItem.getLong("currency.id")));
            // An empty currency on the row falls back to the standard's currency, which then needs
            // no conversion.
            if (id(row.get("currency")) == 0L) {
                row.put("currency", row.get("stdcurrency"));
            }
            row.put("frequency", idOrNull(scmItem.getLong("frequency.id")));
            row.put("isusesalaryrank", scmItem.getBoolean("isusesalaryrank"));
            // Order matters: the grade and rank set here feed gradeRankRange, and both feed
            // matchRowStdAmount.
            matchGradeRank(row);
            row.put("graderankrange", gradeRankRange(row));
            matchRowStdAmount(row, commonParams);
        }
        return data;
    }

    /** 薪酬体系版本：版本 id（sourcevid）或薪酬体系 id 所指的薪酬体系 */
    private static DynamicObject stdScmVersion(long versionId) {
        // The id is tried both as a sourcevid and as a direct id; 0 skips the query and yields
        // null.
        return versionId == 0 ? null : new SWCDataServiceHelper("hcdm_stdscm")
            .queryOne(new QFilter("sourcevid", "=", versionId).or(new QFilter("id", "=", versionId)).toArray());
    }

    public static void matchGradeRank(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        // Public entry points for running just the grade/rank step or just the amount step on all
        // rows.
        data.values().forEach(PersonAdjHelper::matchGradeRank);
    }

    public static void matchStdAmount(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        data.values().forEach(row -> matchRowStdAmount(row, commonParams));
    }

    /**
     * 未选薪等时，先按比较属性匹配（所配对照行范围的第一格），再沿用上一次定调薪的薪等薪档（标准表中有时），否则标准表中该项目只有一个薪等即取它
     */
    private static void matchGradeRank(Map<String, Object> row) {
        // A grade already on the row, such as one picked by the user, is never replaced.
        if (row.get("salarygrade") != null && id(row.get("salarygrade")) != 0L) {
            return;
        }
        List<GradeRankValue> cells = contrastCells(row);
        if (!cells.isEmpty()) {
            row.put("salarygrade", cells.get(0).getGradeId());
            row.put("salaryrank", cells.get(0).getRankId());
            return;
        }
        long preGrade = id(row.get("presalarygrade"));
        // The previous grade and rank are reused only if the standard still has data rows for that
        // grade.
        if (preGrade != 0L && !stdRows(row, preGrade).isEmpty()) {
            row.put("salarygrade", preGrade);
            row.put("salaryrank", row.get("presalaryrank"));
            return;
        }
        List<DynamicObject> rows = stdRows(row, 0);
        // The fallback applies only when every data row has the same grade. The rank stays empty,
        // so matchRowStdAmount uses the midpoint of that grade's range. With no data rows, the
        // count is 0 and the grade stays empty, which leads to ERROR_012.
        if (rows.stream().map(r -> r.getLong("datagrade.id")).distinct().count() == 1) {
            row.put("salarygrade", rows.get(0).getLong("datagrade.id"));
        }
    }

    /**
     * 按比较属性匹配：标准表的对照行（contrastsumdata）中，各比较属性（contrastps 的属性配置，编码为人员属性名）的取值都含行上人员属性值、
     * 且有薪等薪档范围的第一行，其范围内的各格（薪等、薪档）。范围取对照行存的 graderankrange（编码范围），没有时取其 rangecode
     */
    private static List<GradeRankValue> contrastCells(Map<String, Object> row) {
        long stdId = id(row.get("salarystdv"));
        // Without a standard id, nothing is loaded and no cells are returned.
        DynamicObject std = stdId == 0L ? null : new SWCDataServiceHelper("hcdm_salarystandard").loadSingle(stdId);
        if (std == null) {
            return new ArrayList<>();
        }
        Map<String, String> attrByConfig = new java.util.HashMap<>();
        // Maps each property config id to its number. A row attribute is looked up under that
        // number as its key.
        std.getDynamicObjectCollection("contrastps").forEach(p -> attrByConfig.put(p.getString("propconfig.id"), p.getString("propconfig.number")));
        for (DynamicObject contrast : std.getDynamicObjectCollection("contrastsumdata")) {
            String values = contrast.getString("contrastdata");
            // The contrastdata JSON maps a property config id to its allowed values. A contrast
            // row matches only if, for every entry, the row's attribute exists and its text equals
            // one of the values. For example, an entry whose config number is "job" with values
            // ["5","6"] matches a row where job is 6.
            if (values == null || values.isEmpty() || !com.alibaba.fastjson.JSON.parseObject(values).entrySet().stream().allMatch(e -> {
                Object attr = row.get(attrByConfig.get(e.getKey()));
                return attr != null && ((List<?>) e.getValue()).stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(attr)));
            })) {
                continue;
            }
            GradeRankRangeRunTimeBean bean = ContrastRowDataEntity.deserializeGradeRank(contrast.getString("graderankrange"));
            String range = contrast.getString("rangecode");
            // A stored grade/rank range is turned into cells using the standard's grades and
            // ranks. Without one, rangecode is parsed as a JSON list of cells, and an empty
            // rangecode gives no cells.
            List<GradeRankValue> cells = bean != null ? GradeRankHelper.getCellsByRangeCode(bean.getRangeCodeArr(),
                GradeRankHelper.queryGradeEntities(Set.of(stdId)).get(stdId), GradeRankHelper.querySalaryRankEntities(Set.of(stdId), true).get(stdId))
                : range == null || range.isEmpty() ? new ArrayList<>() : com.alibaba.fastjson.JSON.parseArray(range, GradeRankValue.class);
            // A matching contrast row with an empty range does not end the search; the next
            // matching row is tried.
            if (!cells.isEmpty()) {
                return cells;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 所配标准的薪等薪档范围，按标准表的薪等 × 薪档（各按序号）排成的二进制串，范围内的格为 1：
     * 按比较属性匹配时为所配对照行的范围，否则为该项目有标准数据的格；没有标准表或范围时为空
     */
    private static String gradeRankRange(Map<String, Object> row) {
        long stdId = id(row.get("salarystdv"));
        List<GradeRankValue> cells = new ArrayList<>();
        // Contrast-matched items take the cells of the matched contrast row; other items take
        // every cell that has standard data for the item.
        if (StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(row.get("matchtype"))) {
            cells = contrastCells(row);
        } else {
            for (DynamicObject data : stdRows(row, 0)) {
                GradeRankValue cell = new GradeRankValue();
                cell.setGradeId(data.getLong("datagrade.id"));
                cell.setRankId(data.getLong("datarank.id"));
                cells.add(cell);
            }
        }
        if (cells.isEmpty()) {
            return null;
        }
        StringBuilder range = new StringBuilder();
        List<SalaryRankEntity> ranks = GradeRankHelper.querySalaryRankEntities(Set.of(stdId), true).get(stdId);
        // Grades form the outer loop and ranks the inner, so the string has grades × ranks
        // characters. For example, with 2 grades and 3 ranks, a single cell at the second grade
        // and first rank gives "000100".
        for (SalaryGradeEntity grade : GradeRankHelper.queryGradeEntities(Set.of(stdId)).get(stdId)) {
            for (SalaryRankEntity rank : ranks) {
                // Ids are compared through id(), so null ids compare as 0.
                range.append(cells.stream().anyMatch(c -> id(c.getGradeId()) == id(grade.getGradeId()) && id(c.getRankId()) == id(rank.getRankId())) ? '1' : '0');
            }
        }
        return range.length() == 0 ? null : range.toString();
    }

    /**
     * 按薪等取标准：上下限为该薪等各薪档金额的最低与最高，中位值为所选薪档的金额（未选薪档时取上下限的中点）；
     * 标准表币种与行币种不同时按汇率换算（无汇率报 ERROR_014）；金额非用户填写时取中位值
     */
    private static void matchRowStdAmount(Map<String, Object> row, Map<String, Object> commonParams) {
        long gradeId = id(row.get("salarygrade"));
        // Without a grade there is no standard to use, so ERROR_012 is recorded and no amount
        // fields are written.
        if (gradeId == 0) {
            addMsg(row, PersonAdjBizMsg.ERROR_012);
            return;
        }
        List<DynamicObject> rows = stdRows(row, gradeId);
        long rankId = id(row.get("salaryrank"));
        DynamicObject rank = rows.stream().filter(r -> r.getLong("datarank.id") == rankId).findFirst().orElse(null);
        // ERROR_013 is recorded when the grade has no data rows, or when a chosen rank has no data
        // row within that grade.
        if (rows.isEmpty() || rankId != 0 && rank == null) {
            addMsg(row, PersonAdjBizMsg.ERROR_013);
            return;
        }
        // get() cannot fail here because rows was checked as non-empty above.
        BigDecimal min = rows.stream().map(r -> r.getBigDecimal("amount")).min(BigDecimal::compareTo).get();
        BigDecimal max = rows.stream().map(r -> r.getBigDecimal("amount")).max(BigDecimal::compareTo).get();
        // With a rank, the middle value is that rank's amount. Without one, it is the midpoint
        // rounded half-up to 2 places, for example min 8000 and max 12000 give 10000.00.
        BigDecimal mid = rank != null ? rank.getBigDecimal("amount") : min.add(max).divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP);
        // stdamount keeps the middle value in the standard's currency, stored before any
        // conversion.
        row.put("stdamount", mid);
        long from = id(row.get("stdcurrency"));
        long to = id(row.get("currency"));
        // Conversion runs only when both currencies are set and differ.
        if (from != 0L && to != 0L && from != to) {
            ExchangeRateManager manager = new ExchangeRateManager();
            min = convert(manager, commonParams, from, to, min);
            max = convert(manager, commonParams, from, to, max);
            mid = convert(manager, commonParams, from, to, mid);
            // When no rate is found, convert returns null for all three values, so checking mid
            // alone is enough. The interval fields then stay unwritten, and calculate reports
            // ERROR_014 as well.
            if (mid == null) {
                addMsg(row, PersonAdjBizMsg.ERROR_014);
                return;
            }
        }
        row.put("stdmiddlevalue", mid);
        row.put("intervalmin", min);
        row.put("intervalmax", max);
        Collection<?> userFilled = (Collection<?>) commonParams.get("userFilledFields");
        // The amount is replaced by the middle value unless the user filled it in and it is
        // non-null.
        if (row.get("amount") == null || userFilled == null || !userFilled.contains("amount")) {
            row.put("amount", mid);
        }
    }

    private static List<DynamicObject> stdRows(Map<String, Object> row, long gradeId) {
        return CommonHcdmBizHelper.stdData(id(row.get("salarystdv")), id(row.get("standarditem")), gradeId);
    }

    /**
     * 第四步：重算金额。有系数时金额为标准中位值 × 系数；有上一次金额（换算为本次币种）时按触发字段（triggerField）互算：
     * 改实际调整金额或幅度时反算金额，否则由金额算实际调整金额（金额 − 上次金额）与幅度（%）；调薪类型没有上一次金额时调整金额即金额。
     */
    public static Map<String, Map<String, Object>> recalcAmountFields(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        Object trigger = commonParams.get("triggerField");
        for (Map<String, Object> row : data.values()) {
            BigDecimal mid = decimal(row.get("stdmiddlevalue"));
            BigDecimal coefficient = decimal(row.get("coefficientvalue"));
            // A non-zero coefficient always sets amount to middle value × coefficient, for example
            // 10000 × 1.2 = 12000.0. This replaces any entered amount before the comparison with
            // the previous amount.
            if (mid != null && coefficient != null && coefficient.signum() != 0) {
                row.put("amount", mid.multiply(coefficient));
            }
            // The presence of the "preamount" key shows that queryLastDecAdjSalary ran; rows
            // without it get only the coefficient step.
            if (!row.containsKey("preamount")) {
                continue;
            }
            BigDecimal pre = prevAmount(row, commonParams);
            BigDecimal actualAmount = decimal(row.get("actualamount"));
            BigDecimal actualRange = decimal(row.get("actualrange"));
            // An adjustment with no previous amount treats the whole amount as the adjustment.
            // Editing actualamount sets amount; any other trigger copies amount into actualamount.
            // actualrange stays untouched.
            if (pre == null && AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType(row, commonParams))) {
                if ("actualamount".equals(trigger)) {
                    row.put("amount", actualAmount);
                } else {
                    row.put("actualamount", row.get("amount"));
                }
                continue;
            }
            if ("actualamount".equals(trigger) && pre != null && actualAmount != null) {
                // Editing actualamount derives the amount, for example previous 10000 plus actual
                // 500 gives 10500.
                row.put("amount", pre.add(actualAmount));
            } else if (("actualrange".equals(trigger) || "preamount".equals(trigger) || "precurrency".equals(trigger))
                && pre != null && actualRange != null) {
                // Editing the range, or the previous amount or currency, derives the amount from
                // the range, for example 10000 + 10000 × 5 / 100 = 10500.00.
                row.put("amount", pre.add(pre.multiply(actualRange).divide(HUNDRED, 2, RoundingMode.HALF_UP)));
            }
            BigDecimal amount = decimal(row.get("amount"));
            boolean calc = pre != null && amount != null;
            // Both derived values are then recomputed from the final amount. When either amount is
            // missing, actualamount becomes null.
            row.put("actualamount", calc ? amount.subtract(pre) : null);
            // The range is (amount − previous) × 100 / previous, rounded to 2 places, for example
            // 10500 against 10000 gives 5.00. A previous amount of zero gives null.
            row.put("actualrange", !calc || pre.signum() == 0 ? null
                : amount.subtract(pre).multiply(HUNDRED).divide(pre, 2, RoundingMode.HALF_UP));
        }
        return data;
    }

    /**
     * 第五步：金额相对标准的位置：超标类型（高于上限/低于下限/未超标）、薪酬比率（金额/中位值，%）、渗透率（在上下限间的位置），
     * 以及相对上一次的调整金额和幅度
     */
    public static Map<String, Map<String, Object>> calculate(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        for (Map<String, Object> row : data.values()) {
            // Only file rows get the comparison with the previous salary here; candidate rows keep
            // what they already have.
            if (id(row.get("adjfile")) != 0L) {
                calActual(row, commonParams);
            }
            BigDecimal amount = decimal(row.get("amount"));
            BigDecimal min = decimal(row.get("intervalmin"));
            BigDecimal max = decimal(row.get("intervalmax"));
            BigDecimal mid = decimal(row.get("stdmiddlevalue"));
            // Without an amount or both interval ends there is no position to compute, so
            // ERROR_014 is recorded and the row is skipped.
            if (amount == null || min == null || max == null) {
                addMsg(row, PersonAdjBizMsg.ERROR_014);
                continue;
            }
            // An amount above the upper limit gives "1", below the lower limit gives "2", and
            // otherwise "0"; an amount equal to a limit counts as within it.
            row.put("overstandardtype", amount.compareTo(max) > 0 ? "1" : amount.compareTo(min) < 0 ? "2" : "0");
            row.put("salarypercent", mid == null || mid.signum() == 0 ? null
                : amount.multiply(HUNDRED).divide(mid, 2, RoundingMode.HALF_UP));
            // The penetration is (amount − min) / (max − min) to 4 places, for example 10500
            // between 8000 and 12000 gives 0.6250. It is null when max does not exceed min.
            row.put("salaryseeprate", max.compareTo(min) <= 0 ? null : amount.subtract(min).divide(max.subtract(min), 4, RoundingMode.HALF_UP));
        }
        return data;
    }

    private static void calActual(Map<String, Object> row, Map<String, Object> commonParams) {
        BigDecimal pre = prevAmount(row, commonParams);
        BigDecimal amount = decimal(row.get("amount"));
        // Rows without a usable previous amount or without an amount keep whatever actual values
        // they already hold.
        if (pre == null || pre.signum() == 0 || amount == null) {
            return;
        }
        BigDecimal actual = amount.subtract(pre);
        row.put("actualamount", actual);
        row.put("actualrange", actual.multiply(HUNDRED).divide(pre, 2, RoundingMode.HALF_UP));
    }

    /** 上一次金额换算为本次币种（记下汇率）；没有汇率时按原金额 */
    private static BigDecimal prevAmount(Map<String, Object> row, Map<String, Object> commonParams) {
        BigDecimal pre = decimal(row.get("preamount"));
        long from = id(row.get("precurrency"));
        long to = id(row.get("currency"));
        // Returns the unconverted amount when there is nothing to convert, when a currency is
        // missing, or when the currencies are equal.
        if (pre == null || from == 0L || to == 0L || from == to) {
            return pre;
        }
        ExchangeRateInfo info = rate(new ExchangeRateManager(), commonParams, from, to);
        if (info == null) {
            return pre;
        }
        // The rate used is recorded on the row as "exratevalue".
        row.put("exratevalue", info.getExchangeRate());
        return exchange(info, pre);
    }

    private static BigDecimal convert(ExchangeRateManager manager, Map<String, Object> commonParams, long from, long to, BigDecimal amount) {
        ExchangeRateInfo info = rate(manager, commonParams, from, to);
        // A missing rate or amount gives null, which matchRowStdAmount treats as a conversion
        // failure.
        return info == null || amount == null ? null : exchange(info, amount);
    }

    private static BigDecimal exchange(ExchangeRateInfo info, BigDecimal amount) {
        // The quote type picks the direction. For example, with a rate of 7, 100 becomes 700 when
        // multiplied, or 14.2857142857 when divided with 10 decimal places.
        return info.getQuoteType() ? amount.divide(info.getExchangeRate(), 10, HCDMConstants.ROUNDING_MODE)
            : amount.multiply(info.getExchangeRate());
    }

    private static ExchangeRateInfo rate(ExchangeRateManager manager, Map<String, Object> commonParams, long from, long to) {
        long table = id(commonParams.get("excTableId"));
        Date rateDate = (Date) commonParams.get("rateDate");
        // Without a rate table or a rate date, no lookup is made and null is returned.
        return table == 0L || rateDate == null ? null : manager.getExRate(new ExchangeRateKey(to, from, rateDate.getTime(), table));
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
            // Rows are removed only after iterating, so the map is not changed while forEach walks
            // it.
            found.keySet().forEach(data::remove);
        }
        return found;
    }

    /** 这些消息不再显示 */
    public static void lowerMessagePriority(Map<String, Map<String, Object>> data, Set<PersonAdjBizMsg> codes) {
        if (codes == null) {
            return;
        }
        // HIDDEN lowers a message's display priority, so generateErrorMsg drops it whenever a
        // higher minimum priority is requested; the message itself stays on the row.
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
            // The item name comes from the item object, then from "standarditem.name", then from
            // the item's raw value. An empty or 0 item gives no name, and its messages are shown
            // without a prefix.
            String name = item instanceof DynamicObject ? ((DynamicObject) item).getString("name")
                : row.get("standarditem.name") != null ? String.valueOf(row.get("standarditem.name"))
                : item == null || item instanceof Number && ((Number) item).longValue() == 0L ? null : String.valueOf(item);
            for (PersonAdjErrorEntity m : msgs(row)) {
                // Only messages whose show priority is at least the requested priority are kept;
                // every row key still gets a list, possibly empty.
                if (m.getShowPriority() >= priority) {
                    list.add(name == null ? m.getMessage() : name + "：" + m.getMessage());
                }
            }
            result.put(key, list);
        });
        return result;
    }

    /** 每行可显示的消息，带档案编号、人员和项目：“档案编号（…）：姓名（工号）的“项目”：消息” */
    public static Map<String, List<String>> groupAndGenerateErrorMsg(Map<String, Map<String, Object>> data, Map<String, Object> commonParams,
        String entityId, int priority) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        // Rows without a file number, such as candidate rows or rows whose version was not found,
        // fall back to the plain "item: message" format.
        data.forEach((key, row) -> result.put(key, row.get("adjfile.number") == null
            ? generateErrorMsg(java.util.Collections.singletonMap(key, row), commonParams, entityId, priority).get(key)
            : personMessages(row, m -> m.getShowPriority() >= priority)));
        return result;
    }

    /** 每行指定错误的消息，格式同 groupAndGenerateErrorMsg */
    public static Map<String, List<String>> groupAndGenerateErrorMsgByErrorCode(Map<String, Map<String, Object>> data,
        Map<String, Object> commonParams, String entityId, Set<PersonAdjBizMsg> codes) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        data.forEach((key, row) -> result.put(key, personMessages(row, m -> codes.contains(m.getErrorMsg()))));
        return result;
    }

    private static List<String> personMessages(Map<String, Object> row, java.util.function.Predicate<PersonAdjErrorEntity> shown) {
        List<String> list = new ArrayList<>();
        for (PersonAdjErrorEntity m : msgs(row)) {
            if (shown.test(m)) {
                // The placeholders take the file number, the person's name, the employee number,
                // the item name and the message; missing values print as empty text.
                list.add(ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的“{3}”：{4}", "PersonAdjHelper_0", "swc-hcdm-business",
                    text(row.get("adjfile.number")), text(row.get("employee.name")), text(row.get("employee.empnumber")),
                    itemName(row), m.getMessage()));
            }
        }
        return list;
    }

    private static String itemName(Map<String, Object> row) {
        Object name = row.get("standarditem.name");
        if (name == null) {
            // When the row has no item name, the item is loaded once for each message shown.
            DynamicObject item = new SWCDataServiceHelper("hsbs_standarditem").loadSingle(id(row.get("standarditem")));
            name = item == null ? null : item.getString("name");
        }
        return text(name);
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }

    public static void showTips(List<String> msgs, String opName, String title, IFormView view) {
        showTips(msgs, opName, title, view, true);
    }

    /** 有消息时以标题提示全部消息，否则按需提示操作成功 */
    public static void showTips(List<String> msgs, String opName, String title, IFormView view, boolean showSuccess) {
        // An empty or null list counts as success.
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
        // When no list exists, a new empty list is returned that the row does not keep, so adding
        // to it is lost; addMsg must be used instead.
        Object list = row == null ? null : row.get(ERROR_MSG_LIST);
        return list == null ? new ArrayList<>() : (List<PersonAdjErrorEntity>) list;
    }

    /**
     * Creates the message list on first use and appends the message with its format arguments.
     */
    @SuppressWarnings("unchecked")
    public static void addMsg(Map<String, Object> row, PersonAdjBizMsg msg, Object... args) {
        ((List<PersonAdjErrorEntity>) row.computeIfAbsent(ERROR_MSG_LIST, k -> new ArrayList<PersonAdjErrorEntity>()))
            .add(new PersonAdjErrorEntity(msg, args));
    }

    public static boolean hasError(Map<String, Object> row) {
        // Only ERROR level counts, so rows with lower-level messages still run through
        // matchStdTable.
        return msgs(row).stream().anyMatch(m -> m.getMsgLevel() == PersonAdjMsgLevel.ERROR);
    }

    private static String attributionType(Map<String, Object> row, Map<String, Object> commonParams) {
        Object type = row.get("_attributionType");
        // A non-empty "_attributionType" on the row overrides the bill-wide "attributionType".
        return type == null || type.toString().isEmpty() ? (String) commonParams.get("attributionType") : type.toString();
    }

    private static boolean after(Date a, Date b) {
        // A null first date is never later; a non-null date is later than a null one.
        return a != null && (b == null || a.after(b));
    }

    private static Long idOrNull(long id) {
        // Turns 0 into null, so empty base data references stay empty rather than holding 0.
        return id == 0L ? null : id;
    }

    private static long id(Object v) {
        return DynamicObject.toLong(v);
    }

    private static BigDecimal decimal(Object v) {
        // Empty text and null give null. Strings are parsed, for example "12.5" gives 12.5, and
        // text that is not a number throws NumberFormatException.
        return v == null || v.toString().isEmpty() ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public static Map<String, List<String>> generateErrorMsg(Map<String, Map<String, Object>> data, Map<String, Object> commonParams,
        String entityId, int priority, int bizPriority) {
        // The lower of the two priorities is used, so more messages pass, for example priorities 3
        // and 1 give 1.
        return generateErrorMsg(data, commonParams, entityId, Math.min(priority, bizPriority));
    }

    /**
     * 未选档案的行按员工（及任职）匹配档案：当前版本所属的档案（boid）；已填档案（adjfile）的行取该档案。
     * 档案也写入行的 "$_adjFileList"；没有档案报 ERROR_016
     */
    public static Map<String, List<DynamicObject>> matchFileBoid(Map<String, Map<String, Object>> data, Map<String, Object> commonParams) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(data.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        data.forEach((key, row) -> {
            // Only current versions of the employee's files are searched, narrowed to the row's
            // assignment when it has one.
            QFilter filter = new QFilter("employee", "=", id(row.get("employee"))).and("iscurrentversion", "=", true);
            if (id(row.get("assignment")) != 0L) {
                filter.and("assignment", "=", id(row.get("assignment")));
            }
            List<Long> boIds = new ArrayList<>();
            for (DynamicObject version : helper.loadDynamicObjectArray(filter.toArray())) {
                boIds.add(version.getLong("boid"));
            }
            if (id(row.get("adjfile")) != 0L) {
                // A file already on the row survives only if it is among the current files found;
                // otherwise the list becomes empty and ERROR_016 follows.
                boIds.retainAll(List.of(id(row.get("adjfile"))));
            }
            // The records whose id equals the collected boids are loaded, one per file.
            List<DynamicObject> files = new ArrayList<>(java.util.Arrays.asList(helper.loadDynamicObjectArray(new QFilter("id", "in", boIds).toArray())));
            result.put(key, files);
            row.put("$_adjFileList", files);
            if (files.isEmpty()) {
                addMsg(row, PersonAdjBizMsg.ERROR_016);
            }
        });
        return result;
    }

    /** 每行只含给定错误码的消息 */
    public static Map<String, List<String>> generateErrorMsgByErrorCode(Map<String, Map<String, Object>> data, Map<String, Object> commonParams,
        String entityId, Set<PersonAdjBizMsg> codes) {
        // Uses the same "file number: person: item: message" format as
        // groupAndGenerateErrorMsgByErrorCode.
        return groupAndGenerateErrorMsgByErrorCode(data, commonParams, entityId, codes);
    }
}
