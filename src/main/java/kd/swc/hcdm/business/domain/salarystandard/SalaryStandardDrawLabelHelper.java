/*
 * Turns salary items and contrast properties into label parameters, keyed "itemlabel_" plus the
 * salary item id or "contrastlabel_" plus the property config id, with the name as text. drawLabel
 * renders a list of these into a container. It records the keys it drew in the page cache under
 * flexKey + "_labels". The next call for the same panel reads that entry to delete exactly those
 * controls before adding the new ones.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.common.entity.salarystandard.StdLabelBuildParam;

/**
 * 标准表页面的标签：定调薪项目与对照属性各画成一个标签
 */
public final class SalaryStandardDrawLabelHelper {

    private SalaryStandardDrawLabelHelper() {
    }

    public static List<StdLabelBuildParam> buildItemLabelGenParm(List<SalaryStdItemEntity> items) {
        List<StdLabelBuildParam> labels = new ArrayList<>(items.size());
        for (SalaryStdItemEntity item : items) {
            // The key comes from the salary item id, so two items with the same id would produce
            // labels with the same key.
            labels.add(label("itemlabel_" + item.getSalaryItemId(), item.getName()));
        }
        return labels;
    }

    public static List<StdLabelBuildParam> buildContrastpsLabelGenParm(List<ContrastPropEntity> props) {
        List<StdLabelBuildParam> labels = new ArrayList<>(props.size());
        for (ContrastPropEntity prop : props) {
            labels.add(label("contrastlabel_" + prop.getPropConfigId(), prop.getName()));
        }
        return labels;
    }

    private static StdLabelBuildParam label(String key, String text) {
        StdLabelBuildParam param = new StdLabelBuildParam();
        param.setKey(key);
        param.setText(text);
        return param;
    }

    /** Replaces the labels drawn in the panel. */
    public static void drawLabel(IFormView view, String flexKey, List<StdLabelBuildParam> labels) {
        // The control under flexKey must be a container; otherwise the assignment fails with a
        // cast error.
        Container flex = view.getControl(flexKey);
        List<Map<String, Object>> items = new ArrayList<>(labels.size());
        for (StdLabelBuildParam label : labels) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", label.getKey());
            item.put("type", "label");
            item.put("text", label.getText());
            items.add(item);
        }
        // On the first call for a panel there is no cache entry, so nothing is deleted.
        String drawn = view.getPageCache().get(flexKey + "_labels");
        if (drawn != null) {
            flex.deleteControls(JSON.parseArray(drawn, String.class).toArray(new String[0]));
        }
        flex.addControls(items);
        List<String> keys = new ArrayList<>(labels.size());
        labels.forEach(l -> keys.add(l.getKey()));
        // The keys are saved after adding the controls. An empty label list stores "[]", so the
        // next call deletes nothing.
        view.getPageCache().put(flexKey + "_labels", JSON.toJSONString(keys));
    }
}
