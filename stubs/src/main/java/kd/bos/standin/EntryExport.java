/*
 * Stand-in for the platform's export of a bill's entry rows (the multi-entry export): opens the export dialog under the
 * bill, offers the templates (store entity hies_entrytpl, by number) the plug-ins leave, writes the entry rows of the
 * columns the metadata names ("entryexport": {"plugins", "columns"}; a base data column "field.import attribute", by
 * default its number) and, per base data column, a sheet of its reference data in the order the plug-ins set.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.multientry.common.plugin.expt.*;

/**
 * Plug-ins are called in rounds, each round running on every plug-in before the next starts: the
 * template filter, the rows to write, and then, for each base data column, the reference query and
 * its result. The dialog has to be opened first because it is then taken as the bill's last child.
 */
public final class EntryExport {
    private EntryExport() {
    }

    public static Path run(BaseView bill, String entry, Path file) throws IOException {
        String formId = bill.getFormShowParameter().getFormId();
        List<HREntryExportPlugin> plugins = Meta.instances(formId, "entryexport");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_entryexport");
        bill.showForm(p);
        BaseView dialog = bill.getChildren().get(bill.getChildren().size() - 1);
        BeforeShowTemplateSelectListEventArgs tpl = new BeforeShowTemplateSelectListEventArgs(dialog,
            new ArrayList<>(List.of(new QFilter("entity", "=", bill.getEntityId()))));
        plugins.forEach(pl -> pl.beforeShowTemplateSelectList(tpl));
        List<Object> templates = new ArrayList<>();
        Store.query("hies_entrytpl", "number", tpl.getqFilterList().toArray(new QFilter[0]), "number").forEach(t -> templates.add(t.get("number")));
        dialog.state("templates").put("numbers", templates);
        List<String> cols = Meta.form(formId, "entryexport").getJSONArray("columns").toJavaList(String.class);
        List<DynamicObject> rows = new ArrayList<>(bill.getModel().getEntryEntity(entry));
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(rows);
        plugins.forEach(pl -> pl.beforeWriteData(write));
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet(entry);
            Row head = sheet.createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(cols.get(c));
            }
            for (DynamicObject r : write.getRows()) {
                Row line = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int c = 0; c < cols.size(); c++) {
                    Object v = r.get(cols.get(c));
                    // A base data cell always shows the referenced record's number, even when the
                    // column names another attribute for the reference sheet.
                    line.createCell(c).setCellValue(v == null ? "" : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).get("number") : Store.plain(v)));
                }
            }
            for (String col : cols) {
                DynamicProperty prop = bill.getModel().getEntryEntity(entry).getDynamicObjectType().getProperty(col.split("\\.")[0]);
                if (!(prop instanceof BasedataProp)) {
                    continue;
                }
                BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(prop.getBaseEntityId());
                plugins.forEach(pl -> pl.beforeQueryRefBd(before));
                String attr = col.contains(".") ? col.substring(col.indexOf('.') + 1) : "number";
                List<DynamicObject> refs = new ArrayList<>(Store.query(before.getEntityId(), "name".equals(attr) ? "name" : attr + ",name", new QFilter[0], before.getOrderbys()));
                AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(before.getEntityId(), refs);
                plugins.forEach(pl -> pl.afterQueryRefBd(after));
                Sheet ref = wb.createSheet(before.getEntityId());
                for (DynamicObject d : after.getDatas()) {
                    Row line = ref.createRow(ref.getPhysicalNumberOfRows());
                    line.createCell(0).setCellValue(String.valueOf(d.get(attr)));
                    line.createCell(1).setCellValue(String.valueOf(d.get("name")));
                }
            }
            wb.write(out);
        }
        return file;
    }
}
