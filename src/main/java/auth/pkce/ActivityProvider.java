/*
 * Defines how auth code reaches the current Activity and starts activities expecting results.
 */
package auth.pkce;

import android.app.Activity;
import android.content.Intent;

public interface ActivityProvider {
    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
