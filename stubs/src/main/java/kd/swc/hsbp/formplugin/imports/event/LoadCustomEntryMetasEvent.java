/* Stand-in for the platform: asks the import plug-in for the columns of the template. */
package kd.swc.hsbp.formplugin.imports.event;

import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class LoadCustomEntryMetasEvent {
    private EntryColumnWrapper entryColumnWrapper;

    public EntryColumnWrapper getEntryColumnWrapper() {
        return entryColumnWrapper;
    }

    public void setEntryColumnWrapper(EntryColumnWrapper entryColumnWrapper) {
        this.entryColumnWrapper = entryColumnWrapper;
    }
}
