/* Stand-in for the platform: a row selected in a list. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this(primaryKeyValue);
        this.rowKey = rowKey;
    }

    /** The row's 0-based index in the list. */
    public int getRowKey() {
        return rowKey;
    }
}
