// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: answers
// the application parameters the host set per application and org; none by default.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** Host setter: one parameter of an application for an org. */
    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        PARAMS.computeIfAbsent(appId + "/" + orgId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** Host setter: drops every parameter set so far. */
    public static void clearAppParameters() {
        PARAMS.clear();
    }

    /** The parameters of the application and org, or null when none were set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = PARAMS.get(param.getAppId() + "/" + param.getOrgId());
        return values == null ? null : new HashMap<>(values);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Map<String, Object> values = loadAppParameterFromCache(param);
        return values == null ? null : values.get(key);
    }
}
