/*
 * Declares a codec that creates an initial state, reads values from an InputStream and writes them
 * to an OutputStream.
 */
package billing.api;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public interface StreamCodec {
    Object createState();
    Object read(InputStream inputStream, Continuation continuation) throws CodecException;
    Object write(Object value, OutputStream outputStream, Continuation continuation);
}
