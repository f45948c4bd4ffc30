package billing.api;

import d3.l_2;
import d3.p_2;
import kotlin.coroutines.Continuation;
import p3.b_2;

/**
 * The suspending calls take a Continuation, while getChannel returns directly.
 */
public interface ReceiptHandler {
    Object query(p_2 request, Continuation continuation);
    Object acknowledge(l_2 request, Continuation continuation);
    b_2 getChannel();
    Object restore(Continuation continuation);
    Object finish(Continuation continuation);
}
