// Stand-in for Play services FIDO's client (a sign-in service library): C hands out its FIDO service.
package x1;

import android.content.Context;

public class T1_2 {
    private final W1_2 service;

    T1_2(Context context) {
        service = new W1_2(context);
    }

    public Object C() {
        return service;
    }
}
