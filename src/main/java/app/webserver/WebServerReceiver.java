/*
 * Carries web server events over a broadcast limited to this app's package. The static senders
 * pack a command code and an optional message into an intent. A registered instance dispatches the
 * codes it receives to its ServerListener. Registration and starting or stopping CoreService all
 * go through one stored context. The registered flag turns repeated register or unregister calls
 * into no-ops.
 */
package app.webserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.raltanix.service.webserver.CoreService;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WebServerReceiver extends BroadcastReceiver {

    private ServerListener listener;
    private final Context appContext;
    private final Intent serviceIntent;
    private boolean registered;

    public WebServerReceiver(ServerListener listener) {
        this.listener = listener;
        Context ctx = listener.getContext();
        Context appCtx = ctx.getApplicationContext();
        // The application context is preferred, and the listener's own context is used when none
        // is returned.
        this.appContext = appCtx != null ? appCtx : ctx;
        this.serviceIntent = new Intent(this.appContext, CoreService.class);
    }

    public static void sendError(Context context, String message) {
        sendBroadcast(context, 2, message);
    }

    public static void sendStart(Context context, String message) {
        sendBroadcast(context, 1, message);
    }

    /**
     * Stop travels as code 4 with a null message.
     */
    public static void sendStop(Context context) {
        sendCommand(context, 4);
    }

    private static void sendCommand(Context context, int cmd) {
        sendBroadcast(context, cmd, null);
    }

    private static void sendBroadcast(Context context, int cmd, String message) {
        // setPackage restricts delivery to receivers in the package reported by Cocos2dxHelper.
        Intent intent = new Intent("com.raltanix.webserver.receiver").setPackage(Cocos2dxHelper.getPackageName());
        intent.putExtra("CMD_KEY", cmd);
        intent.putExtra("MESSAGE_KEY", message);
        context.sendBroadcast(intent);
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.raltanix.webserver.receiver");
        // From API 33 the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps other apps
        // from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(this, filter);
        }
        registered = true;
    }

    public void startServer() {
        appContext.startService(serviceIntent);
    }

    public void stopServer() {
        appContext.stopService(serviceIntent);
    }

    public void unregister() {
        if (!registered) {
            return;
        }

        // Unregistering uses the same context as register, as Android requires.
        appContext.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.raltanix.webserver.receiver".equals(intent.getAction())) {
            // Codes are 1 start, 2 error and 4 stop. A missing extra reads as 0, which, like any
            // other unknown code, matches no case and is ignored.
            int cmd = intent.getIntExtra("CMD_KEY", 0x00);
            switch (cmd) {
                case 1 -> {
                    // For code 1 the message is the URL given to sendStart, and it may be null.
                    String url = intent.getStringExtra("MESSAGE_KEY");
                    listener.onServerStart(url);
                }
                case 4 -> listener.onServerStop();
                case 2 -> {
                    String error = intent.getStringExtra("MESSAGE_KEY");
                    listener.onServerError(error);
                }
            }
        }
    }
}
