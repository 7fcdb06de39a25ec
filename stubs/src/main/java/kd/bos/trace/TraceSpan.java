// Stand-in for the platform class kd.bos.trace.TraceSpan: a trace span that records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
