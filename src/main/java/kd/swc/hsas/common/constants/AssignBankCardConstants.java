package kd.swc.hsas.common.constants;

/**
 * Constants of bank-card assignment by pay rule.
 */
public interface AssignBankCardConstants {
}
