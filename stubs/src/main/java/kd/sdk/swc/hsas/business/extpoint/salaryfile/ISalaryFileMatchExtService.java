// Stand-in for the sibling module's ISalaryFileMatchExtService: extension point called after salary files were matched (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import java.util.List;
import java.util.Map;

public interface ISalaryFileMatchExtService {

    default void afterMatchSalaryFile(List<Map<String, Object>> params) {
    }
}
