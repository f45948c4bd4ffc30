package app.util;

import C3.k_2;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamCloser {

    public static void closeBody(k_2 body) throws IOException {
        // A null body, or one where h() is false, is skipped. Only a non-null stream from i() is
        // closed.
        if (body != null && body.h()) {
            InputStream is = body.i();
            if (is != null)
                is.close();
        }
    }
}
