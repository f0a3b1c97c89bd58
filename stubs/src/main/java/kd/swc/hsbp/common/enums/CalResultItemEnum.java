// Stand-in for the sibling module's CalResultItemEnum: kinds of items in a calculation result.
package kd.swc.hsbp.common.enums;

public enum CalResultItemEnum {
    SALARYITEM,
    BIZITEM,
    SYSITEM
}
