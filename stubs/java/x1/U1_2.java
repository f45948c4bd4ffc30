// Stand-in for Play services FIDO's pending-intent callback (a sign-in service library): E receives a call's status
// and the pending intent that would start the FIDO screen.
package x1;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;

public abstract class U1_2 {
    public abstract void E(Status status, PendingIntent pendingIntent);
}
