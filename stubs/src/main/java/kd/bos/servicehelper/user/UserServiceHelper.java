// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper: the current user is
// the one the host set on the request context (none, 0, by default).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
