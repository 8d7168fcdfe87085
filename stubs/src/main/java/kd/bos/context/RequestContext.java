/* Stand-in for the platform: who the current user is; the setting user.id names them (user 1 by default). */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("user.id", 1L);
    }
}
