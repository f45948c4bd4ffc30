/*
 * Builds the JSON texts of service events through one helper, which takes alternating keys and
 * values. Each public method fixes the keys of one event kind, and only empty() returns a literal
 * without building an object. A null value becomes JSON null, so its key is still present.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON strings SpeechSingSoundEvaluationService sends with its events.
 */
public final class EventMessages {

    private EventMessages() {
    }

    /** {"code":code,"message":message} */
    public static String error(int code, String message) {
        return object("code", code, "message", message);
    }

    public static String empty() {
        return "{}";
    }

    public static String volume(int volume) {
        return object("volume", volume);
    }

    public static String end(int code, String message, String detail, String reason, String source, String data) {
        return object("code", code, "message", message, "detail", detail, "reason", reason, "source", source, "data", data);
    }

    /**
     * The result object is nested as a JSON object, not as an escaped string.
     */
    public static String result(JSONObject result, String wavPath) {
        return object("code", 0, "result", result, "wavPath", wavPath);
    }

    public static String audioError(int code) {
        return object("code", code);
    }

    /**
     * Expects an even count of arguments, with a String at every even index. An odd count makes
     * pairs[i + 1] run past the end of the array.
     */
    private static String object(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // org.json drops a key that is put with a Java null, so JSONObject.NULL keeps
                // "message": null in the output.
                json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so that callers building messages need no try block.
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
