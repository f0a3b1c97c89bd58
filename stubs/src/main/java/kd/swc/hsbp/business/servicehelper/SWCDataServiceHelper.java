// Stand-in for the payroll platform's entity-bound data helper; all its work is the HR helper's,
// on the stand-in host's in-memory store.
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {

    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }
}
