// Stand-in for the sibling module's CalPayRollTaskMutex: the operation that already holds a payroll task's lock.
package kd.swc.hsbp.common.vo;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex {

    private CalPersonOperationEnum calPersonOperationEnum;

    public CalPayRollTaskMutex(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }
}
