// Stand-in for the sibling module's CalPayrollTaskConstants: where a payroll task's list view scheme is configured.
package kd.swc.hsbp.common.constants;

public class CalPayrollTaskConstants {

    /** The list view scheme comes from the scene entry of the payroll group. */
    public static final Long CAL_LIST_VIEW_IN_GROUP = 1L;

    /** The list view scheme comes from the payroll scene itself. */
    public static final Long CAL_LIST_VIEW_IN_SCENE = 2L;

    private CalPayrollTaskConstants() {
    }
}
