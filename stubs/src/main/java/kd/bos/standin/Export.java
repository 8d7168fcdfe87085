/*
 * Stand-in for the platform's export service: queries the records a list shows, hands them to the list's export
 * plug-ins, and writes the columns the metadata names under "list": "export" to an .xlsx, one line per entry row
 * when a column is of an entry.
 */
package kd.bos.standin;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class Export {
    private Export() {
    }

    public static Path run(ListView list, Path file) throws java.io.IOException {
        String entity = list.getEntityId();
        List<DynamicObject> data = Store.load(entity, list.filters().toArray(new QFilter[0]));
        AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(data);
        list.getPlugins().stream().filter(p -> p instanceof HRExportPlugin).forEach(p -> ((HRExportPlugin) p).afterQueryData(args));
        List<String> cols = Meta.form(list.getBillFormId(), "list").getJSONArray("export").toJavaList(String.class);
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet(entity);
            Row head = sheet.createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(cols.get(c));
            }
            String entry = cols.stream().map(c -> c.split("\\.")[0])
                .filter(h -> Meta.type(entity).getProperty(h) instanceof EntryProp).findFirst().orElse(null);
            for (DynamicObject o : data) {
                List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : new ArrayList<>(o.getDynamicObjectCollection(entry));
                for (DynamicObject r : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Row line = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int c = 0; c < cols.size(); c++) {
                        List<Object> vs = Store.values(o, cols.get(c), entry, r);
                        Object v = vs.isEmpty() ? null : Store.plain(vs.get(0));
                        line.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }
}
