// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the given text,
// formatted with String.format when arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
