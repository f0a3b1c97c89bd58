// Stand-in for the sibling module's ISalaryFileExportExtService: extension points that may change the entities and fields of salary-file exports (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileExportEvent;

public interface ISalaryFileExportExtService {

    default void afterBuildSalaryFileExportEntityRel(SalaryFileExportEvent event) {
    }

    default void afterBuildSalaryAndTaxExportEntityRel(SalaryFileExportEvent event) {
    }

    default void afterBuildTaxTempExportEntityRel(SalaryFileExportEvent event) {
    }
}
