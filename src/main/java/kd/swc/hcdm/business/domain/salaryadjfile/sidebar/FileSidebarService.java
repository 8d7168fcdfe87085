/*
 * Builds the sidebar layout for an adjustment file's versions and shows the empty-page tip.
 * createFlexpanelApNoHis adds one title label per version date to a flex panel. It caches the
 * formatted dates in the same order as the labels, so the cached list and the labels line up by
 * position.
 */
package kd.swc.hcdm.business.domain.salaryadjfile.sidebar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.swc.hsbp.common.cache.ISWCAppCache;

/**
 * 档案侧边栏多版本列表布局
 */
public final class FileSidebarService {

    private FileSidebarService() {
    }

    /**
     * 按版本分组生成列表面板：每组一个以生效日期为标题的区域（panelKey + 序号），版本日期缓存在 cacheKey 下
     */
    public static FlexPanelAp createFlexpanelApNoHis(List<Map<Date, List<DynamicObject>>> allDateVersion, ISWCAppCache appCache,
        String pageName, String cacheKey, String panelKey) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(panelKey);
        List<String> dates = new ArrayList<>(allDateVersion.size());
        // Each list element is one version group; i is its position.
        for (int i = 0; i < allDateVersion.size(); i++) {
            for (Date date : allDateVersion.get(i).keySet()) {
                LabelAp title = new LabelAp();
                // The key uses the group index, so panelKey "ver" and group 2 give "ver2title".
                title.setKey(panelKey + i + "title");
                title.setName(new LocaleString(I18nServiceHelper.dateFormat(date)));
                panel.getItems().add(title);
                // The cached text matches the label text, so positions in the cache and in the
                // panel correspond.
                dates.add(I18nServiceHelper.dateFormat(date));
            }
        }
        // Replaces any earlier list stored under cacheKey.
        appCache.put(cacheKey, dates);
        return panel;
    }

    /**
     * 空白页提示
     */
    public static void showEmptyPage(String emptyPanelKey, IFormView view) {
        Map<String, Object> tip = new HashMap<>(1);
        tip.put("text", ResManager.loadKDString("暂无定调薪记录", "FileSidebarService_0", "swc-hcdm-business"));
        // Changes only the text of the given control's metadata on this view.
        view.updateControlMetadata(emptyPanelKey, tip);
    }
}
