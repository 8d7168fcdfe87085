/* Stand-in for the platform: the business-changed marks of fields (the borders the client draws around changed fields). */
package kd.swc.hsbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    public enum OperateEnum {
        ADD, DELETE
    }

    /** Adds or removes the fields in the data entity's "bizchangedset" list of marks. */
    @SuppressWarnings("unchecked")
    public static void operateBizChangedSet(DynamicObject data, List<String> fields, OperateEnum operate) {
        Object marks = data.get("bizchangedset");
        java.util.Set<String> set = marks instanceof java.util.Set ? (java.util.Set<String>) marks : new java.util.LinkedHashSet<>();
        if (operate == OperateEnum.ADD) {
            set.addAll(fields);
        } else {
            set.removeAll(fields);
        }
        data.set("bizchangedset", set);
    }
}
