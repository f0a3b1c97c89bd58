// Stand-in for the sibling module's CalPersonListService: service of the calculation-person list.
package kd.sdk.swc.hsas.service.spi;

import java.util.Map;
import java.util.Set;

public interface CalPersonListService {

    Map<String, Set<Long>> getUpdateInfoByTaskId(Long taskId);
}
