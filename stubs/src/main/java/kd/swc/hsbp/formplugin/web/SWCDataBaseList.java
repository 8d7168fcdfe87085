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
        }
    }
}
