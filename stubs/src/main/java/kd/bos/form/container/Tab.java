/* Stand-in for the platform: a tab panel; activating a tab, by the user or a plug-in, tells its listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state("activeTab", tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    /** The tab active last; at first the first page the metadata lists under form.containers. */
    public String getCurrentTab() {
        if (currentTab == null) {
            com.alibaba.fastjson.JSONObject pages = kd.bos.standin.Meta.form(getView().getFormShowParameter().getFormId(), "form").getJSONObject("containers");
            return pages == null || pages.getJSONArray(getKey()) == null ? null : pages.getJSONArray(getKey()).getString(0);
        }
        return currentTab;
    }
}
