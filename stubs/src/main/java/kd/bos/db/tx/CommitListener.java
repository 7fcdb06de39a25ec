// Stand-in for the platform interface kd.bos.db.tx.CommitListener.
package kd.bos.db.tx;

public interface CommitListener {

    /** Called once the transaction has ended, after its commit or its rollback. */
    void onEnded(boolean rollbacked);
}
