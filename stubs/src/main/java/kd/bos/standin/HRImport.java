/*
 * Stand-in for the platform's HR import service. The plug-ins are those the entity's metadata names under
 * "hrimport": "plugins"; "columns" are the template's columns and "permprop" the basedata field whose data rule the
 * permission validator checks. A file's first row holds field keys ("field.number" for a basedata column matched by
 * number), each further row is one record. The hooks run in the platform's order: afterInitContext,
 * beforeTemplateValidate, afterParseBillData, beforeQueryRefBd (per basedata column) with afterQueryRefBd and
 * afterF7Matched, beforeInitValidator, beforeValidate, the data-rule permission validator with the handlers set
 * before and after it, afterValidate, afterConvertDynamicObjects, beforeCallOperation, beforeWriteData; then the
 * operation saves the valid rows. Errors are reported per row in the ImportLog.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.*;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class HRImport {
    private HRImport() {
    }

    private static List<HRImportPlugin> plugins(String entityId) {
        List<HRImportPlugin> list = new ArrayList<>();
        for (String name : Meta.plugins(entityId, "hrimport")) {
            try {
                list.add((HRImportPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("import plug-in " + name, e);
            }
        }
        return list;
    }

    /** Writes the import template: the columns of the metadata, as the plug-ins shape them. */
    public static List<String> template(String entityId, Path file) throws IOException {
        List<String> headers = new ArrayList<>(Meta.form(entityId, "hrimport").getJSONArray("columns").toJavaList(String.class));
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(entityId, headers);
        plugins(entityId).forEach(p -> p.beforeCreateHeaderColumn(args));
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Row head = wb.createSheet(entityId).createRow(0);
            for (int c = 0; c < headers.size(); c++) {
                head.createCell(c).setCellValue(headers.get(c));
            }
            wb.write(out);
        }
        return headers;
    }

    /** Imports a file with the given operation (such as save for new records, or a change operation). */
    public static ImportLog run(String entityId, Path file, String operation) throws IOException {
        List<HRImportPlugin> hooks = plugins(entityId);
        Consumer<Consumer<HRImportPlugin>> fire = e -> hooks.forEach(e);
        AfterInitContextArgs ctx = new AfterInitContextArgs();
        fire.accept(p -> p.afterInitContext(ctx));
        List<ImportBillData> rows = read(entityId, file);
        ImportLog log = new ImportLog();
        fire.accept(p -> p.beforeTemplateValidate(new BeforeTemplateValidateEventArgs(rows)));
        fire.accept(p -> p.afterParseBillData(new AfterParseBillDataEventArgs(rows)));
        matchBaseData(entityId, rows, hooks, log);
        fire.accept(p -> p.afterQueryRefBd(new AfterQueryRefBdEventArgs(rows)));
        fire.accept(p -> p.afterF7Matched(new AfterF7MatchedEventArgs(rows)));
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs(entityId);
        fire.accept(p -> p.beforeInitValidator(validators));
        fire.accept(p -> p.beforeValidate(new BeforeValidateEventArgs(rows)));
        List<AbstractValidateHandler> handlers = validators.getValidators(ValidatorEnum.DATA_RULE_PERM_VALIDATOR);
        runHandlers(handlers, ValidatorOrderEnum.BEFORE, valid(rows, log), log);
        if (handlers.stream().noneMatch(h -> h.setValidatorRole() == ValidatorOrderEnum.IGNORE)) {
            checkDataRule(entityId, valid(rows, log), log);
        }
        runHandlers(handlers, ValidatorOrderEnum.AFTER, valid(rows, log), log);
        fire.accept(p -> p.afterValidate(new AfterValidateEventArgs(rows)));
        List<ImportBillData> ok = valid(rows, log);
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData row : ok) {
            objects.add(convert(entityId, row, operation, ctx.isDisableAutoGenCodeRule()));
        }
        fire.accept(p -> p.afterConvertDynamicObjects(new AfterConvertDynamicObjectsEventArgs(ok)));
        Map<String, String> ops = new HashMap<>();
        ops.put(entityId, operation);
        Map<String, OperateOption> options = new HashMap<>();
        options.put(entityId, OperateOption.create());
        BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(ops, options, objects.toArray(new DynamicObject[0]), ok);
        fire.accept(p -> p.beforeCallOperation(call));
        fire.accept(p -> p.beforeWriteData(new BeforeWriteDataEventArgs(ok)));
        objects.forEach(Store::save);
        log.setSuccessCount(objects.size());
        return log;
    }

    private static List<ImportBillData> read(String entityId, Path file) throws IOException {
        List<ImportBillData> rows = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row line = sheet.getRow(r);
                JSONObject rec = new JSONObject(new LinkedHashMap<>());
                for (int c = 0; line != null && c < head.getLastCellNum(); c++) {
                    String key = fmt.formatCellValue(head.getCell(c));
                    String v = fmt.formatCellValue(line.getCell(c));
                    if (v.isEmpty()) {
                        continue;
                    }
                    if (key.endsWith(".number")) {
                        rec.put(key.substring(0, key.length() - 7), new JSONObject().fluentPut("number", v));
                    } else {
                        rec.put(key, v);
                    }
                }
                if (!rec.isEmpty()) {
                    rows.add(new ImportBillData(sheet.getSheetName(), r, new JSONObject().fluentPut(entityId, rec)));
                }
            }
        }
        return rows;
    }

    /** Finds the base data each basedata column names by its number, through the filters the plug-ins give. */
    private static void matchBaseData(String entityId, List<ImportBillData> rows, List<HRImportPlugin> hooks, ImportLog log) {
        Set<String> fields = new LinkedHashSet<>();
        rows.forEach(r -> r.getData().getJSONObject(entityId).forEach((k, v) -> {
            if (v instanceof JSONObject) {
                fields.add(k);
            }
        }));
        for (String field : fields) {
            DynamicProperty p = Meta.type(entityId).getProperty(field);
            BeforeQueryRefBdEventArgs q = new BeforeQueryRefBdEventArgs(field, p.getBaseEntityId(), new QFilter[0]);
            hooks.forEach(h -> h.beforeQueryRefBd(q));
            Map<String, Long> byNumber = new HashMap<>();
            Store.query(p.getBaseEntityId(), "id,number", q.getFilters(), null).forEach(b -> byNumber.put(b.getString("number"), b.getLong("id")));
            for (ImportBillData row : rows) {
                JSONObject ref = row.getData().getJSONObject(entityId).getJSONObject(field);
                if (ref != null && ref.containsKey("number")) {
                    Long id = byNumber.get(ref.getString("number"));
                    if (id == null) {
                        log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), row.getStartIndex(),
                            field + "：编码“" + ref.getString("number") + "”不存在或不可用。");
                    } else {
                        ref.put("id", id);
                    }
                }
            }
        }
    }

    private static List<ImportBillData> valid(List<ImportBillData> rows, ImportLog log) {
        List<ImportBillData> ok = new ArrayList<>();
        rows.stream().filter(r -> !log.hasError(r.getStartIndex())).forEach(ok::add);
        return ok;
    }

    private static void runHandlers(List<AbstractValidateHandler> handlers, ValidatorOrderEnum role, List<ImportBillData> rows, ImportLog log) {
        handlers.stream().filter(h -> h.setValidatorRole() == role).forEach(h -> h.validate(rows, log));
    }

    /** The data-rule permission validator: the value of the permission field must pass the user's data rule. */
    private static void checkDataRule(String entityId, List<ImportBillData> rows, ImportLog log) {
        String prop = Meta.form(entityId, "hrimport").getString("permprop");
        QFilter rule = prop == null ? null : kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getDataRuleForBdProp(
            kd.bos.context.RequestContext.get().getCurrUserId(), null, entityId, prop, null);
        if (rule == null) {
            return;
        }
        String base = Meta.type(entityId).getProperty(prop).getBaseEntityId();
        for (ImportBillData row : rows) {
            JSONObject ref = row.getData().getJSONObject(entityId).getJSONObject(prop);
            if (ref != null && ref.get("id") != null
                && Store.query(base, "id", new QFilter[] {new QFilter("id", "=", ref.get("id")), rule}, null).isEmpty()) {
                log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), row.getStartIndex(), "没有该数据的数据权限。");
            }
        }
    }

    /** The record a row becomes: a new one, or for another operation than save the current record of its number. */
    private static DynamicObject convert(String entityId, ImportBillData row, String operation, boolean noAutoCode) {
        JSONObject rec = row.getData().getJSONObject(entityId);
        DynamicObject o = null;
        if (!"save".equals(operation) && rec.containsKey("number")) {
            List<QFilter> f = new ArrayList<>();
            f.add(new QFilter("number", "=", rec.getString("number")));
            if (Meta.type(entityId).getProperty("iscurrentversion") != null) {
                f.add(new QFilter("iscurrentversion", "=", "1"));
            }
            List<DynamicObject> found = Store.load(entityId, f.toArray(new QFilter[0]));
            o = found.isEmpty() ? null : found.get(0);
        }
        if (o == null) {
            o = new DynamicObject(Meta.type(entityId));
            o.set("id", Store.newId());
        }
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            DynamicProperty p = Meta.type(entityId).getProperty(e.getKey());
            Object v = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("id") : e.getValue();
            o.set(e.getKey(), p instanceof BasedataProp ? Store.ref(p.getBaseEntityId(), v) : Store.convert(p, v));
        }
        if (!noAutoCode && (o.getString("number") == null || "".equals(o.getString("number")))) {
            o.set("number", entityId + "-" + o.getPkValue());
        }
        row.setPkId(o.getLong("id"));
        return o;
    }
}
