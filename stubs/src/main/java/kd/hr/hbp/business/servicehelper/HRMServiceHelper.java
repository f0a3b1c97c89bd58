// Stand-in for the HR platform's HRMServiceHelper: remote HR service calls go to the same local stand-ins as SWCMServiceUtils.
package kd.hr.hbp.business.servicehelper;

import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return SWCMServiceUtils.invokeHRMPService(appId, serviceName, methodName, args);
    }
}
