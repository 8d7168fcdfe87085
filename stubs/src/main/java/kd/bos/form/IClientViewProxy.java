/* Stand-in for the platform: the proxy of the client's view: control methods invoked on the client. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    /** The state the client reports of an entry grid (its focus row). */
    kd.bos.form.control.AbstractGrid.GridState getEntryState(String key);

    /** Sets a property of a field in the browser. */
    default void setFieldProperty(String key, String property, Object value) {
        invokeControlMethod(key, property, value);
    }
}
