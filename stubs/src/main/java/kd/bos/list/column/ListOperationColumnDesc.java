/* Stand-in for the platform: a list column of operation links. */
package kd.bos.list.column;

import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    private final List<String> items;

    public ListOperationColumnDesc(String key, List<String> items) {
        super(key);
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }
}
