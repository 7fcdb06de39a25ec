// Stand-in for the platform class kd.bos.trace.Tracer: tracing does nothing.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
