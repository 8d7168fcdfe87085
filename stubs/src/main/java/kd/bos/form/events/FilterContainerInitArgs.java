/* Stand-in for the platform: the event that sets up a list's filter panel. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> fastFilterColumns) {
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The panel's common filters: the list's filters from the metadata. */
    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return new FilterContainerInitEvent(fastFilterColumns);
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return fastFilterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
