// Stand-in for the platform class kd.bos.db.tx.TXHandle: a handle on the thread's transaction.
// Closing the handle that began the transaction ends it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.Transaction tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Transaction tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    /** Marks the transaction for rollback: it undoes its store writes when it ends. */
    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.end(tx);
        }
    }
}
