/*
 * Adds a suspending endSession operation to the BillingResource contract it extends.
 */
package billing.api;

import kotlin.coroutines.Continuation;

public interface SessionEnder extends BillingResource {
    Object endSession(Continuation continuation);
}
