package kd.bos.context;

/** Stand-in host: the request context; the current user is the setting (system property) pdm.userid, 1 by default. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("pdm.userid", 1L);
    }
}
