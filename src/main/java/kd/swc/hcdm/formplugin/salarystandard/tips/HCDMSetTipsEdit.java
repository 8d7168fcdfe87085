/*
 * Restores the collapsed state of the tips panel when data is bound, and lets subclasses expand
 * the panel while recording that choice in the page cache.
 */
package kd.swc.hcdm.formplugin.salarystandard.tips;

import java.util.EventObject;

import kd.bos.form.container.Container;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 设置页面的提示面板：提示内容（tipscontentap）按用户上次的选择（页面缓存 rediskey_tips_visible）展开或收起，
 * 标签 labvisible 切换显示
 */
public class HCDMSetTipsEdit extends SWCDataBaseEdit {
    private static final String AP_TIPS_CONTENT = "tipscontentap";
    private static final String KEY_TIPS_VISIBLE = "rediskey_tips_visible";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container tips = getView().getControl(AP_TIPS_CONTENT);
        if (tips != null) {
            // The panel collapses only when the cache holds exactly "false". A missing value, as
            // on first open, leaves it expanded.
            tips.setCollapse("false".equals(getView().getPageCache().get(KEY_TIPS_VISIBLE)));
        }
    }

    /** Expands the tips and remembers it. */
    protected void expand() {
        Container tips = getView().getControl(AP_TIPS_CONTENT);
        if (tips != null) {
            tips.setCollapse(false);
        }
        // The cache is written even when the control is absent, so the next bind still treats the
        // panel as expanded.
        getView().getPageCache().put(KEY_TIPS_VISIBLE, "true");
    }
}
