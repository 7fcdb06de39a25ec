// Stand-in for the platform class kd.bos.util.StringUtils: string tests.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
