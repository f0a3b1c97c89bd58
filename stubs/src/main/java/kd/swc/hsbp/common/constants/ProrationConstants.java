// Stand-in for the sibling module's ProrationConstants: the id of the proration function type.
package kd.swc.hsbp.common.constants;

public class ProrationConstants {

    public static final long PRORATION_FUNC_TYPE_ID = 1060L;

    private ProrationConstants() {
    }
}
