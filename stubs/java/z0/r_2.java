// Stand-in for Facebook app events' fetched app settings (an ad/analytics SDK): b gives the banned parameter names.
package z0;

import org.json.JSONArray;

public final class r_2 {
    private final JSONArray bannedParams;

    public r_2(JSONArray bannedParams) {
        this.bannedParams = bannedParams;
    }

    public JSONArray b() {
        return bannedParams;
    }
}
