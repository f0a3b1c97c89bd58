// Stand-in for the sibling module's ISalaryFileImportExtService: extension points that may change the entities and fields of salary-file imports (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileImportEvent;

public interface ISalaryFileImportExtService {

    default void afterBuildSalaryFileImportEntityRel(SalaryFileImportEvent event) {
    }

    default void afterBuildSalaryAndTaxTempImportEntityRel(SalaryFileImportEvent event) {
    }

    default void afterBuildTaxTempImportEntityRel(SalaryFileImportEvent event) {
    }
}
