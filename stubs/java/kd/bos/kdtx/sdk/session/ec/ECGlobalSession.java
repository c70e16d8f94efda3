/* Stand-in for the host platform: a global transaction session; registered services run at once. */
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.standin.OperationEngine;

/**
 * The stand-in has no distributed transactions: begin and its settings only record the session,
 * and register calls the named service with its parameter at once.
 */
public class ECGlobalSession {
    private ECGlobalSession() {
    }

    public static void begin(String txName, DBRoute route, boolean compensable) {
        // the stand-in keeps no session: each registered service runs at once
    }

    public static void setAsync(boolean async) {
        // the stand-in runs every registered service at once
    }

    public static void setBusinessType(String type) {
        // recorded by the host for its monitor, which the stand-in has not
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        // recorded by the host for its monitor, which the stand-in has not
    }

    /** Calls the service registered as "appId.serviceName" with the parameter. */
    public static void register(String cloudId, String appId, String serviceName, Object param, Object compensateParam, String description) {
        OperationEngine.invokeService(appId, serviceName, null, new Object[]{param});
    }
}
