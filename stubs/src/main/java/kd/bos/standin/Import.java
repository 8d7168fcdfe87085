/*
 * Stand-in for the platform's import service: runs the import plug-ins the metadata names under "import" for an
 * entity on an .xlsx file, and writes the entity's import template (metadata "import": "columns") with the
 * drop-down values the template listeners give.
 */
package kd.bos.standin;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.*;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public final class Import {
    private Import() {
    }

    private static List<Object> plugins(String entityId) {
        return Meta.instances(entityId, "import");
    }

    public static ImportLogger run(String entityId, Path file) {
        List<Object> hooks = plugins(entityId);
        BatchImportPlugin batch = (BatchImportPlugin) hooks.stream().filter(h -> h instanceof BatchImportPlugin)
            .findFirst().orElse(new BatchImportPlugin());
        for (Object h : hooks) {
            if (h instanceof HRImportPlugin) {
                ((HRImportPlugin) h).beforeLoadEntity(new BeforeLoadEntityEventArgs(entityId));
                ((HRImportPlugin) h).beforeInitValidator(new BeforeInitValidatorEventArgs(entityId));
            }
        }
        batch.init(entityId, file, hooks);
        return batch.run();
    }

    public static Path template(String entityId, Path file) throws java.io.IOException {
        BeforeDownloadImportTemplateEvent evt = new BeforeDownloadImportTemplateEvent();
        plugins(entityId).stream().filter(h -> h instanceof ImportTemplateListener)
            .forEach(h -> ((ImportTemplateListener) h).beforeSetBaseData(evt));
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet(entityId);
            Row head = sheet.createRow(0);
            List<String> cols = Meta.form(entityId, "import").getJSONArray("columns").toJavaList(String.class);
            kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs hr = new kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs(entityId, cols);
            plugins(entityId).stream().filter(h -> h instanceof HRImportPlugin).forEach(h -> ((HRImportPlugin) h).beforeCreateHeaderColumn(hr));
            DataValidationHelper dv = sheet.getDataValidationHelper();
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(cols.get(c));
                for (String key : evt.getBaseDataDropDownValues().keySet()) {
                    if (cols.get(c).equals(key) || cols.get(c).equals(key + ".number")) {
                        String[] values = evt.getBaseDataDropDownValues().get(key).toArray(new String[0]);
                        sheet.addValidationData(dv.createValidation(dv.createExplicitListConstraint(values),
                            new CellRangeAddressList(1, 1000, c, c)));
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    /**
     * Runs an HR import of an .xlsx into a form (the HR import plug-ins its metadata names under "import"), as the
     * import framework does: start page, the template's user plug-ins (template: a "hies_diaetplconf" record by
     * number, "userplugins" class names, "mainentityuniqueval" the keys that find stored records), context, the rows
     * (first row: field keys, "f.prop" for a base data column matched on prop) pushed in batches, each batch: its base
     * data looked up, matched to stored records (a delete: after its BEFORE validators), the validators of each slot by role
     * (BEFORE, DEFAULT/IGNORE, AFTER), the rows without errors converted, and saved (importType "delete": deleted) after beforeCallOperation.
     */
    public static ImportLog runHr(String formId, Path file, String importType, String tplNumber, String pageId) {
        List<HRImportPlugin> hooks = new ArrayList<>();
        plugins(formId).forEach(h -> hooks.add((HRImportPlugin) h));
        ImptPluginContext ctx = new ImptPluginContext(importType, tplNumber, formId);
        ConcurrentHashMap<String, Object> custom = new ConcurrentHashMap<>();
        DynamicObject tpl = tplNumber == null ? null : Store.load("hies_diaetplconf", new QFilter("number", "=", tplNumber))
            .stream().findFirst().orElse(null);
        ctx.setSubmitOp(tpl == null ? null : tpl.getString("submitop"));
        AfterLoadStartPageEventArgs page = new AfterLoadStartPageEventArgs(pageId, formId).of(ctx, custom);
        hooks.forEach(h -> h.afterLoadStartPage(page));
        String form = page.getFormId();
        addUserPlugins(hooks, tpl, ctx, custom);
        AfterInitContextArgs init = new AfterInitContextArgs().of(ctx, custom);
        hooks.forEach(h -> h.afterInitContext(init));
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs(form).of(ctx, custom);
        hooks.forEach(h -> h.beforeLoadEntity(load));
        BeforeInitValidatorEventArgs vargs = new BeforeInitValidatorEventArgs(form).of(ctx, custom);
        vargs.setExtParams(page.getExtParams());
        hooks.forEach(h -> h.beforeInitValidator(vargs));
        List<ImportBillData> rows = hrRows(form, file);
        AfterParseBillDataEventArgs parsed = new AfterParseBillDataEventArgs(rows).of(ctx, custom);
        hooks.forEach(h -> h.afterParseBillData(parsed));
        AfterTemplateValidateEventArgs checked = new AfterTemplateValidateEventArgs().of(ctx, custom);
        hooks.forEach(h -> h.afterTemplateValidate(checked));
        Map<String, Iterator<kd.bos.algo.Row>> temp = new LinkedHashMap<>();
        temp.put(form, rows.stream().map(r -> (kd.bos.algo.Row) f -> JSON.toJSONString(r)).iterator());
        BeforeTempStoreInstoreArgs store = new BeforeTempStoreInstoreArgs(temp).of(ctx, custom);
        hooks.forEach(h -> h.beforeTempStoreInstore(store));
        List<List<ImportBillData>> batches = store.getPushed().isEmpty() ? List.of(rows) : store.getPushed();
        ImportLog log = new ImportLog();
        String uniques = tpl == null ? null : tpl.getString("mainentityuniqueval");
        for (List<ImportBillData> batch : batches) {
            hrBatch(form, batch, hooks, ctx, custom, vargs, load.getCommonFilters(), uniques, log);
        }
        return log;
    }

    private static List<ImportBillData> hrRows(String form, Path file) {
        DataFormatter fmt = new DataFormatter();
        List<ImportBillData> rows = new ArrayList<>();
        try (java.io.InputStream in = Files.newInputStream(file); Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject rec = new JSONObject(true);
                for (int c = 0; row != null && c < head.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    String v = cell == null ? "" : cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                        ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue()) : fmt.formatCellValue(cell).trim();
                    String[] key = fmt.formatCellValue(head.getCell(c)).trim().split("\\.", 2);
                    if (v.isEmpty()) {
                        continue;
                    }
                    if (key.length > 1) {
                        JSONObject ref = rec.getJSONObject(key[0]);
                        rec.put(key[0], ref == null ? ref = new JSONObject(true) : ref);
                        ref.put(key[1], v);
                        ref.putIfAbsent("$imptattr", key[1]);
                    } else {
                        rec.put(key[0], v);
                    }
                }
                if (!rec.isEmpty()) {
                    JSONObject data = new JSONObject(true);
                    data.put(form, rec);
                    rows.add(new ImportBillData(data, sheet.getSheetName(), r + 1));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static void hrBatch(String form, List<ImportBillData> batch, List<HRImportPlugin> hooks, ImptPluginContext ctx,
        ConcurrentHashMap<String, Object> custom, BeforeInitValidatorEventArgs vargs, List<QFilter> common, String uniques, ImportLog log) {
        MainEntityType type = Meta.type(Meta.entityOf(form));
        JSONObject refs = Meta.form(form, "import").getJSONObject("refs");
        Map<String, List<ImportBillData>> byField = new LinkedHashMap<>();
        for (ImportBillData b : batch) {
            JSONObject rec = b.getData().getJSONObject(form);
            rec.forEach((k, v) -> {
                if (v instanceof JSONObject && type.getProperty(k) instanceof BasedataProp && ((JSONObject) v).get("id") == null) {
                    byField.computeIfAbsent(k, x -> new ArrayList<>()).add(b);
                }
            });
        }
        Map<String, DynamicObject[]> found = new LinkedHashMap<>();
        Map<String, Set<String>> selected = new LinkedHashMap<>();
        byField.forEach((field, list) -> {
            String entity = refs != null && refs.containsKey(field) ? refs.getString(field) : type.getProperty(field).getBaseEntityId();
            String prop = list.get(0).getData().getJSONObject(form).getJSONObject(field).getString("$imptattr");
            Set<Object> values = new LinkedHashSet<>();
            list.forEach(b -> values.add(b.getData().getJSONObject(form).getJSONObject(field).getString(prop)));
            List<QFilter> filters = new ArrayList<>(List.of(new QFilter(prop, "in", values)));
            MainEntityType refType = Meta.type(Meta.entityOf(entity));
            if (refType.getProperty("enable") != null) {
                filters.add(new QFilter("enable", "=", "1"));
            }
            if (refType.getProperty("status") != null) {
                filters.add(new QFilter("status", "=", "C"));
            }
            if (refType.getProperty("iscurrentversion") != null) {
                filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            }
            BeforeQueryRefBdEventArgs q = new BeforeQueryRefBdEventArgs(field, entity, filters.toArray(new QFilter[0])).of(ctx, custom);
            q.setBillDataList(batch);
            hooks.forEach(h -> h.beforeQueryRefBd(q));
            Set<String> select = new LinkedHashSet<>(List.of("id", "number", "name", prop));
            select.addAll(q.getSelectFields());
            select.removeIf(f -> refType.getProperty(f.split("\\.")[0]) == null && !"id".equals(f) && !f.equals(prop));
            // a query entity's fields read through its references ("joins": field -> path)
            JSONObject joins = Meta.raw(entity).getJSONObject("joins");
            if (joins != null) {
                joins.forEach((k, path) -> select.add(path + " as " + k));
            }
            selected.put(field, select);
            AfterQueryRefBdEventArgs queried = new AfterQueryRefBdEventArgs(entity, true,
                Store.query(entity, String.join(",", select), q.getFilters(), null).toArray(new DynamicObject[0])).of(ctx, custom);
            hooks.forEach(h -> h.afterQueryRefBd(queried));
            found.put(field, queried.getDatas());
        });
        // every column is looked up before any row is matched: a plug-in may narrow one column by another
        byField.forEach((field, list) -> {
            for (ImportBillData b : list) {
                JSONObject rec = b.getData().getJSONObject(form);
                JSONObject ref = rec.getJSONObject(field);
                String prop = ref.getString("$imptattr");
                List<DynamicObject> hits = new ArrayList<>();
                for (DynamicObject d : found.get(field)) {
                    if (ref.getString(prop).equals(d.getString(prop))) {
                        hits.add(d);
                    }
                }
                AfterF7MatchedEventArgs matched = new AfterF7MatchedEventArgs(field, rec, hits).of(ctx, custom);
                hooks.forEach(h -> h.afterF7Matched(matched));
                if (matched.getBaseDataDys().size() == 1) {
                    DynamicObject hit = matched.getBaseDataDys().get(0);
                    ref.put("id", hit.getLong("id"));
                    // the cell carries the fields the lookup selected, which the validators read
                    selected.get(field).stream().map(f -> f.replaceAll(".* as ", "")).forEach(f -> ref.putIfAbsent(f, Store.plain(hit.get(f))));
                } else {
                    log.writeRowLog(b.getSheetName(), b.getStartIndex(), b.getEndIndex(), b.getStartIndex(), "“" + field + "”的值“"
                        + ref.getString(prop) + "”" + (matched.getBaseDataDys().isEmpty() ? "不存在或无效。" : "匹配到多条数据。"));
                }
            }
        });
        // stored records are matched before an import is validated (validators read the primary key); a delete's after its
        // BEFORE validators have completed the keys
        boolean delete = "delete".equalsIgnoreCase(ctx.getImporttype());
        Set<Integer> unmatched = log.errors().keySet();
        Map<ImportBillData, DynamicObject[]> existing = new java.util.IdentityHashMap<>();
        if (!delete) {
            List<ImportBillData> rows = new ArrayList<>();
            batch.stream().filter(b -> !unmatched.contains(b.getStartIndex())).forEach(rows::add);
            existing.putAll(existing(form, rows, common, uniques, hooks, ctx, custom));
        }
        BeforeValidateEventArgs before = new BeforeValidateEventArgs(batch).of(ctx, custom);
        hooks.forEach(h -> h.beforeValidate(before));
        for (ValidatorOrderEnum role : List.of(ValidatorOrderEnum.BEFORE, ValidatorOrderEnum.DEFAULT, ValidatorOrderEnum.AFTER)) {
            if (role == ValidatorOrderEnum.DEFAULT && vargs.getAbstractValidateHandler().getSlots().getOrDefault(
                kd.hr.impt.common.enu.ValidatorEnum.DATA_RULE_PERM_VALIDATOR, List.of()).stream().noneMatch(v -> v.setValidatorRole() == ValidatorOrderEnum.IGNORE)) {
                dataRule(form, batch, log);
            }
            vargs.getAbstractValidateHandler().getSlots().values().forEach(handlers -> handlers.forEach(v -> {
                ValidatorOrderEnum r = v.setValidatorRole() == ValidatorOrderEnum.IGNORE ? ValidatorOrderEnum.DEFAULT : v.setValidatorRole();
                if (r == role) {
                    v.validate(batch, log);
                }
            }));
            if (delete && role == ValidatorOrderEnum.BEFORE) {
                Set<Integer> failed = log.errors().keySet();
                List<ImportBillData> rows = new ArrayList<>();
                batch.stream().filter(b -> !failed.contains(b.getStartIndex())).forEach(rows::add);
                existing.putAll(existing(form, rows, common, uniques, hooks, ctx, custom));
            }
        }
        AfterValidateEventArgs after = new AfterValidateEventArgs(batch).of(ctx, custom);
        hooks.forEach(h -> h.afterValidate(after));
        Set<Integer> bad = log.errors().keySet();
        List<ImportBillData> valid = new ArrayList<>();
        batch.stream().filter(b -> !bad.contains(b.getStartIndex())).forEach(valid::add);
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; i < valid.size(); i++) {
            ImportBillData b = valid.get(i);
            DynamicObject[] old = existing.getOrDefault(b, new DynamicObject[0]);
            if (delete && old.length == 0) {
                log.writeRowLog(b.getSheetName(), b.getStartIndex(), b.getEndIndex(), b.getStartIndex(), "系统中不存在要删除的数据。");
                continue;
            }
            DynamicObject o = old.length > 0 ? old[0] : new DynamicObject(type);
            b.setOpType(old.length > 0 ? "update" : "new");
            if (old.length == 0) {
                o.set("id", Store.newId());
            }
            b.setPkId(o.getLong("id"));
            b.getData().getJSONObject(form).forEach((k, v) -> {
                DynamicProperty p = type.getProperty(k);
                if (p != null && !delete) {
                    o.set(k, p instanceof BasedataProp ? Store.ref(p.getBaseEntityId(), ((JSONObject) v).get("id")) : Store.convert(p, v));
                }
            });
            objs.add(o);
        }
        valid.removeIf(b -> b.getPkId() == null);
        if (valid.isEmpty()) {
            return;
        }
        Map<String, DynamicObject[]> converted = new LinkedHashMap<>();
        converted.put("default", objs.toArray(new DynamicObject[0]));
        AfterConvertDynamicObjectsEventArgs conv = new AfterConvertDynamicObjectsEventArgs(valid, converted).of(ctx, custom);
        hooks.forEach(h -> h.afterConvertDynamicObjects(conv));
        Map<String, OperateOption> options = new LinkedHashMap<>();
        options.put(form, OperateOption.create());
        BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(options, valid, converted.get("default")).of(ctx, custom);
        call.getSubmitOPs().put(form, ctx.getSubmitOp());
        hooks.forEach(h -> h.beforeCallOperation(call));
        for (DynamicObject o : call.getDynamicObjects()) {
            if (delete) {
                Store.delete(type.getName(), new QFilter("id", "=", o.getPkValue()));
            } else {
                Store.save(o);
            }
        }
        log.addSaved(call.getDynamicObjects().length);
    }

    /** Whether a form imports through the HR import (HR import plug-ins and no batch import plug-in). */
    public static boolean isHr(String formId) {
        List<Object> hooks = plugins(formId);
        return hooks.stream().anyMatch(h -> h instanceof HRImportPlugin) && hooks.stream().noneMatch(h -> h instanceof BatchImportPlugin);
    }

    /** The data-rule permission validator: the value of the field the metadata's "import": "permprop" names must pass
     * the user's data rule on it. */
    private static void dataRule(String form, List<ImportBillData> batch, ImportLog log) {
        String prop = Meta.form(form, "import").getString("permprop");
        QFilter rule = prop == null ? null : kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getDataRuleForBdProp(
            kd.bos.context.RequestContext.get().getCurrUserId(), null, Meta.entityOf(form), prop, null);
        if (rule == null) {
            return;
        }
        String base = Meta.type(Meta.entityOf(form)).getProperty(prop).getBaseEntityId();
        for (ImportBillData b : batch) {
            JSONObject ref = b.getData().getJSONObject(form).getJSONObject(prop);
            if (ref != null && ref.get("id") != null
                && Store.query(base, "id", new QFilter[] {new QFilter("id", "=", ref.get("id")), rule}, null).isEmpty()) {
                log.writeRowLog(b.getSheetName(), b.getStartIndex(), b.getEndIndex(), b.getStartIndex(), "没有“" + prop + "”的数据权限。");
            }
        }
    }

    /** The stored records each row matches on the template's unique keys and the common filters, after afterLoadEntity. */
    private static Map<ImportBillData, DynamicObject[]> existing(String form, List<ImportBillData> rows, List<QFilter> common, String uniques,
        List<HRImportPlugin> hooks, ImptPluginContext ctx, ConcurrentHashMap<String, Object> custom) {
        MainEntityType type = Meta.type(Meta.entityOf(form));
        List<DynamicObject[]> olds = new ArrayList<>();
        for (ImportBillData b : rows) {
            List<QFilter> fs = new ArrayList<>(common);
            JSONObject rec = b.getData().getJSONObject(form);
            for (String key : uniques == null ? new String[0] : uniques.split(",")) {
                if (!key.isEmpty() && type.getProperty(key) != null) {
                    Object v = rec.get(key);
                    v = v instanceof JSONObject ? ((JSONObject) v).get("id") : Store.convert(type.getProperty(key), v);
                    v = v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v;
                    fs.add(v == null ? new QFilter(key, "is null", null) : new QFilter(key, "=", v));
                }
            }
            olds.add(uniques == null ? new DynamicObject[0] : Store.load(type.getName(), fs.toArray(new QFilter[0])).toArray(new DynamicObject[0]));
        }
        AfterLoadEntityEventArgs loaded = new AfterLoadEntityEventArgs(rows, olds).of(ctx, custom);
        hooks.forEach(h -> h.afterLoadEntity(loaded));
        Map<ImportBillData, DynamicObject[]> result = new java.util.IdentityHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject[] old = i < olds.size() ? olds.get(i) : new DynamicObject[0];
            result.put(rows.get(i), old);
            if (old.length > 0) {
                rows.get(i).setOpType("update");
                rows.get(i).setPkId(old[0].getLong("id"));
            }
        }
        return result;
    }

    /**
     * The HR import template of a form, downloaded from its list: its columns (metadata "import": "columns") as the
     * form's import plug-ins and those the template (a "hies_diaetplconf" record by number) brings, loaded as the import
     * loads them, give them in beforeCreateHeaderColumn.
     */
    public static Path templateHr(String formId, Path file, String tplNumber) throws ReflectiveOperationException, java.io.IOException {
        List<HRImportPlugin> hooks = new ArrayList<>();
        plugins(formId).forEach(h -> hooks.add((HRImportPlugin) h));
        DynamicObject tpl = Store.load("hies_diaetplconf", new QFilter("number", "=", tplNumber)).stream().findFirst().orElse(null);
        addUserPlugins(hooks, tpl, new ImptPluginContext("import", tplNumber, formId), new ConcurrentHashMap<>());
        List<String> cols = new ArrayList<>(Meta.form(formId, "import").getJSONArray("columns").toJavaList(String.class));
        kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs header = new kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs(Meta.entityOf(formId), cols);
        hooks.forEach(h -> h.beforeCreateHeaderColumn(header));
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Row head = wb.createSheet(formId).createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(cols.get(c));
            }
            wb.write(out);
        }
        return file;
    }

    /** The template's user plug-ins ("userplugins" class names): the import plug-ins hear of them, then they join them. */
    private static void addUserPlugins(List<HRImportPlugin> hooks, DynamicObject tpl, ImptPluginContext ctx, ConcurrentHashMap<String, Object> custom) {
        List<HRImportPlugin> user = new ArrayList<>();
        String userNames = tpl == null ? null : tpl.getString("userplugins");
        for (String name : userNames == null || userNames.isEmpty() ? new String[0] : userNames.split(",")) {
            try {
                user.add((HRImportPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        AfterLoadUserPluginEventArgs loaded = new AfterLoadUserPluginEventArgs(user).of(ctx, custom);
        hooks.forEach(h -> h.afterLoadUserPlugin(loaded));
        hooks.addAll(user);
    }
}
