package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform class: the current user is the one the host set on the request
 * context.
 */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
