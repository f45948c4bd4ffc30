package bridge;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The one Java-to-JS bridge: builds `fn(arg, ...)` and evaluates it on the GL thread. Safe to call
 * from any thread.
 */
public final class CocosMessageBridge {
    private static final String TAG = "CocosMessageBridge";
    private static final String POST_MESSAGE_FUNCTION = "cc.CCSDKToJSManager.getInstance().postMessage2Cocos";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private CocosMessageBridge() {
    }

    /** {"code": code, "message": message} */
    public static JsonObject createResult(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        return result;
    }

    /** {"service": service, "type": type, "data": data} */
    public static JsonObject buildMessage(String service, String type, JsonElement data) {
        JsonObject message = new JsonObject();
        message.addProperty("service", service);
        message.addProperty("type", type);
        message.add("data", data);
        return message;
    }

    public static void postMessage(String service, String type, JsonElement data) {
        send(buildMessage(service, type, data).toString());
    }

    /** Posts a JSON message that already carries its envelope. */
    public static void send(String json) {
        callJsFunction(POST_MESSAGE_FUNCTION, json);
    }

    /** Posts the message only if the condition still holds on the GL thread, just before evaluation. */
    public static void postWhen(BooleanSupplier condition, String function, JsonElement message) {
        evaluate(condition, toJsCall(function, message.toString()));
    }

    /** Strings become JS string literals; numbers and booleans stay bare. */
    public static void callJsFunction(String function, Object... args) {
        evaluate(() -> true, toJsCall(function, args));
    }

    static String toJsCall(String function, Object... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(", ");
            }
            Object arg = args[i];
            js.append(arg instanceof Number || arg instanceof Boolean ? String.valueOf(arg) : GSON.toJson(String.valueOf(arg)));
        }
        return js.append(')').toString();
    }

    private static void evaluate(BooleanSupplier condition, String js) {
        Context context = Cocos2dxActivity.getContext();
        if (!(context instanceof Cocos2dxActivity)) {
            Log.w(TAG, "No Cocos activity, dropped: " + js);
            return;
        }
        ((Cocos2dxActivity) context).runOnGLThread(() -> {
            if (condition.getAsBoolean()) {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }
}
