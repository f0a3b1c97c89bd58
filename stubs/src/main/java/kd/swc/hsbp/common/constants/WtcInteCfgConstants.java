// Stand-in for the sibling module's WtcInteCfgConstants: the attendance integration schemes.
package kd.swc.hsbp.common.constants;

public class WtcInteCfgConstants {

    /** Attendance data is stored as attendance business data. */
    public static final Integer FIELD_SCHEME_ONE = 1;

    /** Attendance integration is not used. */
    public static final Integer FIELD_SCHEME_TWO = 2;

    /** Attendance data is stored as business data. */
    public static final Integer FIELD_SCHEME_THREE = 3;

    private WtcInteCfgConstants() {
    }
}
