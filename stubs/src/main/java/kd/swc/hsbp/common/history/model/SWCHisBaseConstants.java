// Stand-in for the sibling module's SWCHisBaseConstants: the data states of history-model rows that count as valid.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {

    /** Pending, effective and expired versions; deleted ("-1"), discarded ("-2") and temporary rows are not valid. */
    private static final List<String> VALID_STATUS = Arrays.asList("0", "1", "2");

    private SWCHisBaseConstants() {
    }

    public static List<String> getValidStatus() {
        return VALID_STATUS;
    }
}
