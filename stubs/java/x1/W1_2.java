// Stand-in for Play services FIDO's service (a sign-in service library): f answers a request with success and a
// pending intent for an activity of this app; there is no FIDO screen here.
package x1;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;

public class W1_2 {
    private final Context context;

    W1_2(Context context) {
        this.context = context;
    }

    public void f(U1_2 callback, PublicKeyCredentialRequestOptions request) {
        Intent intent = new Intent().setPackage(context.getPackageName());
        callback.E(new Status(0), PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
