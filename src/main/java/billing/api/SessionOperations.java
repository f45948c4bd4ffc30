package billing.api;

import d3.p_2;
import d3.q_2;
import kotlin.coroutines.Continuation;

/**
 * Fetch calls take a Continuation and follow the suspend calling convention.
 */
public interface SessionOperations extends BillingResource {
    ReceiptHandler getSession();
    Object fetchProducts(q_2 request, Continuation continuation);
    Object fetchPurchases(p_2 request, Continuation continuation);
}
