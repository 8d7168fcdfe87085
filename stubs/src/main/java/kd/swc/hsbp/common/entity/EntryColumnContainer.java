/* Stand-in for the platform: a column of an entry grid for export and import: its field key and its header. */
package kd.swc.hsbp.common.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryColumnContainer {
    private String key;
    private LocaleString header;
    private boolean visible = true;
    private String type;

    public EntryColumnContainer() {
    }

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

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The kinds of column. */
    public enum EntryColumnTypeEnum {
        ENTRY_FILED("entryfield");

        private final String code;

        EntryColumnTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
