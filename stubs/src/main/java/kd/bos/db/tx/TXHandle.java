// Stand-in for the host platform's transaction handle. The handle that opened a scope ends it: close() or
// commit() commits its connection, or, after markRollback(), rolls it back and puts the store's rows back
// as they stood before the scope changed them. A handle that joined a scope marks that scope.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final TXHandle scope;
    private final Deque<TXHandle> stack = TX.SCOPES.get();
    private final Map<String, Runnable> undo = new LinkedHashMap<>();
    private Connection connection;
    private boolean rollback;
    private boolean ended;

    TXHandle(TXHandle joined) {
        scope = joined == null ? this : joined;
        if (joined == null) {
            try {
                connection = DB.newConnection();
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException("stand-in transaction: " + e.getMessage(), e);
            }
        }
    }

    public void markRollback() {
        scope.rollback = true;
    }

    public void commit() {
        end();
    }

    public boolean isRollback() {
        return scope.rollback;
    }

    @Override
    public void close() {
        end();
    }

    /** The scope's connection, on which its thread's SQL runs. */
    public Connection connection() {
        return scope.connection;
    }

    /** Keeps the undo of a store row's change, on the row's first change in the scope. */
    public void remember(String row, Supplier<Runnable> undoOfRow) {
        scope.undo.computeIfAbsent(row, k -> undoOfRow.get());
    }

    private void end() {
        if (scope != this || ended) {
            return;
        }
        ended = true;
        stack.remove(this);
        try {
            if (rollback) {
                connection.rollback();
                undo.values().forEach(Runnable::run);
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in transaction: " + e.getMessage(), e);
        }
    }
}
