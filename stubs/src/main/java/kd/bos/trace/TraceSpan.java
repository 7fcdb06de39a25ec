package kd.bos.trace;

/**
 * Stand-in for the platform class: a trace span that records nothing.
 */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
