/* Stand-in for the platform: direct calls to the browser's controls; the view records them. */
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
