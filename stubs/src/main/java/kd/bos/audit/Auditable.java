// Stand-in for the platform class kd.bos.audit.Auditable: an audit scope that records nothing.
package kd.bos.audit;

public class Auditable implements AutoCloseable {
    @Override
    public void close() {
    }
}
