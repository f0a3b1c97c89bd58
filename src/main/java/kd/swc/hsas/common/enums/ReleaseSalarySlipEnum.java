package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * When the salary slips of a payroll task may be released (releasesalaryslip of the payroll
 * scene): once the calculation persons are audited ("1"), approved ("2") or paid ("3").
 * Calculation states used here: "13" audited, "14" in approval, "15" approved.
 */
public enum ReleaseSalarySlipEnum {

    AUDIT("1"),
    APPROVE("2"),
    PAY("3");

    /**
     * The audited states also include in approval and approved, so a person further along still
     * counts as audited. Both lists are shared and unmodifiable, so copy one before changing it.
     */
    private static final List<String> AUDIT_CAL_STATE = Collections.unmodifiableList(Arrays.asList("13", "14", "15"));
    private static final List<String> APPROVE_CAL_STATE = Collections.singletonList("15");

    private final String code;

    ReleaseSalarySlipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The rule with this code, or null.
     */
    public static ReleaseSalarySlipEnum getReleaseSalarySlipEnum(String code) {
        for (ReleaseSalarySlipEnum value : values()) {
            // Because the comparison starts from the constant, a null code matches nothing and
            // gives null.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Calculation states of a person that is audited or further on.
     */
    public static List<String> getAuditCalState() {
        return AUDIT_CAL_STATE;
    }

    /**
     * Calculation states of a person whose approval is done.
     */
    public static List<String> getApproveCalState() {
        return APPROVE_CAL_STATE;
    }

    /**
     * Pay state of a paid person.
     */
    public static String getPayState() {
        return PayStateEnum.PAID.getCode();
    }
}
