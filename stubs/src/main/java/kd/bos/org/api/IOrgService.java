// Stand-in for the host platform's org service interface (handed out by ServiceFactory).
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {

    /** Org view type -> the root org of that view. */
    Map<Long, Long> getRootOrgId(List<Long> viewTypes);
}
