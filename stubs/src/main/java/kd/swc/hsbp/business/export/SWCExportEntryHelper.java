/* Stand-in for the platform: the columns of an entry grid for export and import: those the plug-ins sent for the grid
 * (loadCustomControlMetas), else the grid's runtime field editors with the captions of their fields; a hidden column
 * (state visible false) is left out. */
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class SWCExportEntryHelper {
    public static List<Map<String, Object>> readRuntimeEntryColumn(IFormView view, String entryKey) {
        List<Map<String, Object>> columns = new ArrayList<>();
        Map<?, ?> meta = (Map<?, ?>) ((BaseView) view).state(entryKey).get("meta");
        if (meta != null && meta.get("columns") instanceof List) {
            // the columns the plug-ins sent to the client for the grid
            for (Object o : (List<?>) meta.get("columns")) {
                Map<?, ?> col = (Map<?, ?>) o;
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("key", col.get("id"));
                column.put("caption", col.get("caption"));
                column.put("visible", !Boolean.FALSE.equals(col.get("visible"))
                    && !Boolean.FALSE.equals(((BaseView) view).state((String) col.get("id")).get("visible")));
                columns.add(column);
            }
            return columns;
        }
        for (Control c : ((EntryGrid) view.getControl(entryKey)).getItems()) {
            DynamicProperty p = view.getModel().getProperty(c.getKey());
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("key", c.getKey());
            column.put("caption", p == null ? c.getKey() : p.getDisplayName().getLocaleValue());
            column.put("visible", !Boolean.FALSE.equals(((BaseView) view).state(c.getKey()).get("visible")));
            columns.add(column);
        }
        return columns;
    }

    public static Set<String> getIgnoreColumn(List<Map<String, Object>> columns) {
        Set<String> ignore = new HashSet<>();
        columns.stream().filter(c -> Boolean.FALSE.equals(c.get("visible"))).forEach(c -> ignore.add((String) c.get("key")));
        return ignore;
    }

    public static List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns, Set<String> ignore) {
        List<EntryColumnContainer> containers = new ArrayList<>();
        for (Map<String, Object> c : columns) {
            if (!ignore.contains(c.get("key"))) {
                containers.add(new EntryColumnContainer((String) c.get("key"), new LocaleString((String) c.get("caption"))));
            }
        }
        return containers;
    }

    /** The rows of headers: one, as the columns are not grouped. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        return containers.isEmpty() ? 0 : 1;
    }

    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        containers.forEach(c -> captions.put(c.getKey(), new KeyValue(c.getKey(), c.getHeader().getLocaleValue())));
        return captions;
    }

    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        List<Map<String, Object>> columns = readRuntimeEntryColumn(view, entryKey);
        return new EntryColumnWrapper(getEntryColumnContainers(columns, getIgnoreColumn(columns)));
    }

    /** The fields not to import: with withHide, the grid's hidden row-number fields (ending "rowindex"). */
    public static Set<String> getIgnoreColumnByFeatures(kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties, boolean withHide) {
        Set<String> ignore = new HashSet<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : properties) {
            if (withHide && p.getName().endsWith("rowindex")) {
                ignore.add(p.getName());
            }
        }
        return ignore;
    }

    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignore) {
        containers.removeIf(c -> ignore.contains(c.getKey()));
    }
}
