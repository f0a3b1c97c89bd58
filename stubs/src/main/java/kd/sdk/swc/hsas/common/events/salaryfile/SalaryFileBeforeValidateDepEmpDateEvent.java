// Stand-in for the sibling module's SalaryFileBeforeValidateDepEmpDateEvent: whether a salary file's dates are checked against the employment history.
package kd.sdk.swc.hsas.common.events.salaryfile;

public class SalaryFileBeforeValidateDepEmpDateEvent {

    private Boolean validate = Boolean.TRUE;

    public Boolean getValidate() {
        return validate;
    }

    public void setValidate(Boolean validate) {
        this.validate = validate;
    }
}
