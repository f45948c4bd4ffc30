// Stand-in for the SingSound evaluation SDK's end-of-round result (singengine, vendor AAR): a plain value.
package singengine;

public class RecognitionResult {
    private final int code;
    private final String message;
    private final String detail;
    private final String reason;
    private final String source;
    private final String data;

    public RecognitionResult(int code, String message, String detail, String reason, String source, String data) {
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.reason = reason;
        this.source = source;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public String getReason() {
        return reason;
    }

    public String getSource() {
        return source;
    }

    public String getData() {
        return data;
    }
}
