// Stand-in for the host platform's OperationContext: the current thread's operation context, handed to worker threads with set().
package kd.bos.context;

import java.io.Serializable;

public class OperationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }
}
