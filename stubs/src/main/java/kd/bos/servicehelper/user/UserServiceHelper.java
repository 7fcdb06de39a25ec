// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper: no user signs in to
// the stand-in, so the current user is none (0).
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return 0L;
    }
}
