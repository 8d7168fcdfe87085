/* Stand-in for the platform: the context of the current request: the user and the organisation he works in (set by the start or a test). */
/* Stand-in for the platform: the context of the current request: the signed-in user (system property
 * standin.user, 1 by default) and the session. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long orgId = Long.getLong("standin.org", 100L);
    private String userId = System.getProperty("standin.user", "1");
    private long currUserId = Long.getLong("standin.user", 1L);

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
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
}
