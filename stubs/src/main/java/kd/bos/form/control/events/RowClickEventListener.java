/* Stand-in for the platform: listens to row clicks of an entry grid. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
