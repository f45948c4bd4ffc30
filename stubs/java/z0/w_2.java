// Stand-in for Facebook app events' app settings manager (an ad/analytics SDK): there is no settings server, so v
// answers with the settings a test's own call put for the application id, else none.
package z0;

import java.util.HashMap;
import java.util.Map;

public final class w_2 {
    private static final Map<String, r_2> settings = new HashMap<>();

    private w_2() {
    }

    public static synchronized void put(String applicationId, r_2 appSettings) {
        settings.put(applicationId, appSettings);
    }

    public static synchronized r_2 v(String applicationId, boolean forceRequest) {
        return settings.get(applicationId);
    }
}
