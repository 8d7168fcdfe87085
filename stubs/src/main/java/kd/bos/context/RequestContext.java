/* Stand-in for the platform: the context of the current request: the signed-in user (system property
 * standin.user, 1 by default), the organisation he works in and the session. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = Long.getLong("standin.user", 1L);

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getGlobalSessionId() {
        return "session" + currUserId;
    }

    private long orgId = Long.getLong("standin.org", 100L);

    /** The organisation the user works in (system property standin.org, 100 by default). */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** Sets the context on the current thread: the stand-in has one context for all threads. */
    public static void copyAndSet(RequestContext ctx) {
    }

    /** The kind of client the user works in (system property standin.client): "web" (PC browser) by default, or "Mobile". */
    public String getClient() {
        return System.getProperty("standin.client", "web");
    }
}
