// Stand-in for the platform class kd.bos.db.tx.TX: thread-bound transactions over the in-memory
// store. required() joins the current transaction or begins one; requiresNew() always begins an
// independent one. A transaction ends when the handle that began it closes: it commits, or, after
// markRollback(), undoes the store writes made in it; then its commit listeners are told.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TX {

    private static final ThreadLocal<Deque<Transaction>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    static class Transaction {
        boolean rollback;
        final List<Runnable> undo = new ArrayList<>();
        final List<CommitListener> listeners = new ArrayList<>();
    }

    private TX() {
    }

    public static TXHandle required() {
        Transaction current = STACK.get().peek();
        return current != null ? new TXHandle(current, false) : requiresNew();
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Transaction tx = new Transaction();
        STACK.get().push(tx);
        return new TXHandle(tx, true);
    }

    /** Tells the listener when the current transaction ends; at once (committed) when none is active. */
    public static void addCommitListener(CommitListener listener) {
        Transaction current = STACK.get().peek();
        if (current == null) {
            listener.onEnded(false);
        } else {
            current.listeners.add(listener);
        }
    }

    /** Logs how to undo a store write of the current transaction, if any (stand-in member). */
    public static void onWrite(Runnable undo) {
        Transaction current = STACK.get().peek();
        if (current != null) {
            current.undo.add(undo);
        }
    }

    static void end(Transaction tx) {
        STACK.get().remove(tx);
        if (tx.rollback) {
            for (int i = tx.undo.size() - 1; i >= 0; i--) {
                tx.undo.get(i).run();
            }
        }
        for (CommitListener listener : tx.listeners) {
            listener.onEnded(tx.rollback);
        }
    }
}
