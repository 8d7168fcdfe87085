/* Stand-in for the platform: the panel of items picked in a lookup. */
package kd.bos.list;

public class F7SelectedList extends kd.bos.form.control.Control {
    public void removeAllItems() {
        state("items", new java.util.ArrayList<>());
    }
}
