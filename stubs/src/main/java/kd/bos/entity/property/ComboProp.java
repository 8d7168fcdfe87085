/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    /** The items from the metadata's "items": {"value": "caption"}. */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        if (getSpec() != null && getSpec().getJSONObject("items") != null) {
            for (Map.Entry<String, Object> e : getSpec().getJSONObject("items").entrySet()) {
                items.add(new ValueMapItem(e.getKey(), new LocaleString(String.valueOf(e.getValue()))));
            }
        }
        return items;
    }

    public Object getDefValue() {
        return getDefaultValue();
    }
}
