// Host stand-in: calls to other apps' services (answered by services registered in this process).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import kd.epm.epbs.business.mservice.EmrUnionModelService;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        EmrUnionModelService.register();
    }

    /** Registers the answer of "cloud.app.service.method". */
    public static void register(String key, Function<Object[], Object> service) {
        SERVICES.put(key, service);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Function<Object[], Object> f = SERVICES.get(cloud + "." + app + "." + service + "." + method);
        return f == null ? null : f.apply(args);
    }
}
