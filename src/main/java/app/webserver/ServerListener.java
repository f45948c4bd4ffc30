/*
 * Callbacks reporting web server start with its URL, stop and errors.
 */
package app.webserver;

import android.content.Context;

public interface ServerListener {

    Context getContext();

    void onServerError(String message);

    void onServerStart(String url);

    void onServerStop();

}
