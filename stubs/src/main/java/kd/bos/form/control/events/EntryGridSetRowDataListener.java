/* Stand-in for the platform: hears values written into grid rows, before and after they are set. */
package kd.bos.form.control.events;


public interface EntryGridSetRowDataListener {
    default void entryGridSetRowData(EntryGridSetRowDataEvent event) {
    }

    default void entryGridAfterSetRowData(EntryGridSetRowDataEvent event) {
    }
}
