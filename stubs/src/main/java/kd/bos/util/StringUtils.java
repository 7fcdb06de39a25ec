package kd.bos.util;

/**
 * Stand-in for the platform class: string tests.
 */
public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
