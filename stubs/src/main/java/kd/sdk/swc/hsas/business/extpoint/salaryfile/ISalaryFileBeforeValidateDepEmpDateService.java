// Stand-in for the sibling module's ISalaryFileBeforeValidateDepEmpDateService: extension point that decides whether salary-file dates are checked against the employment history (the default does nothing).
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileBeforeValidateDepEmpDateEvent;

public interface ISalaryFileBeforeValidateDepEmpDateService {

    default void isValidate(SalaryFileBeforeValidateDepEmpDateEvent event) {
    }
}
