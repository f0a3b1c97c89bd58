// Stand-in for the sibling module's CalPayrollTaskConstants: where a payroll task's list view scheme is configured.
package kd.swc.hsbp.common.constants;

public class CalPayrollTaskConstants {

    /** The list view scheme comes from the scene entry of the payroll group. */
    public static final String CAL_LIST_VIEW_IN_GROUP = "callistviewingroup";

    /** The list view scheme comes from the payroll scene itself. */
    public static final String CAL_LIST_VIEW_IN_SCENE = "callistviewinscene";

    private CalPayrollTaskConstants() {
    }
}
