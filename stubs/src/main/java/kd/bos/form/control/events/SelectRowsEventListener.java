/* Stand-in for the platform: listens to row selection of an entry grid. */
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
