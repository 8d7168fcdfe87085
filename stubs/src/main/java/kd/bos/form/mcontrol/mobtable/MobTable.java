/* Stand-in for the platform: a mobile table; its columns come from the form metadata,
 * "mobtables": {"<key>": [["<column key>", "<entity field>", "<caption>"], ...]}. */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.standin.Meta;

public class MobTable extends Control {
    public List<MobTableColumn> getMobTableColumns() {
        List<MobTableColumn> cols = new ArrayList<>();
        JSONObject tables = Meta.form(getView().getFormShowParameter().getFormId(), "form").getJSONObject("mobtables");
        JSONArray list = tables == null ? null : tables.getJSONArray(getKey());
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONArray c = list.getJSONArray(i);
            cols.add(new MobTableColumn(c.getString(0), c.getString(1), c.getString(2)));
        }
        return cols;
    }
}
