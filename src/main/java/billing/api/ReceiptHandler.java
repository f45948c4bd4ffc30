/*
 * Declares receipt handling: suspending query, acknowledge, restore and finish operations, each
 * taking a Continuation, plus a Flow channel for receipt events.
 */
package billing.api;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface ReceiptHandler {
    Object query(Function2 request, Continuation continuation);
    Object acknowledge(Function1 request, Continuation continuation);
    Flow getChannel();
    Object restore(Continuation continuation);
    Object finish(Continuation continuation);
}
