package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** Stand-in host: the current user, from the request context. */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
