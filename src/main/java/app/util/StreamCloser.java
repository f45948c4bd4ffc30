package app.util;

import org.apache.httpcore.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamCloser {

    public static void closeBody(HttpEntity body) throws IOException {
        // A null body, or one that is not streaming, is skipped. Only a non-null stream from getContent() is
        // closed.
        if (body != null && body.isStreaming()) {
            InputStream is = body.getContent();
            if (is != null)
                is.close();
        }
    }
}
