package kd.bos.audit;

/**
 * Stand-in for the platform class: an audit scope that records nothing.
 */
public class Auditable implements AutoCloseable {
    @Override
    public void close() {
    }
}
