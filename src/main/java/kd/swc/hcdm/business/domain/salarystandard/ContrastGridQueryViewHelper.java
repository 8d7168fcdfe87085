/*
 * Decides which preview styles a salary standard contrast page offers and lays the page out for
 * one style. getPreviewStyleWithExt builds the scene's style list and default, which an
 * hcdm_previewstyle row can override. getHiddenFlexs turns the styles not offered into button
 * keys, and setVisibleByHiddenExt hides those buttons and shows only the chosen style's panel.
 * initPrivewPage chains these steps when the page opens, and setDisplayFlexVisible reads the
 * parent page's cached standard entry data.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.PreviewStyleEnum;
import kd.swc.hcdm.common.entity.salarystandard.PreviewStyleEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 标准表对比数据页面的预览方式：场景 "3"（对照行的标准数据）提供两种列表，场景 "4"（分析页）另有图形预览，默认列表；
 * 预览方式设置（hcdm_previewstyle：scene，styles 以逗号分隔的方式值，defaultstyle）可改变某个场景的方式与默认方式
 */
public final class ContrastGridQueryViewHelper {

    private ContrastGridQueryViewHelper() {
    }

    public static PreviewStyleEntity getPreviewStyleWithExt(IFormView view, String scene) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and clear and add below
        // need a mutable list; scene "3" gets the two list styles and every other scene gets all
        // enum values.
        List<PreviewStyleEnum> styles = new ArrayList<>("3".equals(scene)
            ? Arrays.asList(PreviewStyleEnum.LIST, PreviewStyleEnum.LISTSECOND) : Arrays.asList(PreviewStyleEnum.values()));
        // The list style is the default unless a setting names another.
        PreviewStyleEnum defaultStyle = PreviewStyleEnum.LIST;
        DynamicObject setting = new SWCDataServiceHelper("hcdm_previewstyle").queryOne(new QFilter[] {new QFilter("scene", "=", scene)});
        if (setting != null) {
            // A non-empty styles text replaces the built-in list entirely; "1, 2" gives the styles
            // for values 1 and 2 after trimming.
            if (setting.getString("styles") != null && !setting.getString("styles").isEmpty()) {
                styles.clear();
                for (String v : setting.getString("styles").split(",")) {
                    styles.add(PreviewStyleEnum.getFromValue(v.trim()));
                }
            }
            if (setting.getString("defaultstyle") != null && !setting.getString("defaultstyle").isEmpty()) {
                // The default is read independently of the styles text, so it is not checked
                // against the offered styles.
                defaultStyle = PreviewStyleEnum.getFromValue(setting.getString("defaultstyle"));
            }
        }
        return new PreviewStyleEntity(styles, defaultStyle);
    }

    /** The buttons of the styles the scene does not offer. */
    public static Set<String> getHiddenFlexs(PreviewStyleEntity entity) {
        Set<String> hidden = new LinkedHashSet<>();
        // Every enum value is checked, so each style not offered adds its button key.
        for (PreviewStyleEnum style : PreviewStyleEnum.values()) {
            if (!entity.getPrivewStyles().contains(style)) {
                hidden.add(style.getVectorKey());
            }
        }
        return hidden;
    }

    /** Hides the buttons of styles not offered, shows the panel of the chosen style and hides the other panels. */
    public static void setVisibleByHiddenExt(IFormView view, Set<String> hiddenFlexs, PreviewStyleEnum style) {
        // All button keys are hidden in one call.
        view.setVisible(Boolean.FALSE, hiddenFlexs.toArray(new String[0]));
        for (PreviewStyleEnum other : PreviewStyleEnum.values()) {
            // Panel keys are compared rather than enum instances, so any style sharing the chosen
            // panel key is not hidden.
            if (!other.getFlexKey().equals(style.getFlexKey())) {
                view.setVisible(Boolean.FALSE, other.getFlexKey());
            }
        }
        // The chosen panel is shown last, so it ends visible.
        view.setVisible(Boolean.TRUE, style.getFlexKey());
    }

    /** The styles of the scene, with the page laid out for its default style. */
    public static PreviewStyleEntity initPrivewPage(IFormView view, String scene) {
        PreviewStyleEntity entity = getPreviewStyleWithExt(view, scene);
        // A null default leaves the layout untouched, but the entity is still returned.
        if (entity.getDefaultPrivewStyle() != null) {
            setVisibleByHiddenExt(view, getHiddenFlexs(entity), entity.getDefaultPrivewStyle());
        }
        return entity;
    }

    /** The display-setting panels show for a table that uses salary points; else only the first. */
    public static void setDisplayFlexVisible(IFormView view) {
        // The entry data is cached under the parent page's id.
        kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData data = SalaryStandardCacheHelper.getEntryData(view.getFormShowParameter().getParentPageId());
        // The first display panel is always shown.
        view.setVisible(Boolean.TRUE, "flexpanelap_show");
        // A missing cache entry, or a flag other than 1, hides the second panel.
        view.setVisible(data != null && data.getStdBaseEntity().getIsUseSalaryCount() == 1, "flexpanelap_show1");
    }
}
