/* Stand-in for the platform: the import start page of an entry grid. The template is an .xlsx (POI): row 0 the
 * caption, row 1 the column keys, row 2 the notes, then the column headers and the rows the plug-in writes; an upload
 * reads the head rows (keys and headers) and the data rows (column index to cell text, with the Excel row under
 * EntryImportContext.EXCEL_ROW_NUMBER) and runs the plug-in's checks and import. The results are kept in the start
 * page's state "import". */
package kd.swc.hsbp.formplugin.imports;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public final class EntryImport {
    private EntryImport() {
    }

    private static IDataPort port(IFormView window) {
        BaseView view = (BaseView) window.getView((String) window.getFormShowParameter().getCustomParam("dataport_pageid"));
        String name = (String) window.getFormShowParameter().getCustomParam("dataport_class");
        return (IDataPort) view.getPlugins().stream().filter(p -> p.getClass().getName().equals(name)).findFirst().get();
    }

    /** Writes the template to the file (named in the state "import" as the plug-in names it). */
    public static ImportConfig downloadTemplate(IFormView window, Path file) throws IOException {
        IDataPort port = port(window);
        OnGetImportConfigEvent configEvent = new OnGetImportConfigEvent();
        port.onGetImportConfig(configEvent);
        ImportConfig config = configEvent.getImportConfig();
        LoadCustomEntryMetasEvent metas = new LoadCustomEntryMetasEvent();
        port.loadCustomEntryMetas(metas);
        BeforeWriteTemplateEvent rowsEvent = new BeforeWriteTemplateEvent();
        port.beforeWriteTemplate(rowsEvent);
        List<EntryColumnContainer> columns = metas.getEntryColumnWrapper().getContainers();
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet(config.getModelName());
            sheet.createRow(0).createCell(0).setCellValue(config.getTemplateCaption());
            Row keys = sheet.createRow(1);
            Row headers = sheet.createRow(3);
            sheet.createRow(2).createCell(0).setCellValue("1.请勿修改模板！");
            for (int i = 0; i < columns.size(); i++) {
                keys.createCell(i).setCellValue(columns.get(i).getKey());
                headers.createCell(i).setCellValue(columns.get(i).getHeader().getLocaleValue());
            }
            DynamicObjectCollection rows = rowsEvent.getDynamicObjectCollection();
            for (int r = 0; rows != null && r < Math.min(rows.size(), config.getMaxRowCount()); r++) {
                Row row = sheet.createRow(4 + r);
                for (int i = 0; i < columns.size(); i++) {
                    Object v = rows.get(r).get(columns.get(i).getKey());
                    if (v != null) {
                        row.createCell(i).setCellValue(String.valueOf(v));
                    }
                }
            }
            wb.write(out);
        }
        ((BaseView) window).state("import").put("template", config.getTemplateFileName());
        return config;
    }

    /** Uploads a filled template: the plug-in checks it and imports the rows; the progress is returned. */
    public static ProgressHandler upload(IFormView window, Path file) throws IOException {
        IDataPort port = port(window);
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> data = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                if (row.getRowNum() == 0 || row.getRowNum() == 2) {
                    continue;
                }
                Map<Integer, String> cells = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        cells.put(cell.getColumnIndex(), text);
                    }
                }
                if (row.getRowNum() < 4) {
                    head.add(cells);
                } else if (!cells.isEmpty()) {
                    cells.put(EntryImportContext.EXCEL_ROW_NUMBER, String.valueOf(row.getRowNum()));
                    data.add(cells);
                }
            }
        }
        ProgressHandler progress = new ProgressHandler();
        DataImportEvent e = new DataImportEvent(port, head, data, progress);
        port.onValidateTemplate(e);
        Map<String, Object> state = ((BaseView) window).state("import");
        if (e.getValidateResults() != null && !e.getValidateResults().isSuccess()) {
            state.put("refused", Boolean.TRUE);
            return progress;
        }
        port.beforeImport(e);
        port.dataImport(e);
        port.afterImport(e);
        state.put("success", progress.getSuccessCount());
        state.put("fail", progress.getFailCount());
        state.put("errors", progress.getLogCache());
        return progress;
    }
}
