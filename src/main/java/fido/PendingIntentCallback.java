/*
 * Receives a status and a PendingIntent through E and hands both to s_2.b, together with the
 * TaskCompletionSource stored at construction; the client argument is not kept.
 */
package fido;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.s_2;
import com.google.android.gms.tasks.TaskCompletionSource;

import x1.U1_2;

final class PendingIntentCallback extends U1_2 {
    final TaskCompletionSource taskSource;

    PendingIntentCallback(final Fido2ApiClient client, final TaskCompletionSource taskSource) {
        super();
        this.taskSource = taskSource;
    }

    @Override
    public final void E(final Status status, final PendingIntent pendingIntent) {
        s_2.b(status, pendingIntent, taskSource);
    }
}
