/* Stand-in for the platform: the columns of an entry grid for export and import. */
package kd.swc.hsbp.common.entity;

import java.util.List;

public class EntryColumnWrapper {
    private final List<EntryColumnContainer> containers;

    public EntryColumnWrapper(List<EntryColumnContainer> containers) {
        this.containers = containers;
    }

    public List<EntryColumnContainer> getContainers() {
        return containers;
    }
}
