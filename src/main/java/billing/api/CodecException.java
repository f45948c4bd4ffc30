package billing.api;

import java.io.IOException;

/**
 * Thrown when stored data cannot be read back.
 */
public class CodecException extends IOException {
    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
