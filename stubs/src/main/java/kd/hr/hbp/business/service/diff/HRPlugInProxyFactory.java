/* Stand-in for the platform: makes the proxy of an extension point: the default plug-in, then the classes stored
 * under "hr_extplugin" {extpoint, classname} for the extension point's name. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        plugins.add(defaultPlugin);
        for (DynamicObject ext : Store.load("hr_extplugin", new QFilter("extpoint", "=", extPointName))) {
            try {
                plugins.add(type.cast(Class.forName(ext.getString("classname")).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new HRPluginProxy<>(plugins);
    }
}
