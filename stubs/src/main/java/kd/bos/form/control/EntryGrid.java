/* Stand-in for the platform: the grid of an entry; package-data listeners may change the options of its combo cells. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.PackageDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }
}
