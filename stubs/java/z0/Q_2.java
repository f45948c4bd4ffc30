// Stand-in for Facebook's utility class (an ad/analytics SDK): m turns a JSON array of strings into a set.
package z0;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public final class Q_2 {
    private Q_2() {
    }

    public static HashSet<String> m(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
