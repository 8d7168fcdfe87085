/*
 * Stand-in for the platform's import of a bill's entry rows from an .xlsx (the multi-entry import): opens the import
 * dialog under the bill, runs the plug-ins the metadata names ("entryimport": {"plugins"}) in the platform's order,
 * reads the rows (header "field" or "field.import attribute" for base data), matches the base data, runs the
 * validators by role and fills the valid rows into the bill's entry. Row errors are kept in the import log.
 */
package kd.bos.standin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.*;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

/**
 * Runs a bill entry import end to end in one call. It opens the import dialog, takes it as the
 * bill's newest child view, and lets the plug-ins narrow the template query before the template
 * numbers go into the dialog's state. The dialog events then fire in a fixed sequence, and
 * beforeInitValidator collects the validators. Rows are read from the first sheet only: blank rows
 * are skipped and date cells become yyyy-MM-dd. Base data cells are then matched on their import
 * attribute, and any row whose start index already has an error in the log is left out of later
 * validators and of the back-fill. Validators run by role BEFORE, DEFAULT (which also takes
 * IGNORE) and AFTER, and the organisation data rule runs after DEFAULT unless a data-rule
 * validator is registered. The remaining rows are written into new entry rows between beginInit
 * and endInit, and the log is both returned and kept in the dialog's "import" state.
 */
public final class EntryImport {
    private EntryImport() {
    }

    public static ImportLog run(BaseView bill, String entry, Path file) {
        String formId = bill.getFormShowParameter().getFormId();
        List<HREntryImportPlugin> plugins = Meta.instances(formId, "entryimport");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_entryimport");
        bill.showForm(p);
        BaseView dialog = bill.getChildren().get(bill.getChildren().size() - 1);
        BeforeShowTemplateSelectListEventArgs tpl = new BeforeShowTemplateSelectListEventArgs(dialog,
            new ArrayList<>(List.of(new QFilter("entity", "=", bill.getEntityId()))));
        plugins.forEach(pl -> pl.beforeShowTemplateSelectList(tpl));
        List<Object> templates = new ArrayList<>();
        Store.query("hies_entrytpl", "number", tpl.getqFilterList().toArray(new QFilter[0]), "number").forEach(t -> templates.add(t.get("number")));
        dialog.state("templates").put("numbers", templates);
        plugins.forEach(pl -> pl.afterUploadFile(new AfterUploadFileEventArgs(dialog)));
        plugins.forEach(pl -> pl.afterInitContext(new AfterInitContextArgs(dialog)));
        plugins.forEach(pl -> pl.beforeTemplateValidate(new BeforeTemplateValidateEventArgs(dialog)));
        plugins.forEach(pl -> pl.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(dialog)));
        plugins.forEach(pl -> pl.afterTemplateValidate(new AfterTemplateValidateEventArgs(dialog)));
        plugins.forEach(pl -> pl.afterLoadUserPlugin(new AfterLoadUserPluginEventArgs(dialog)));
        IDataModel model = bill.getModel();
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs(model);
        plugins.forEach(pl -> pl.beforeInitValidator(validators));
        DynamicObjectType rowType = model.getEntryEntity(entry).getDynamicObjectType();
        List<EntryImptBillData> rows = rows(entry, file);
        ImportLog log = new ImportLog();
        match(entry, rowType, rows, plugins, log);
        for (ValidatorOrderEnum role : List.of(ValidatorOrderEnum.BEFORE, ValidatorOrderEnum.DEFAULT, ValidatorOrderEnum.AFTER)) {
            validators.getValidators().values().forEach(list -> list.forEach(v -> {
                ValidatorOrderEnum r = v.setValidatorRole() == ValidatorOrderEnum.IGNORE ? ValidatorOrderEnum.DEFAULT : v.setValidatorRole();
                if (r == role) {
                    v.validate(rows.stream().filter(b -> !log.errors().containsKey(b.getStartIndex())).collect(java.util.stream.Collectors.toList()), log);
                }
            }));
            if (role == ValidatorOrderEnum.DEFAULT && !validators.getValidators().containsKey(EntryValidatorEnum.DATA_RULE_PERM_VALIDATOR)) {
                dataRule(formId, entry, rows, log);
            }
        }
        plugins.forEach(pl -> pl.beforeBackFillData(new BeforeBackFillDataEventArgs(dialog)));
        model.beginInit();
        for (EntryImptBillData b : rows) {
            if (log.errors().containsKey(b.getStartIndex())) {
                continue;
            }
            int index = model.createNewEntryRow(entry);
            b.getData().getJSONObject(entry).forEach((k, v) -> {
                DynamicProperty prop = rowType.getProperty(k);
                if (prop != null && v != null) {
                    model.setValue(k, value(prop, v), index);
                }
            });
            log.addSaved(1);
        }
        model.endInit();
        plugins.forEach(pl -> pl.afterBackFillData(new AfterBackFillDataEventArgs(dialog)));
        dialog.state("import").put("log", log);
        return log;
    }

    private static Object value(DynamicProperty prop, Object v) {
        if (v instanceof JSONObject) {
            return ((JSONObject) v).get("id");
        }
        if (v instanceof JSONArray) {
            List<Object> ids = new ArrayList<>();
            ((JSONArray) v).forEach(o -> ids.add(o instanceof JSONObject ? ((JSONObject) o).get("id") : o));
            return ids;
        }
        if (prop instanceof ComboProp) {
            for (kd.bos.entity.ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                if (item.getName().getLocaleValue().equals(String.valueOf(v))) {
                    return item.getValue();
                }
            }
        }
        return v;
    }

    private static List<EntryImptBillData> rows(String entry, Path file) {
        DataFormatter fmt = new DataFormatter();
        List<EntryImptBillData> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file); Workbook wb = WorkbookFactory.create(in)) {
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
                    if (!v.isEmpty()) {
                        rec.put(key[0], key.length == 1 ? v : new JSONObject(true).fluentPut(key[1], v).fluentPut("$imptattr", key[1]));
                    }
                }
                if (!rec.isEmpty()) {
                    rows.add(new EntryImptBillData(new JSONObject(true).fluentPut(entry, rec), sheet.getSheetName(), r + 1, rows.size() + 1));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** The base data cells matched by their import attribute; a cell that matches none or several is a row error. */
    private static void match(String entry, DynamicObjectType rowType, List<EntryImptBillData> rows, List<HREntryImportPlugin> plugins, ImportLog log) {
        Map<String, Set<Object>> values = new LinkedHashMap<>();
        for (EntryImptBillData b : rows) {
            b.getData().getJSONObject(entry).forEach((k, v) -> {
                if (v instanceof JSONObject && rowType.getProperty(k) instanceof BasedataProp) {
                    values.computeIfAbsent(k, x -> new LinkedHashSet<>()).add(((JSONObject) v).getString(((JSONObject) v).getString("$imptattr")));
                }
            });
        }
        values.forEach((field, vals) -> {
            String entity = rowType.getProperty(field).getBaseEntityId();
            String attr = rows.stream().map(b -> b.getData().getJSONObject(entry).getJSONObject(field)).filter(java.util.Objects::nonNull)
                .findFirst().get().getString("$imptattr");
            BeforeQueryRefBdEventArgs q = new BeforeQueryRefBdEventArgs(field, entity, new QFilter[] {new QFilter(attr, "in", vals)}, "import");
            plugins.forEach(pl -> pl.beforeQueryRefBd(q));
            Set<String> select = new LinkedHashSet<>(List.of("id", attr, "number", "name"));
            select.addAll(q.getSelectFields());
            select.removeIf(f -> Meta.type(entity).getProperty(f) == null && !"id".equals(f) && !attr.equals(f));
            AfterQueryRefBdEventArgs found = new AfterQueryRefBdEventArgs(entity, true,
                Store.query(entity, String.join(",", select), q.getFilters(), q.getOrderbys()).toArray(new DynamicObject[0]));
            plugins.forEach(pl -> pl.afterQueryRefBd(found));
            for (EntryImptBillData b : rows) {
                JSONObject ref = b.getData().getJSONObject(entry).getJSONObject(field);
                if (ref == null) {
                    continue;
                }
                List<DynamicObject> hits = new ArrayList<>();
                for (DynamicObject d : found.getDatas()) {
                    if (ref.getString(attr).equals(d.getString(attr))) {
                        hits.add(d);
                    }
                }
                AfterF7MatchedEventArgs matched = new AfterF7MatchedEventArgs(field, b.getData().getJSONObject(entry), hits);
                plugins.forEach(pl -> pl.afterF7Matched(matched));
                if (matched.getBaseDataDys().size() == 1) {
                    ref.put("id", matched.getBaseDataDys().get(0).getLong("id"));
                } else {
                    log.writeRowLog(b.getSheetName(), b.getStartIndex(), b.getEndIndex(), b.getStartIndex(), "“" + field + "”的值“"
                        + ref.getString(attr) + "”" + (matched.getBaseDataDys().isEmpty() ? "不存在或无效。" : "匹配到多条数据。"));
                }
            }
        });
    }

    /** The framework's data rule: a row whose administrative organisation the user may not see is refused. */
    private static void dataRule(String formId, String entry, List<EntryImptBillData> rows, ImportLog log) {
        Set<Long> orgs = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
            "0VO5EV13=I9W", formId, "47150e89000000ac", "adminorg");
        for (EntryImptBillData b : orgs == null ? List.<EntryImptBillData>of() : rows) {
            JSONObject org = b.getData().getJSONObject(entry).getJSONObject("adminorg");
            if (org != null && !orgs.contains(org.getLong("id"))) {
                log.writeRowLog(b.getSheetName(), b.getStartIndex(), b.getEndIndex(), b.getStartIndex(), "无该数据的权限。");
            }
        }
    }
}
