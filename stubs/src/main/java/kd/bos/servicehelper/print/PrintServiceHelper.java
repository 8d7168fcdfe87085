/* Stand-in for the platform's print engine: no renderer. For each record it runs the print plug-ins of the form's "print" metadata (loadCustomData, then beforeOutputWidget for each widget), keeps the rows they fill and the widgets they hide as a bos_printjob record, and answers one file url per record. */
package kd.bos.servicehelper.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/**
 * Each record gets new plug-in instances, built by reflection through their no-argument
 * constructors in the order the metadata lists them. The rows and hidden widget keys from all
 * plug-ins collect in one job, and the url carries the id that Store.save returns.
 */
public class PrintServiceHelper {
    public static List<String> print(String formId, List<Object> pkIds, String printerId, Map<String, Object> extParam) {
        List<String> urls = new ArrayList<>();
        for (Object pk : pkIds) {
            List<Map<String, Object>> rows = new ArrayList<>();
            List<String> hidden = new ArrayList<>();
            JSONArray widgets = Meta.form(formId, "print").getJSONArray("widgets");
            for (String name : Meta.plugins(formId, "print")) {
                AbstractPrintPlugin plugin = newPlugin(name);
                plugin.setExtParam(extParam);
                CustomDataLoadEvent load = new CustomDataLoadEvent(new CustomDataSource(formId, pk));
                plugin.loadCustomData(load);
                load.getCustomDataRows().forEach(r -> rows.add(r.values()));
                for (int i = 0; widgets != null && i < widgets.size(); i++) {
                    BeforeOutputWidgetEvent e = new BeforeOutputWidgetEvent(widgets.getString(i));
                    plugin.beforeOutputWidget(e);
                    if (e.isHidden()) {
                        hidden.add(e.getWidgetKey());
                    }
                }
            }
            DynamicObject job = new DynamicObject(Meta.type("bos_printjob"));
            job.set("formid", formId);
            job.set("pkid", pk);
            job.set("printer", printerId);
            job.set("rows", rows);
            job.set("hidden", hidden);
            urls.add("print/" + Store.save(job) + ".pdf");
        }
        return urls;
    }

    private static AbstractPrintPlugin newPlugin(String name) {
        try {
            return (AbstractPrintPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("print plug-in " + name, e);
        }
    }
}
