/*
 * Stand-in for the platform's export service: loads the records a list shows (in its order), hands them to the list's export
 * plug-ins, and writes the columns the metadata names under "list": "export" to an .xlsx, one line per entry row
 * when a column is of an entry. The export plug-ins are the list's plug-ins that implement HRExportPlugin and
 * those named under "list": "exportplugins"; they hear afterLoadUserPlugin, beforeCreateHeaderColumn (the
 * columns), beforeQueryRefBd (per referenced entity; by default only enabled base data is read), afterQueryData
 * and beforeShowConfirmMessage. A basedata column writes the name, "field.number" the number; a column's title is its
 * key, or its caption under "list": "captions". The file and the confirm's form are kept in the list's state "export";
 * then the list plug-ins with an afterExportFile(ExportFileEvent) hear of the file.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class Export {
    private Export() {
    }

    /** Exports to a new temporary file. */
    public static Path run(ListView list) {
        try {
            return run(list, Files.createTempFile("export-" + list.getBillFormId() + "-", ".xlsx"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path run(ListView list, Path file) throws IOException {
        String entity = list.getEntityId();
        List<HRExportPlugin> plugins = plugins(list);
        AfterLoadUserPluginEventArgs loaded = new AfterLoadUserPluginEventArgs(plugins);
        plugins.forEach(p -> p.afterLoadUserPlugin(loaded));
        com.alibaba.fastjson.JSONArray named = Meta.form(list.getBillFormId(), "list").getJSONArray("export");
        List<String> cols = named == null ? new ArrayList<>() : new ArrayList<>(named.toJavaList(String.class));
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(entity, cols);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
        // the rows the list shows, in its order
        List<DynamicObject> data = new ArrayList<>();
        new java.util.LinkedHashSet<>(list.getRows().stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList()))
            .forEach(id -> data.addAll(Store.load(entity, new QFilter("id", "=", id))));
        AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(data);
        plugins.forEach(p -> p.afterQueryData(args));
        Map<String, Map<Long, DynamicObject>> refs = refs(entity, cols, plugins);
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet(entity);
            Row head = sheet.createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                com.alibaba.fastjson.JSONObject captions = Meta.form(list.getBillFormId(), "list").getJSONObject("captions");
                head.createCell(c).setCellValue(captions != null && captions.containsKey(cols.get(c)) ? captions.getString(cols.get(c)) : cols.get(c));
            }
            String entry = cols.stream().map(c -> c.split("\\.")[0])
                .filter(h -> Meta.type(entity).getProperty(h) instanceof EntryProp).findFirst().orElse(null);
            for (DynamicObject o : data) {
                List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : new ArrayList<>(o.getDynamicObjectCollection(entry));
                for (DynamicObject r : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Row line = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int c = 0; c < cols.size(); c++) {
                        String[] h = cols.get(c).split("\\.", 2);
                        Object v;
                        if (refs.containsKey(h[0]) && (h.length == 1 || "number".equals(h[1]) || "name".equals(h[1]))) {
                            DynamicObject ref = refs.get(h[0]).get(DynamicObject.toLong(o.values().get(h[0])));
                            v = ref == null ? null : ref.get(h.length == 1 ? "name" : h[1]);
                        } else {
                            List<Object> vs = Store.values(o, cols.get(c), entry, r);
                            v = vs.isEmpty() ? null : Store.plain(vs.get(0));
                        }
                        line.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
            }
            wb.write(out);
        }
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(list.getBillFormId(), "导出成功。");
        plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
        list.state("export").put("formId", confirm.getFormId());
        list.state("export").put("file", file.toString());
        list.showSuccessNotification(confirm.getMessage());
        afterExportFile(list, file.toFile());
        return file;
    }

    private static List<HRExportPlugin> plugins(ListView list) {
        List<HRExportPlugin> plugins = new ArrayList<>();
        list.getPlugins().stream().filter(p -> p instanceof HRExportPlugin).forEach(p -> plugins.add((HRExportPlugin) p));
        com.alibaba.fastjson.JSONArray names = Meta.form(list.getBillFormId(), "list").getJSONArray("exportplugins");
        for (String name : names == null ? Collections.<String>emptyList() : names.toJavaList(String.class)) {
            try {
                plugins.add((HRExportPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("export plug-in " + name, e);
            }
        }
        return plugins;
    }

    /** The referenced base data of the basedata columns, by id. */
    private static Map<String, Map<Long, DynamicObject>> refs(String entity, List<String> cols, List<HRExportPlugin> plugins) {
        Map<String, Map<Long, DynamicObject>> refs = new HashMap<>();
        for (String col : cols) {
            String field = col.split("\\.")[0];
            DynamicProperty p = Meta.type(entity).getProperty(field);
            if (p instanceof BasedataProp && !refs.containsKey(field)) {
                List<QFilter> filters = new ArrayList<>();
                if (Meta.type(p.getBaseEntityId()).getProperty("enable") != null) {
                    filters.add(new QFilter("enable", "=", "1"));
                }
                BeforeQueryRefBdEventArgs q = new BeforeQueryRefBdEventArgs(p.getBaseEntityId(), field, filters);
                plugins.forEach(pl -> pl.beforeQueryRefBd(q));
                Map<Long, DynamicObject> byId = new HashMap<>();
                Store.query(p.getBaseEntityId(), "id,number,name", filters.toArray(new QFilter[0]), null)
                    .forEach(r -> byId.put(r.getLong("id"), r));
                refs.put(field, byId);
            }
        }
        return refs;
    }

    /** The list plug-ins' afterExportFile hook (a list event, not part of a plug-in's base class). */
    private static void afterExportFile(ListView list, java.io.File file) {
        kd.bos.form.events.ExportFileEvent e = new kd.bos.form.events.ExportFileEvent(list, file);
        for (Object p : new ArrayList<>(list.getPlugins())) {
            try {
                p.getClass().getMethod("afterExportFile", kd.bos.form.events.ExportFileEvent.class).invoke(p, e);
            } catch (NoSuchMethodException ignored) {
                // a plug-in without the hook
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex.getCause());
            }
        }
    }
}
