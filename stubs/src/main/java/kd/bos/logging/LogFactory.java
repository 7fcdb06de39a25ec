package kd.bos.logging;

/**
 * Stand-in for the platform class: gives a Log named after the class.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
