// Stand-in for the platform class kd.bos.logging.LogFactory: gives a Log named after the class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
