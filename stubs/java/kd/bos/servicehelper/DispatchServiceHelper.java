/* Stand-in for the host platform: calls a service that an app registers by name. */
package kd.bos.servicehelper;

import kd.bos.standin.OperationEngine;

/**
 * Calls the named method of the service registered as "app.service".
 */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return OperationEngine.invokeService(appId, serviceName, methodName, params);
    }
}
