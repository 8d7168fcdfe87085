/* Stand-in for the platform: the base of the salary cloud's list plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
    /** The app whose rights are checked: the one the list was opened with, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }

    @Override
    public void setFilter(kd.bos.form.events.SetFilterEvent e) {
        // the platform adds them once, before the plug-ins: here, through the first plug-in of this kind
        if (((kd.bos.mvc.base.BaseView) getView()).getPlugins().stream().filter(p -> p instanceof SWCDataBaseList).findFirst().get() == this) {
            kd.swc.hsbp.business.historynew.BaseDataHisHelper.addDefaultHRQFilter(getView(), e.getQFilters());
            addPermFilter(e.getQFilters());
        }
    }

    /** The HR list's data permission: with the custom parameters listPermProKey (the field) and customHRPermItemId,
     * only rows whose field holds an administrative organisation the user may see for that item. */
    private void addPermFilter(java.util.List<kd.bos.orm.query.QFilter> filters) {
        String prop = getView().getFormShowParameter().getCustomParam("listPermProKey");
        String permItem = getView().getFormShowParameter().getCustomParam("customHRPermItemId");
        java.util.Set<Long> orgs = prop == null ? null : kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper
            .getAdminOrgSetByPermItem(null, getView().getEntityId(), permItem, prop);
        if (orgs != null) {
            filters.add(new kd.bos.orm.query.QFilter(prop, "in", orgs));
        }
    }
}
