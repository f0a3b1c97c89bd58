// Stand-in for the payroll platform's SQL helper: the same as the HR platform's (HRDBUtil), which hands
// the given SQL to the stand-in database (kd.bos.db.DB).
package kd.swc.hsbp.common.util;

import kd.hr.hbp.common.util.HRDBUtil;

public class SWCDbUtil extends HRDBUtil {
}
