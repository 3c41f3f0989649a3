// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.context;

/** Stand-in for the platform's request context (not the platform's code): the user and org. */
public class RequestContext {

    private static RequestContext current = new RequestContext(0, 0);

    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** Sets the current user and org, as the host does on sign-in. */
    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
