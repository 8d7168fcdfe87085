/*
 * Stand-in for the platform's export: writes the rows a list shows to an .xlsx file with POI. The export
 * plug-ins come from the "export" part of the bill form's metadata (plugins, columns); they hear
 * afterLoadUserPlugin, beforeCreateHeaderColumn, beforeQueryRefBd (per referenced entity; by default
 * only enabled base data is read) and beforeShowConfirmMessage. A basedata column writes the name, a
 * "field.number" column the number. The file and the confirm's form are kept in state "export".
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class Export {
    private Export() {
    }

    public static Path run(ListView list) {
        String formId = list.getBillFormId();
        String entity = list.getEntityId();
        List<HRExportPlugin> plugins = new ArrayList<>();
        for (String name : Meta.plugins(formId, "export")) {
            try {
                plugins.add((HRExportPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("export plug-in " + name, e);
            }
        }
        AfterLoadUserPluginEventArgs loaded = new AfterLoadUserPluginEventArgs(plugins);
        plugins.forEach(p -> p.afterLoadUserPlugin(loaded));
        JSONArray cols = Meta.form(formId, "export").getJSONArray("columns");
        List<String> headers = cols == null ? new ArrayList<>() : cols.toJavaList(String.class);
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(entity, headers);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
        Map<String, Map<Long, DynamicObject>> refs = new HashMap<>();
        for (String h : headers) {
            DynamicProperty p = Meta.type(entity).getProperty(h.split("\\.")[0]);
            if (p instanceof BasedataProp && !refs.containsKey(h.split("\\.")[0])) {
                List<QFilter> filters = new ArrayList<>();
                if (Meta.type(p.getBaseEntityId()).getProperty("enable") != null) {
                    filters.add(new QFilter("enable", "=", "1"));
                }
                BeforeQueryRefBdEventArgs q = new BeforeQueryRefBdEventArgs(p.getBaseEntityId(), filters);
                plugins.forEach(pl -> pl.beforeQueryRefBd(q));
                Map<Long, DynamicObject> byId = new HashMap<>();
                Store.query(p.getBaseEntityId(), "id,number,name", filters.toArray(new QFilter[0]), null)
                    .forEach(r -> byId.put(r.getLong("id"), r));
                refs.put(h.split("\\.")[0], byId);
            }
        }
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(entity);
            Row top = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                top.createCell(i).setCellValue(headers.get(i));
            }
            int r = 1;
            for (DynamicObject shown : list.getRows()) {
                DynamicObject rec = Store.ref(entity, shown.get("id"));
                Row row = sheet.createRow(r++);
                for (int i = 0; i < headers.size(); i++) {
                    String[] h = headers.get(i).split("\\.", 2);
                    Object v;
                    if (refs.containsKey(h[0]) && (h.length == 1 || "number".equals(h[1]) || "name".equals(h[1]))) {
                        DynamicObject ref = refs.get(h[0]).get(DynamicObject.toLong(rec.values().get(h[0])));
                        v = ref == null ? null : ref.get(h.length == 1 ? "name" : h[1]);
                    } else {
                        v = rec.get(headers.get(i));
                    }
                    row.createCell(i).setCellValue(v == null ? "" : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString());
                }
            }
            Path out = Files.createTempFile("export-" + formId + "-", ".xlsx");
            try (OutputStream os = Files.newOutputStream(out)) {
                book.write(os);
            }
            BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(formId, "导出成功。");
            plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
            list.state("export").put("formId", confirm.getFormId());
            list.state("export").put("file", out.toString());
            list.showSuccessNotification(confirm.getMessage());
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
