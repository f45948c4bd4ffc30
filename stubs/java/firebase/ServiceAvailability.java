// Stand-in for FirebaseApp (firebase, a sign-in service library, under the name the app calls): one default app.
package firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ServiceAvailability {
    private static final List<ServiceAvailability> APPS = new ArrayList<>();

    /** Creates the default app once; later calls return it. */
    public static synchronized Object initializeApp(Context context) {
        if (APPS.isEmpty()) {
            APPS.add(new ServiceAvailability());
        }
        return APPS.get(0);
    }

    public static synchronized List<ServiceAvailability> getApps(Context context) {
        return new ArrayList<>(APPS);
    }
}
