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

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public final class Import {
    private Import() {
    }

    private static List<Object> plugins(String entityId) {
        List<Object> list = new ArrayList<>();
        for (String name : Meta.plugins(entityId, "import")) {
            try {
                list.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        return list;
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
}
