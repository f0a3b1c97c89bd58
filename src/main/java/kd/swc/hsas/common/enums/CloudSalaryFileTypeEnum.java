package kd.swc.hsas.common.enums;

/**
 * How a salary file that arrives through cloud collaboration is saved: as a new file, as a
 * confirmed change of the existing file, only as new pay start and end dates on the existing
 * file, or not at all.
 */
public enum CloudSalaryFileTypeEnum {

    /**
     * These constants carry no code. The choice travels as CollaSalaryFileDataEntity.saveType.
     */
    NEW,
    CONFIRM_CHANGE,
    UPDATE_PAY_START_END_DATE,
    DO_NOTHING
}
