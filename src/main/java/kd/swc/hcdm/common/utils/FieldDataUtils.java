package kd.swc.hcdm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 字段数据的工具：下拉选项
 */
public final class FieldDataUtils {

    private FieldDataUtils() {
    }

    /** One combo option per entry: the id as value, the name as caption, in map order. */
    public static List<ComboItem> buildComboItem(Map<Long, String> nameById) {
        List<ComboItem> items = new ArrayList<>(nameById.size());
        nameById.forEach((id, name) -> items.add(new ComboItem(new LocaleString(name), String.valueOf(id))));
        return items;
    }
}
