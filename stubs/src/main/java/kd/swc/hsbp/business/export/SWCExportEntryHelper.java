/* Stand-in for the platform: the columns of an entry grid for export and import: the grid's runtime field editors with
 * the captions of their fields; a hidden column (state visible false) is left out. */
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
        for (Control c : ((EntryGrid) view.getControl(entryKey)).getItems()) {
            DynamicProperty p = (DynamicProperty) view.getModel().getProperty(c.getKey());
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
}
