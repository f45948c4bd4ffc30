/*
 * Declares a suspending consume operation on a token, on top of session ending.
 */
package billing.api;

import kotlin.coroutines.Continuation;

public interface ConsumeOperations extends SessionEnder {
    Object consume(Object token, Continuation continuation);
}
