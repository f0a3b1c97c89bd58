// Stand-in for the host platform's transaction scopes. requiresNew opens a scope on the calling thread: its
// own connection to the stand-in database (autocommit off) and an undo journal of the store's rows;
// required joins the thread's innermost scope, or opens one where there is none. Until a scope ends, the
// thread's SQL and the store's writes to the tables go through its connection.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle scope = new TXHandle(null);
        SCOPES.get().push(scope);
        return scope;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle required() {
        TXHandle current = current();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** The thread's innermost open scope, or null. */
    public static TXHandle current() {
        return SCOPES.get().peek();
    }
}
