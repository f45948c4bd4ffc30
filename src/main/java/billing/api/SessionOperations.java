/*
 * Declares session-level billing access: a ReceiptHandler getter plus suspending product and
 * purchase fetches driven by caller-supplied functions.
 */
package billing.api;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.coroutines.Continuation;

public interface SessionOperations extends BillingResource {
    ReceiptHandler getSession();
    Object fetchProducts(Function3 request, Continuation continuation);
    Object fetchPurchases(Function2 request, Continuation continuation);
}
