// Stand-in for the HR platform's extension proxy: no extension plug-ins are registered, so the call runs on the
// project's own default implementation that the caller handed in.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }
}
