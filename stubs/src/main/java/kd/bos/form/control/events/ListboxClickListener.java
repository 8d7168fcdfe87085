/* Stand-in for the platform: listens to clicks on the items of a listbox. */
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent e);
}
