/* Stand-in for the platform: the business-changed marks of fields (the borders the client draws around changed fields). */
package kd.swc.hsbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    public enum OperateEnum {
        ADD, DELETE
    }

    /** Adds or removes the fields in the data entity's "bizchangedset" list of marks; removed fields lose their change
     * marks, on the data and on its rows (all of an entry's rows when the entry is named). */
    @SuppressWarnings("unchecked")
    public static void operateBizChangedSet(DynamicObject data, List<String> fields, OperateEnum operate) {
        Object marks = data.get("bizchangedset");
        java.util.Set<String> set = marks instanceof java.util.Set ? (java.util.Set<String>) marks : new java.util.LinkedHashSet<>();
        if (operate == OperateEnum.ADD) {
            set.addAll(fields);
        } else {
            set.removeAll(fields);
            unmark(data, fields);
        }
        data.set("bizchangedset", set);
    }

    private static void unmark(DynamicObject o, List<String> fields) {
        for (String f : fields) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = o.getDataEntityType().getProperty(f);
            o.getDataEntityState().setBizChanged(p == null ? -1 : p.getOrdinal(), false);
        }
        // the rows of an entry named lose all their marks
        o.values().forEach((k, v) -> {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                ((kd.bos.dataentity.entity.DynamicObjectCollection) v).forEach(r -> {
                    if (fields.contains(k)) {
                        r.getDataEntityState().clearBizChanged();
                    } else {
                        unmark(r, fields);
                    }
                });
            }
        });
    }
}
