// Stand-in for the host platform's transaction handle; the stand-in runs each body directly,
// and a rollback mark is only recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
