/* Stand-in for the platform: the history-version service of base data. A list shows history versions when it is
 * opened with the custom parameter "ishislist" set to true. */
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {
    public static boolean isHisList(IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishislist"));
    }

    /** A page showing a history version: opened with the custom parameter "ishispage" set to true. */
    public static boolean isHisPage(IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishispage"));
    }

    /** A list of the current versions: any list that is not a history list. */
    public static boolean isCurrList(IFormView view) {
        return !isHisList(view);
    }

    /** The filters the platform gives a list of a versioned entity ("versioned": true in its metadata): a current list
     * shows current versions only, and a list without a data-status filter in its panel the data statuses 0 and 1. */
    public static void addDefaultHRQFilter(IFormView view, java.util.List<kd.bos.orm.query.QFilter> filters) {
        if (!kd.bos.standin.Meta.raw(view.getEntityId()).getBooleanValue("versioned")) {
            return;
        }
        if (isCurrList(view)) {
            filters.add(new kd.bos.orm.query.QFilter("iscurrentversion", "=", "1"));
        }
        if (((kd.bos.mvc.list.ListView) view).getFastFilters().stream().noneMatch(f -> "datastatus".equals(f.getFieldName()))) {
            filters.add(new kd.bos.orm.query.QFilter("datastatus", "in", new java.util.HashSet<>(java.util.Arrays.asList("0", "1"))));
        }
    }

    /** Takes away the default data-status filter, so every data status is listed. */
    public static void removeDefaultHRQFilter(IFormView view, java.util.List<kd.bos.orm.query.QFilter> filters) {
        filters.removeIf(f -> f != null && "datastatus".equals(f.getProperty()));
    }

    /** For each version id of an entity, the id of the current version of the same data (by boid). */
    public static java.util.Map<Long, Long> getCurrentOfVersion(String entity, java.util.Set<Long> versionIds) {
        java.util.Map<Long, Long> current = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject v : kd.bos.standin.Store.query(entity, "id,boid", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("id", "in", versionIds)}, null)) {
            kd.bos.standin.Store.query(entity, "id", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("boid", "=", v.get("boid")),
                new kd.bos.orm.query.QFilter("iscurrentversion", "=", "1")}, null).forEach(c -> current.put(v.getLong("id"), c.getLong("id")));
        }
        return current;
    }
}
