/*
 * Declares suspending dispatch of a CodecException event, returning an Object result.
 */
package billing.api;

import kotlin.coroutines.Continuation;

public interface PurchaseDispatcher {
    Object dispatch(CodecException event, Continuation continuation);
}
