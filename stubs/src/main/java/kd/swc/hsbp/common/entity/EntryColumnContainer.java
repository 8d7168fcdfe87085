/* Stand-in for the platform: a column of an entry grid for export and import: its field key and its header. */
package kd.swc.hsbp.common.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryColumnContainer {
    private final String key;
    private LocaleString header;

    public EntryColumnContainer(String key, LocaleString header) {
        this.key = key;
        this.header = header;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getHeader() {
        return header;
    }

    public void setHeader(LocaleString header) {
        this.header = header;
    }
}
