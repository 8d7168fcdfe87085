/* Stand-in for the platform: the context of the current request (user, organisation), per thread. */
package kd.bos.context;


public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void copyAndSet(RequestContext ctx) {
        RequestContext c = new RequestContext();
        c.currUserId = ctx.currUserId;
        CURRENT.set(c);
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
