package kd.bos.trace;

/**
 * Stand-in for the platform class: tracing does nothing.
 */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
