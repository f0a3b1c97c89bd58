// Stand-in for the sibling module's SWCSecurityServiceHelper: marks a page as opened under the payroll data-security check.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.FormShowParameter;

public class SWCSecurityServiceHelper {

    private SWCSecurityServiceHelper() {
    }

    public static void setSwcSecurityFlag(FormShowParameter parameter) {
        parameter.setCustomParam("swcsecurityflag", Boolean.TRUE);
    }
}
