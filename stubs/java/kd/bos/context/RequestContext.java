/* Stand-in for the host platform: the context of the current request. */
package kd.bos.context;

/**
 * The current user, set by whoever plays the host (the example or a test).
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
