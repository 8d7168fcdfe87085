/* Stand-in for the platform: the proxy of the client's view: control methods invoked on the client. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
