// Stand-in for the sibling module's SWCBaseConstants: the database route of the payroll tables.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public class SWCBaseConstants {

    public static final DBRoute DB_ROUTE_SWC = SWCConstants.SWC_ROUETE;

    private SWCBaseConstants() {
    }
}
