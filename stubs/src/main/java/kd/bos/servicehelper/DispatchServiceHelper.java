// Stand-in for the host platform's DispatchServiceHelper: a call of another application's service goes to the
// stand-in remote services of SWCMServiceUtils ("app.service.method").
package kd.bos.servicehelper;

import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // This stub ignores cloudId, unlike the platform, which routes the call by cloud and app.
        return SWCMServiceUtils.invokeSWCService(appId, serviceName, methodName, params);
    }
}
